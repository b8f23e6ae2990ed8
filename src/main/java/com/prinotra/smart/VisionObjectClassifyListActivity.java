/*
 * Lists the class labels used for object classification and opens the classify camera screen when
 * any row is tapped. initList fills mObjectClassifyList before the adapter is attached. It reads
 * the user's Smart_OC.txt when both model and label files exist in the database directory, and
 * otherwise a bundled asset chosen by device language. ShapeViewAdapter renders one row per label
 * and recycles rows through a wrapper kept in each view's tag. showEmptyView then shows the
 * empty-state text only when no labels were read.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class VisionObjectClassifyListActivity extends AppCompatActivity
{
	ListView mListView;
	TextView mEmptyView;
	Activity mActivity;
	/**
	 * Holds one entry per label line, numbered from 1; the adapter reads it every time it binds a
	 * row.
	 */
	private ArrayList<TextRowModel> mObjectClassifyList;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_view);

		// set up tool bar buttons
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
		setSupportActionBar(toolbar);                           // Setting toolbar as the ActionBar with setSupportActionBar() call
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

		// set full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mObjectClassifyList = new ArrayList<>();

		// This must run before showEmptyView below, which checks the adapter's count only once.
		initList();

		mListView = (ListView)findViewById(R.id.listview);
		mEmptyView = (TextView)findViewById(android.R.id.empty);
		mListView.setAdapter(new ShapeViewAdapter(VisionObjectClassifyListActivity.this));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row position is ignored; every row starts the same classify screen.
				Intent intent = new Intent(getApplicationContext(), VisionObjectClassifyActivity.class);
				startActivity(intent);
			}
		});

		mActivity = this;

		showEmptyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void initList()
	{
		ApplicationROBOTIS applicationROBOTIS = (ApplicationROBOTIS) getApplicationContext();
		String modelFileName = ApplicationROBOTIS.DB_DIR + "/Smart_OC.pb";
		applicationROBOTIS = (ApplicationROBOTIS) getApplicationContext();
		String labelFileName = ApplicationROBOTIS.DB_DIR + "/Smart_OC.txt";

		File modelFile = new File(modelFileName);
		File labelFile = new File(labelFileName);
		// If either file is missing, the bundled list is used instead. The classify screen uses
		// the same test to pick its model.
		if(!modelFile.exists() || !labelFile.exists())
		{
			// Splitting off the asset URL prefix leaves the bare asset name tf_oc_system.txt, the
			// form that AssetManager.open takes.
			String actualFileName = "file:///android_asset/tf_oc_system.txt".split("file:///android_asset/")[1];
			InputStream labelsInput = null;

			int id = 1;
			String rtnStr = "";
			String language = "";

			// Android N added a locale list, and older versions read the single locale field.
			// Either way only the language code is kept, for example en.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				language = getApplicationContext().getResources().getConfiguration().getLocales().get(0).getLanguage();
			else
				language = getApplicationContext().getResources().getConfiguration().locale.getLanguage();

			// try the localized label file, then English, then the plain file
			try
			{
				// With language ko this opens tf_oc_system.txt-ko; the suffix goes after the
				// extension.
				labelsInput = getApplicationContext().getAssets().open(actualFileName + "-" + language);
			}
			catch (IOException e1)
			{
				try
				{
					labelsInput = getApplicationContext().getAssets().open(actualFileName + "-" + "en");
				}
				catch (IOException e2)
				{
					e2.printStackTrace();
					try
					{
						labelsInput = getApplicationContext().getAssets().open(actualFileName);
					}
					catch (IOException e3)
					{
						e3.printStackTrace();
					}
				}
			}

			Log.i("ROBOTIS", "Reading labels from: " + actualFileName);
			BufferedReader br = null;
			try
			{
				br = new BufferedReader(new InputStreamReader(labelsInput));
				while ((rtnStr = br.readLine()) != null)
				{
					// The counter is passed as both number arguments, so the third line gets 3 and
					// 3.
					mObjectClassifyList.add(new TextRowModel(id, id, rtnStr, null, null));
					id++;
				}

				br.close();
			}
			catch (IOException e)
			{
				// A read failure is rethrown unchecked, which stops onCreate.
				throw new RuntimeException("Problem reading label file!", e);
			}
		}
		else
		{
			try
			{
				FileReader fileReader = new FileReader(labelFile);
				BufferedReader bufferedReader = new BufferedReader(fileReader);

				String rtnStr;
				int id = 1;
				// Lines are read only while the reader reports ready. Each one is added under the
				// next number, starting at 1.
				while (bufferedReader.ready())
				{
					rtnStr = bufferedReader.readLine();
					mObjectClassifyList.add(new TextRowModel(id, id, rtnStr, null, null));
					id++;
				}

				bufferedReader.close();
			}
			catch (Exception e)
			{
				throw new RuntimeException("Problem reading label file!", e);
			}
		}
	}

	private class ShapeViewAdapter extends BaseAdapter implements View.OnClickListener
	{
		private LayoutInflater mInflater;

		public ShapeViewAdapter(Context context)
		{
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return mObjectClassifyList.size();
		}

		public Object getItem(int position)
		{
			// Returns the position itself, not the row model; getView reads the list directly.
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public void onClick(View v)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.can_not_edit_item), Toast.LENGTH_SHORT).show();
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			MediaRowWrapper wrapper = null;

			// A new row is inflated only when there is nothing to recycle. The wrapper is stored
			// in the row's tag so that reused rows skip the view lookups.
			if (convertView == null)
			{
				convertView = (LinearLayout) mInflater.inflate(R.layout.list_view_media_item, parent, false);
				wrapper = new MediaRowWrapper(convertView);
				convertView.setTag(wrapper);
			}
			else
			{
				wrapper = (MediaRowWrapper) convertView.getTag();
			}

			TextRowModel model = mObjectClassifyList.get(position);
			wrapper.getItemNo().setText(Integer.toString(model.itemNo));
			// The adapter handles clicks on the number itself, and only shows a toast saying the
			// item cannot be edited.
			wrapper.getItemNo().setOnClickListener(this);

			// Label rows have no thumbnail, so the image is hidden on every bind, including for
			// recycled rows.
			wrapper.getThumbnailImage().setVisibility(View.GONE);
			wrapper.getFileName().setText(model.text);

			return convertView;
		}
	}

	private void showEmptyView()
	{
		if (mListView.getAdapter().getCount() > 0)
		{
			mEmptyView.setVisibility(View.GONE);
		}
		else
		{
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}
}
