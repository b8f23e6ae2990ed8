/*
 * Shows the rows of either a phone-number table or a text table from the local SQLite database,
 * depending on whether mContent equals CONTENT[0], and lets the user renumber, replace, delete or
 * add rows. onCreateView picks the table and column names, loads the rows through initList into
 * mTextList, and binds that list to a ListView through TextViewAdapter. Tapping a row's item
 * number stores its index in mClickedLineNo and opens a menu that leads to dialogItemNo,
 * dialogText or deleteItem. Each write opens a new DBHelper, runs one statement in a transaction,
 * then mirrors the result in mTextList, re-sorts it and refreshes the adapter. CONTENT must be
 * assigned before onCreateView runs, and any database exception shows an error toast and finishes
 * the hosting activity.
 */
package com.prinotra.smart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.db.DBHelper;
import com.prinotra.smart.util.Utils;

import java.util.ArrayList;
import java.util.Collections;

public final class SmsFragment extends Fragment {

	/**
	 * Bundle key under which mContent is saved so the table choice survives fragment recreation.
	 */
	private static final String KEY_CONTENT = "TestFragment:Content";

	private TextViewAdapter mAdapter;
	private TextView mEmptyView;
	/**
	 * Index into mTextList of the row whose item number was last tapped, or -1 before any tap; the
	 * menu, dialogItemNo and dialogText all act on this index.
	 */
	private int mClickedLineNo = -1;

	private ArrayList<TextRowModel> mTextList;

	/**
	 * Only element 0 is ever read: a content equal to it selects the phone table and phone input,
	 * and any other value selects the text table.
	 */
	public static String[] CONTENT;
	/**
	 * Default used when the fragment is built without newInstance and no state was saved.
	 */
	private String mContent = "???";

	/**
	 * Table and column names set in onCreateView; every query, where clause and ContentValues key
	 * in the fragment is built from them.
	 */
	private String mTableName;
	private String mColumnId;
	private String mColumnItemNo;
	private String mColumnValue;
	private String mColumnType;
	private String mColumnEtc;

