/*
 * Extends TextListActivity to match spoken phrases against the list rows and to train rows with
 * extra spoken variants. A tap on a row shows a hint toast and, a second later, the
 * CustomRecognizerDialog; when that dialog closes, its result list is either matched against the
 * rows or, in training mode, offered as new aliases for the row at mClickedLineNo. Tapping a row's
 * item number records mClickedLineNo and opens showItemMenu, whose entries change the number,
 * replace, delete or train that row. mTextList, mListView, mClickedLineNo and the item helpers
 * come from the superclass.
 */
package com.prinotra.smart;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.smart.util.Utils;

import java.util.ArrayList;

public class SpeechToTextListActivity extends TextListActivity
{
	CustomRecognizerDialog mRecognizerDlg;
	/**
	 * Set by the train menu entry and cleared after every dismissal, so the next recognition goes
	 * back to matching.
	 */
	boolean mTrainMode = false;
	// Shows the recognizer a second after a tap; what is still pending is dropped at destroy.
	Handler mHandler = new Handler();

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Passes the stt label to the superclass's setMode.
		super.setMode(getString(R.string.stt));

		mRecognizerDlg = new CustomRecognizerDialog(this);
		mRecognizerDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialogInterface)
			{
				// First pass compares each result with each row's text, spaces removed and case
				// ignored, so "turnon" matches "Turn On"; it stops at the first hit, so at most
				// one row turns yellow.
				boolean matched = false;
				ArrayList<String>results = mRecognizerDlg.getResultList();
				if(mTrainMode == false)
				{
					for(TextRowModel row : mTextList)
					{
						row.color = Color.LTGRAY;
					}

					for(String result : results)
					{
						for(TextRowModel row : mTextList)
						{
							if(result.trim().replace(" ", "").equalsIgnoreCase(row.text.trim().replace(" ", "")) == true)
							{
								row.color = Color.YELLOW;
								matched = true;
								break;
							}
						}
						if(matched == true)
						{
							break;
						}
					}

					if(matched == false)
					{
						// Second pass searches each row's etc, a comma-separated alias list;
						// wrapping both sides in commas forces a whole-entry match, e.g. etc
						// "lights on,lamp" becomes ",lightson,lamp," which contains ",lamp," but
						// not ",amp,".
						for(String result : results)
						{
							for(TextRowModel row : mTextList)
							{
								// Rows without aliases are skipped in the alias pass.
								if(row.etc != null)
								{
									if(("," + row.etc.trim().replace(" ", "") + ",").indexOf("," + result.trim().replace(" ", "") + ",") >= 0)
									{
										row.color = Color.YELLOW;
										matched = true;
										break;
									}
								}
							}
							if(matched == true)
							{
								break;
							}
						}
					}
					((TextViewAdapter)mListView.getAdapter()).notifyDataSetChanged();

					// The toast appears only when neither pass found a row; the list is refreshed
					// either way so the grey reset shows.
					if(matched == false)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.not_mached), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					String temp[];
					// With no aliases yet, temp holds a single null entry whose replace throws
					// inside the try, so no result is removed.
					if(mTextList.get(mClickedLineNo).etc != null)
						temp = mTextList.get(mClickedLineNo).etc.split(",");
					else
						temp = new String[1];

					// Both loops run backwards so results.remove(m) does not shift indices still
					// to be visited.
					for(int m = (results.size() - 1); m >= 0; m--)
					{
						for(int n = (temp.length - 1); n >= 0; n--)
						{
							try
							{
								if(results.get(m).replace(" ", "").equalsIgnoreCase(temp[n].replace(" ", "")))
								{
									results.remove(m);
									break;
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}

					// Everything heard is already an alias, so there is nothing to offer.
					if(results.size() == 0)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.no_train_list_description), Toast.LENGTH_SHORT).show();
					}
					else
					{
						// ArrayList.toString gives "[a, b]", so result becomes "a, b"; the space
						// after each comma is ignored later because matching strips spaces.
						final String result = results.toString().replace("[", "").replace("]", "");
						TextView descriptionView = new TextView(getApplicationContext());
						descriptionView.setPadding(20, 0, 20, 0);
						descriptionView.setTextColor(Color.BLACK);
						descriptionView.setText(getString(R.string.train_list_description) + "\n\n" + result);

						new MaterialStyledDialog.Builder(SpeechToTextListActivity.this)
							.setTitle(mTextList.get(mClickedLineNo).text)
							.setStyle(Style.HEADER_WITH_TITLE)
							.setCancelable(true)
							.setScrollable(true, 15)
							.setCustomView(descriptionView, 10, 20, 10, 0)
							.setNegativeText("Cancel")
							.setPositiveText("OK")
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which)
								{
									// On OK the row keeps its text and the new phrases are
									// appended to etc after a comma, or become etc when it was
									// empty.
									ContentValues updateValues = new ContentValues();
									updateValues.put("text", mTextList.get(mClickedLineNo).text);
									if(mTextList.get(mClickedLineNo).etc == null)
										updateValues.put("etc", result);
									else
										updateValues.put("etc", mTextList.get(mClickedLineNo).etc + "," + result);
									replaceItem(mClickedLineNo, updateValues);
								}})
							.show();
					}
				}

				// Reached on every dismissal, including a cancelled training run.
				mTrainMode = false;
			}
		});

		mListView.setAdapter(new TextViewAdapter(this));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long k)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.stt_description), Toast.LENGTH_SHORT).show();

				// The recognizer opens one second after the hint toast; onDestroy drops it if the
				// screen closes first.
				mHandler.postDelayed(new Runnable()
				{
					public void run()
					{
						mRecognizerDlg.show();
					}
				}, 1000);
			}
		});
	}

	/**
	 * Offers four actions for the row at mClickedLineNo in a dialog titled "[itemNo] text"; each
	 * choice closes the dialog.
	 */
	private void showItemMenu()
	{
		final String items[] =
		{
			getString(R.string.change_item_no),
			getString(R.string.replace_item),
			getString(R.string.delete_item),
			getString(R.string.train_item),
		};

		ListView listview = new ListView(getApplicationContext());
		listview.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_list_item_1, items));
		listview.setDivider(new ColorDrawable(getResources().getColor(R.color.home_activity_divider)));
		listview.setDividerHeight(1);
		Utils.setListViewHeightBasedOnChildren(listview);

		final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(SpeechToTextListActivity.this)
			.setTitle("[" + mTextList.get(mClickedLineNo).itemNo + "] " + mTextList.get(mClickedLineNo).text)
			.setStyle(Style.HEADER_WITH_TITLE)
			.setCancelable(true)
			.setScrollable(true, 15)
			.setCustomView(listview, 10, 20, 10, 0)
			.show();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long k)
			{
				// Entries are told apart by their label strings, so the four labels must differ.
				if(items[i].equals(getString(R.string.change_item_no)))
				{
					// Offers numbers 1 to 199 not used by other rows; the clicked row keeps its
					// own, e.g. with rows 1, 2, 5 and row 2 clicked, 1 and 5 are left out.
					ArrayList<String> available = new ArrayList<String>();
					for(int m = 1; m <= 199; m++)
						available.add(Integer.toString(m));

					for(int k1 = 0; k1 < mTextList.size(); k1++)
					{
						if(k1 != mClickedLineNo)
						{
							int searchNo = available.indexOf(Integer.toString(mTextList.get(k1).itemNo));
							if(searchNo >= 0)
								available.remove(searchNo);
						}
					}

					String availableItems[] = new String[available.size()]; 
					available.toArray(availableItems);
					dialogItemNo(available, availableItems);
				}
				else if(items[i].equals(getString(R.string.replace_item)))
				{
					dialogText(mTextList.get(mClickedLineNo).text);
				}
				else if(items[i].equals(getString(R.string.delete_item)))
				{
					deleteItem(mClickedLineNo);
				}
				else if(items[i].equals(getString(R.string.train_item)))
				{
					mHandler.postDelayed(new Runnable()
					{
						public void run()
						{
							mRecognizerDlg.show();
						}
					}, 1000);
					// Set before the delayed show runs, so the dismiss listener sees training
					// mode.
					mTrainMode = true;
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Draws mTextList rows with item number and text in the row's colour; only the item number is
	 * clickable and opens the item menu.
	 */
	class TextViewAdapter extends BaseAdapter implements View.OnClickListener
	{
		private LayoutInflater mInflater;

		public TextViewAdapter(Context context)
		{
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return mTextList.size();
		}

		@Override
		public Object getItem(int i)
		{
			// Returns the position itself rather than a row.
			return i;
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		public View getView(int position, View view, ViewGroup parent)
		{
			TextRowWrapper wrapper;
			// Recycled views carry their TextRowWrapper in the tag, so the child views are looked
			// up only once per view.
			if (view  == null)
			{
				view = (LinearLayout)mInflater.inflate(R.layout.list_view_text_item, parent, false);
				wrapper = new TextRowWrapper((LinearLayout) view);
				view.setTag(wrapper);
			}
			else
				wrapper = (TextRowWrapper)view.getTag();

			TextRowModel row = mTextList.get(position);
			wrapper.getItemNo().setText(Integer.toString(row.itemNo));
			// The position stored in the tag is what onClick reads back into mClickedLineNo.
			wrapper.getItemNo().setTag(position);
			wrapper.getItemNo().setOnClickListener(this);
			wrapper.getItemNo().setTextColor(row.color);
			wrapper.getText().setText(row.text);
			wrapper.getText().setTextColor(row.color);
			return view;
		}

		@Override
		public void onClick(View v)
		{
			mClickedLineNo = Integer.parseInt(v.getTag().toString());
			showItemMenu();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Drops pending recognizer shows so none runs after the activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
