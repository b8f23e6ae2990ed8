/*
 * Lets the user browse folders and returns the chosen one: the screen lists one directory and
 * sends that directory's path back as the activity result when the scan button is pressed. The
 * start is the path in EXTRA_PATH, or ApplicationROBOTIS.SMART_DIR if none is given. mTitle holds
 * the shown path; mCurrentFiles and mItems hold its sorted entries. getFilesList must run after
 * each change of mCurrentFiles. List row 0 is always "..", and row n maps to mCurrentFiles[n - 1],
 * so both arrays must be rebuilt together.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class ExplorerActivity extends ListActivity implements
		AdapterView.OnItemClickListener {
	private TextView mTitleView;
	private Button mBtnScan;
	private String[] mItems;
	private File[] mCurrentFiles;

	private String mPath;
	private String mTitle;
	private Comparator<File> mComparator;

	public static String RET_STRING_PATH = "return01";

	public static String EXTRA_PATH = "extra_path";
	public static String EXTRA_IS_SAVE_MODE = "extra_is_save_mode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView; the custom title layout itself
		// is installed further down.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.explorer);

		// Directory names get a "/" prefix before comparing, and '/' sorts below digits and
		// letters. So "/docs" comes before "a.txt", while names in the same group compare ignoring
		// case.
		mComparator = new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				String one = object1.isDirectory() ? "/" + object1.getName()
						: object1.getName();
				String two = object2.isDirectory() ? "/" + object2.getName()
						: object2.getName();
				return one.compareToIgnoreCase(two);
			}
		};

		mPath = getIntent().getStringExtra(EXTRA_PATH);
		mTitle = ApplicationROBOTIS.SMART_DIR;
		if (mPath != null)
			mTitle = mPath;

		mBtnScan = (Button) findViewById(R.id.scan_button);
		setButtonText();
		mBtnScan.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// The result carries the directory currently shown, not a clicked file.
				i.putExtra(RET_STRING_PATH, mTitle);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.explorer_title);

		mTitleView = (TextView) findViewById(R.id.title);
		mTitleView.setText(mTitle);
		mTitleView.setSelected(true);

		File file = new File(mTitle);
		// listFiles returns null for a non-directory or on I/O failure. getFilesList then shows
		// the folder as empty.
		mCurrentFiles = file.listFiles();

		getFilesList();

		getListView().setOnItemClickListener(this);
	}

	private void getFilesList() {
		// Replacing null with an empty array keeps the ".." row, so an unreadable folder still
		// lets the user go up.
		if (mCurrentFiles == null)
			mCurrentFiles = new File[0];
		if (mCurrentFiles != null && mComparator != null) {
			Arrays.sort(mCurrentFiles, mComparator);
			// One extra slot for "..": a folder with 3 entries gives 4 rows.
			mItems = new String[mCurrentFiles.length + 1];

			int temp = 0;
			mItems[temp++] = new String("..");

			for (File s : mCurrentFiles) {
				// Folders keep the "/" prefix here; MyArrayAdapter uses it to choose the icon and
				// strips it for display.
				mItems[temp++] = s.isDirectory() ? "/" + s.getName() : s
						.getName();
			}

			// A new adapter is built on each listing because it is bound to the mItems array
			// present at construction.
			ArrayAdapter<String> adapter = new MyArrayAdapter(this);
			setListAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Intent i = new Intent();
		if (position == 0) {// select up
			// Going up stops at ApplicationROBOTIS.ROBOPLUS_DIR; otherwise the last path segment
			// is cut, e.g. "/sdcard/a/b" becomes "/sdcard/a".
			if (!mTitle.equals(ApplicationROBOTIS.ROBOPLUS_DIR)) {
				mTitle = mTitle.substring(0, mTitle.lastIndexOf("/"));
				mTitleView.setText(mTitle);

				File file = new File(mTitle);
				mCurrentFiles = file.listFiles();
				getFilesList();

				setButtonText();
			}
		} else {
			// The list offset is removed here because of the ".." row; clicks on plain files
			// change nothing.
			if (mCurrentFiles[position - 1].isDirectory()) {
				mTitle = mCurrentFiles[position - 1].getAbsolutePath();
				mTitleView.setText(mTitle);

				File file = new File(
						mCurrentFiles[position - 1].getAbsolutePath());
				mCurrentFiles = file.listFiles();
				getFilesList();

				setButtonText();
			}
		}
	}

	public void setButtonText() {
		String currentSelect_name = "";
		try {
			// Takes the last path segment, so "/sdcard/a" gives "a". A path that yields no
			// segments throws, and the label then uses an empty name.
			currentSelect_name = mTitle.split("/")[mTitle.split("/").length - 1];
		} catch (Exception e) {
			e.printStackTrace();
		}

		mBtnScan.setText(String.format(getString(R.string.menu_scan),
				currentSelect_name));
	}

	/**
	 * Reads mItems directly in getView, so it must stay the array given to the constructor.
	 */
	class MyArrayAdapter extends ArrayAdapter {
		Context context;

		public MyArrayAdapter(Context context) {
			super(context, R.layout.list_item, mItems);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Styling runs only when a row view is first inflated; recycled views reuse it through
			// the ViewHolder in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((Activity) context).getLayoutInflater().inflate(
						R.layout.list_item, null);

				holder.iv = (ImageView) convertView
						.findViewById(R.id.item_image);
				holder.tv = (TextView) convertView.findViewById(R.id.item_text);
				holder.tv.setTextSize(15);
				holder.tv.setTypeface(null, Typeface.BOLD);
				// The padding follows the text size in pixels after the 15sp setting: if that is
				// 30px, the left padding is 30 and the other sides 15.
				int padding = (int) holder.tv.getTextSize();
				holder.tv.setPadding(padding, 0, 0, 0);
				holder.tv.setSingleLine();

				convertView.setPadding(padding, padding / 2, padding / 2,
						padding / 2);
				holder.iv.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Row 0 ("..") and "/"-prefixed rows get the folder icon; replaceFirst leaves ".."
			// unchanged since it has no "/".
			if (position == 0 || mItems[position].startsWith("/")) {
				holder.iv.setImageResource(R.drawable.icon_folder);
				holder.tv.setText(mItems[position].replaceFirst("/", ""));
			} else {
				holder.iv.setImageResource(R.drawable.icon_file);
				holder.tv.setText(mItems[position]);
			}

			return convertView;
		}

	}

	class ViewHolder {
		ImageView iv;

		TextView tv;
	}
}