	/**
	 * The content is written straight to the field rather than to fragment arguments, so it is
	 * kept across recreation only through onSaveInstanceState.
	 */
	public static SmsFragment newInstance(String content) {
		SmsFragment fragment = new SmsFragment();
		fragment.mContent = content;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the content saved by onSaveInstanceState, overriding the default.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The adapter and list are rebuilt each time the view is created, so the rows are reloaded
		// from the database rather than kept in memory.
		mAdapter = new TextViewAdapter(getActivity());
		mTextList = new ArrayList<TextRowModel>();

		if (mContent.equals(CONTENT[0])) {
			mTableName = "phone";
			mColumnId = "_id";
			mColumnItemNo = "item_no";
			mColumnValue = "phone_no";
			mColumnType = "type";
			mColumnEtc = "etc";
		} else {
			mTableName = "text";
			mColumnId = "_id";
			mColumnItemNo = "item_no";
			mColumnValue = "text";
			mColumnType = "type";
			mColumnEtc = "etc";
		}

		// db
		initList();
		// Puts the rows in the order TextRowModel defines; getItemNo reads the last element as the
		// highest item number.
		Collections.sort(mTextList);

		LinearLayout mainLayout = new LinearLayout(getActivity());
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mainLayout.setBackgroundColor(Color.BLACK);

		// Tapping a row only shows a hint; the edit menu opens from the item-number view, whose
		// listener getView sets.
		OnItemClickListener itemClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Toast.makeText(getActivity(),
						getString(R.string.sms_description), Toast.LENGTH_SHORT)
						.show();
			}
		};

		LinearLayout listViewLayout = (LinearLayout) inflater.inflate(
				R.layout.list_view_no_toolbar, null);
		ListView listView = (ListView) listViewLayout
				.findViewById(R.id.listview);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(itemClickListener);

		mEmptyView = (TextView) listViewLayout
				.findViewById(android.R.id.empty);
		// The empty view starts visible and is hidden only when rows were loaded; after that the
		// adapter's notifyDataSetChanged keeps it in step.
		if (mTextList.size() > 0) {
			mEmptyView.setVisibility(View.GONE);
		}

		mainLayout.addView(listViewLayout);

		return mainLayout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}

	/**
	 * Reads mTextList directly, so every change to that list must be followed by
	 * notifyDataSetChanged; it also serves as the click listener for each row's item-number view.
	 */
	private class TextViewAdapter extends BaseAdapter implements
			OnClickListener {

		private LayoutInflater mInflater;

		public TextViewAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mTextList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row; callers get the row through
			// getTextRowModel.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextRowWrapper textRowWrapper = null;

			// Recycles rows: a new view gets a TextRowWrapper stored as its tag, and a reused view
			// gets its wrapper back from that tag.
			if (convertView == null) {
				convertView = (LinearLayout) mInflater.inflate(
						R.layout.list_view_text_item, parent, false);
				textRowWrapper = new TextRowWrapper(convertView);
				convertView.setTag(textRowWrapper);
			} else {
				textRowWrapper = (TextRowWrapper) convertView.getTag();
			}

			TextRowModel textRowModel = mTextList.get(position);
			textRowWrapper.getItemNo().setText(
					Integer.toString(textRowModel.itemNo));
			// The position is rewritten on every bind because a recycled view can show a different
			// row; onClick reads it back as the row index.
			textRowWrapper.getItemNo().setTag((Integer) position);
			textRowWrapper.getItemNo().setOnClickListener(this);
			textRowWrapper.getText().setText(textRowModel.text);
			textRowWrapper.getText().setTextColor(textRowModel.color);

			return convertView;
		}

		/**
		 * Besides refreshing the list, switches the empty view on when no rows remain and off
		 * otherwise.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			if (isEmpty()) {
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				mEmptyView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View v) {
			// Recovers the row index stored by getView, so showItemMenu and the dialogs it opens
			// act on that row.
			mClickedLineNo = Integer.parseInt(v.getTag().toString());
			showItemMenu();
		}
	}

	/**
	 * Needs mClickedLineNo to be a valid index, since the dialog title shows that row's item
	 * number and text, for example "[3] Hello".
	 */
	private void showItemMenu() {
		final String[] items = new String[] {
				getString(R.string.change_item_no),
				getString(R.string.replace_item),
				getString(R.string.delete_item) };
		ListView listView = new ListView(getActivity().getApplicationContext());
		listView.setAdapter(new ArrayAdapter<String>(getActivity()
				.getApplicationContext(), R.layout.simple_list_item_1, items));
		listView.setDivider(new ColorDrawable(getResources().getColor(
				R.color.home_activity_divider)));
		listView.setDividerHeight(1);
		Utils.setListViewHeightBasedOnChildren(listView);

		final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(
				getActivity())
				.setTitle(
						"[" + mTextList.get(mClickedLineNo).itemNo + "] "
								+ mTextList.get(mClickedLineNo).text)
				.setStyle(Style.HEADER_WITH_TITLE).setCancelable(true)
				.setScrollable(true, 15).setCustomView(listView, 10, 20, 10, 0)
				.show();

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen entry is identified by comparing its label with the same string
				// resources used to build the menu.
				if (items[position].equals(getString(R.string.change_item_no))) {
					final ArrayList<String> availableItemNos = new ArrayList<String>();
					// Item numbers range from 1 to 199; numbers used by other rows are removed but
					// the clicked row keeps its own, so it can be preselected. With rows numbered
					// 1, 2 and 5 and row 2 clicked, the list is 1 to 199 without 1 and 5.
					for (int i = 1; i <= 199; i++) {
						availableItemNos.add(Integer.toString(i));
					}
					for (int i = 0; i < mTextList.size(); i++) {
						if (i != mClickedLineNo) {
							int index = availableItemNos.indexOf(Integer
									.toString(mTextList.get(i).itemNo));
							if (index >= 0) {
								availableItemNos.remove(index);
							}
						}
					}
					final String[] availableItemNo = new String[availableItemNos
							.size()];
					availableItemNos.toArray(availableItemNo);

					dialogItemNo(availableItemNos, availableItemNo);
				} else if (items[position]
						.equals(getString(R.string.replace_item))) {
					dialogText(mTextList.get(mClickedLineNo).text);
				} else if (items[position]
						.equals(getString(R.string.delete_item))) {
					deleteItem(mClickedLineNo);
				}
				// The menu closes after any choice, whether or not a follow-up dialog was opened.
				dialog.dismiss();
			}
		});
	}

	/**
	 * Non-user projects open a language-specific database by passing "-" plus the language to
	 * DBHelper; user projects pass an empty suffix.
	 */
	public void initList() {
		try {
			String language = "";
			if (!ApplicationROBOTIS.isUserProject(getActivity()
					.getApplicationContext())) {
				language = "-"
						+ ApplicationROBOTIS
								.getLanguageByDbFile(getActivity()
										.getApplicationContext());
			}
			DBHelper dbHelper = new DBHelper(getActivity()
					.getApplicationContext(), language);
			SQLiteDatabase db = dbHelper.getReadableDB();
			String sortOrder = mColumnItemNo + " ASC";
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(mTableName);
			// An empty column array selects all columns, and rows come back ordered by item number
			// ascending.
			Cursor c = builder.query(db, new String[] {}, null, null, null,
					null, sortOrder);
			if (c != null) {
				while (c.moveToNext()) {
					// Each row is appended to mTextList, so a second call without clearing the
					// list duplicates rows.
					mTextList.add(new TextRowModel(c.getInt(c
							.getColumnIndex(mColumnId)), c.getInt(c
							.getColumnIndex(mColumnItemNo)), c.getString(c
							.getColumnIndex(mColumnValue)), c.getString(c
							.getColumnIndex(mColumnType)), c.getString(c
							.getColumnIndex(mColumnEtc))));
				}
				c.close();
			}
			db.close();
		} catch (Exception e) {
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	/**
	 * Returns 0 before onCreateView has created the list.
	 */
	public int size() {
		if (mTextList != null) {
			return mTextList.size();
		}
		return 0;
	}

	public TextRowModel getTextRowModel(int position) {
		return mTextList.get(position);
	}

	/**
	 * Picks the item number for a new row, assuming mTextList is ordered by ascending item number.
	 * Normally it is the last number plus one, for example rows 1, 2, 3 give 4.
	 */
	public int getItemNo() {
		int lastItemNo = 1;
		if (mTextList.size() > 0) {
			lastItemNo = mTextList.get(mTextList.size() - 1).itemNo + 1;
		}
		// Past 199 it wraps: with fewer than 199 rows it restarts at 1, and the scan moves past
		// each leading row whose number matches its position. Rows 1, 2, 4 … 199 give 3, the first
		// gap.
		if (lastItemNo > 199) {
			if (mTextList.size() < 199) {
				lastItemNo = 1;
			}
			for (int i = 0; i < mTextList.size(); i++) {
				if (mTextList.get(i).itemNo == i + 1) {
					lastItemNo = mTextList.get(i).itemNo + 1;
				}
			}
		}
		return lastItemNo;
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Item number and text are read from cv before the insert because they are also needed for the
	 * new in-memory row.
	 */
	public void insertItem(ContentValues cv) {
		try {
			int itemNo = cv.getAsInteger(mColumnItemNo);
			String text = cv.getAsString(mColumnValue);

			String language = "";
			if (!ApplicationROBOTIS.isUserProject(getActivity()
					.getApplicationContext())) {
				language = "-"
						+ ApplicationROBOTIS
								.getLanguageByDbFile(getActivity()
										.getApplicationContext());
			}
			DBHelper dbHelper = new DBHelper(getActivity()
					.getApplicationContext(), language);
			SQLiteDatabase db = dbHelper.getWritableDB();
			db.beginTransaction();
			// insert returns the new row id, or -1 on failure; on success that id becomes the
			// model's id, cast to int, with null type and etc.
			long result = db.insert(mTableName, null, cv);
			db.setTransactionSuccessful();
			db.endTransaction();

			// A negative result leaves mTextList unchanged and only shows a toast.
			if (result >= 0) {
				mTextList.add(new TextRowModel((int) result, itemNo, text,
						null, null));
				Collections.sort(mTextList);
				mAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), getString(R.string.item_added),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.item_isnt_added), Toast.LENGTH_SHORT)
						.show();
			}
			db.close();
		} catch (Exception e) {
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	/**
	 * Updates the row with the id of mTextList[lineNo], so lineNo must be a current index. After
	 * the re-sort, lineNo may point to a different row.
	 */
	public void changeItemNo(int lineNo, ContentValues cv) {
		try {
			String language = "";
			if (!ApplicationROBOTIS.isUserProject(getActivity()
					.getApplicationContext())) {
				language = "-"
						+ ApplicationROBOTIS
								.getLanguageByDbFile(getActivity()
										.getApplicationContext());
			}
			DBHelper dbHelper = new DBHelper(getActivity()
					.getApplicationContext(), language);
			SQLiteDatabase db = dbHelper.getWritableDB();
			db.beginTransaction();
			String whereClause = mColumnId + "=" + mTextList.get(lineNo).id;
			// update returns the number of rows changed, so 0 means no row with that id exists and
			// the list is left unchanged.
			long result = db.update(mTableName, cv, whereClause, null);
			db.setTransactionSuccessful();
			db.endTransaction();

			if (result > 0) {
				// The value may be stored as a string (dialogItemNo puts one), so it is converted
				// through toString and parsed.
				mTextList.get(lineNo).itemNo = Integer.parseInt(cv
						.get(mColumnItemNo).toString());
				Collections.sort(mTextList);
				mAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), getString(R.string.item_added),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.item_isnt_added), Toast.LENGTH_SHORT)
						.show();
			}
			db.close();
		} catch (Exception e) {
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	/**
	 * Same pattern as changeItemNo, but writes the text column and copies the new text into the
	 * in-memory row.
	 */
	public void replaceItem(int lineNo, ContentValues cv) {
		try {
			String language = "";
			if (!ApplicationROBOTIS.isUserProject(getActivity()
					.getApplicationContext())) {
				language = "-"
						+ ApplicationROBOTIS
								.getLanguageByDbFile(getActivity()
										.getApplicationContext());
			}
			DBHelper dbHelper = new DBHelper(getActivity()
					.getApplicationContext(), language);
			SQLiteDatabase db = dbHelper.getWritableDB();
			db.beginTransaction();
			String whereClause = mColumnId + "=" + mTextList.get(lineNo).id;
			long result = db.update(mTableName, cv, whereClause, null);
			db.setTransactionSuccessful();
			db.endTransaction();

			if (result > 0) {
				mTextList.get(lineNo).text = cv.get(mColumnValue).toString();
				Collections.sort(mTextList);
				mAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), getString(R.string.item_added),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.item_isnt_added), Toast.LENGTH_SHORT)
						.show();
			}
			db.close();
		} catch (Exception e) {
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	/**
	 * The database row is found through the id of mTextList[position], and the list entry is
	 * removed only after at least one row was deleted.
	 */
	public void deleteItem(int position) {
		try {
			String language = "";
			if (!ApplicationROBOTIS.isUserProject(getActivity()
					.getApplicationContext())) {
				language = "-"
						+ ApplicationROBOTIS
								.getLanguageByDbFile(getActivity()
										.getApplicationContext());
			}
			DBHelper dbHelper = new DBHelper(getActivity()
					.getApplicationContext(), language);
			SQLiteDatabase db = dbHelper.getWritableDB();
			db.beginTransaction();
			String whereClause = mColumnId + "=" + mTextList.get(position).id;
			long result = db.delete(mTableName, whereClause, null);
			db.setTransactionSuccessful();
			db.endTransaction();

			if (result > 0) {
				mTextList.remove(position);
				Collections.sort(mTextList);
				mAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), getString(R.string.item_deleted),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.item_isnt_deleted),
						Toast.LENGTH_SHORT).show();
			}
			db.close();
		} catch (Exception e) {
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.error_db), Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	/**
	 * Both arguments hold the same numbers: the list is used to find the current number's index,
	 * and the array feeds the adapter.
	 */
	public void dialogItemNo(final ArrayList<String> availableItemNos,
			final String[] availableItemNo) {
		final MaterialStyledDialog dialog;
		ListView listView = new ListView(getActivity().getApplicationContext());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.simple_list_item_single_choice, availableItemNo));
		// Preselects the clicked row's current number; showItemMenu kept that number in the list,
		// so the index is found.
		listView.setItemChecked(
				availableItemNos.indexOf(Integer.toString(mTextList
						.get(mClickedLineNo).itemNo)), true);
		Utils.setListViewHeightBasedOnChildren(listView);

		dialog = new MaterialStyledDialog.Builder(getActivity())
				.setTitle(getActivity().getTitle())
				.setDescription(R.string.select_new_item_no)
				.setStyle(Style.HEADER_WITH_TITLE).setCancelable(true)
				.setScrollable(true, 15).setCustomView(listView, 10, 20, 10, 0)
				.show();

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Toast.makeText(getActivity(), availableItemNo[position],
						Toast.LENGTH_SHORT).show();
				// Stores the chosen number as a string under the item-number column; changeItemNo
				// parses it back to an int for the in-memory row.
				ContentValues cv = new ContentValues();
				cv.put(mColumnItemNo, availableItemNo[position]);
				changeItemNo(mClickedLineNo, cv);
				dialog.dismiss();
			}
		});
	}

	/**
	 * A null originalText means a new row is added; otherwise the clicked row's text is replaced.
	 * Either way, text that is empty after trimming is ignored.
	 */
	public void dialogText(final String originalText) {
		View layout = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_single_edittext, null);
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		final EditText editText = (EditText) layout.findViewById(R.id.text);
		// Widens the editor to the full display width.
		editText.setWidth(size.x);
		if (mContent.equals(CONTENT[0])) {	// phone numbers
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		if (originalText != null) {
			editText.setText(originalText);
			// Places the cursor after the existing text so the user can continue typing.
			editText.setSelection(originalText.length());
		}
		String description = getString(R.string.add_text_item);
		new MaterialStyledDialog.Builder(getActivity())
				.setTitle(getActivity().getTitle())
				.setDescription(description)
				.setStyle(Style.HEADER_WITH_TITLE).setCancelable(true)
				.setScrollable(true, 15).setCustomView(layout, 10, 20, 10, 0)
				.setNegativeText("Cancel").setPositiveText("OK")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog,
							DialogAction which) {
						String newText = editText.getText().toString().trim();
						if (newText.length() > 0) {
							ContentValues cv = new ContentValues();
							if (originalText != null) {	// change text
								cv.put(mColumnValue, newText.toString());
								replaceItem(mClickedLineNo, cv);
							} else {
								// A new row gets the next free number from getItemNo, using the
								// wrap-around rules described there.
								int itemNo = getItemNo();
								cv.put(mColumnItemNo, itemNo);
								cv.put(mColumnValue, newText.toString());
								insertItem(cv);
							}
						}
					}
				}).show();
	}
}
