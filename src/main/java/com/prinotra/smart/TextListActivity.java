/*
 * Lists text rows stored in a SQLite "text" table and lets the user add, renumber, edit and delete
 * them. onCreate loads every row into mTextList sorted by item number and binds it through
 * TextViewAdapter. Tapping a row opens PreViewActivity with its text, and tapping the row's number
 * opens an item menu. Each write opens the database through DBHelper and, only when it succeeds,
 * mirrors the change into mTextList, re-sorts, redraws the adapter and updates the empty view.
 * mClickedLineNo carries the tapped list position into the follow-up dialogs, item numbers are
 * drawn from 1..199, and any database exception shows an error toast and finishes the activity.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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

public class TextListActivity extends AppCompatActivity {
    /**
     * Used both as the "type" extra value and as the extra key that carries the row text to
     * PreViewActivity.
     */
    public static String TEXT_TYPE = "text";
    public static String NUMBER_TYPE = "number";

    Activity mActivity;

    ListView mListView;
    TextView mEmptyView;

    /**
     * Kept sorted by itemNo after every change so list positions match the displayed order;
     * positions index this list, while database rows are addressed by the model's id.
     */
    ArrayList<TextRowModel> mTextList;
    /**
     * List position of the row whose number was last tapped; -1 until the first tap. Written by
     * the adapter's onClick and read by the item menu and the dialogs it opens.
     */
    int mClickedLineNo = -1;

    /**
     * Set by subclasses through setMode; dialogText reads it once and then clears it.
     */
    String mMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_view);

        /* Toolbar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

        /* Full */
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        /* Back button */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* Get DB */
        mTextList = new ArrayList<>();

        // On a database error initList calls finish, but finish only schedules the close, so the
        // setup below still runs on whatever was loaded.
        initList();
        // The query already orders by item_no; sorting here keeps the same rule that every later
        // edit keeps.
        Collections.sort(mTextList);

        mListView = (ListView) findViewById(R.id.listview);
        mEmptyView = (TextView) findViewById(android.R.id.empty);
        mListView.setAdapter(new TextViewAdapter(this));
        // Subclasses replace this listener after calling super.onCreate.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getApplicationContext(), PreViewActivity.class);
                i.putExtra("type", TEXT_TYPE);
                i.putExtra(TEXT_TYPE, mTextList.get(position).text);
                startActivity(i);
            }
        });

        mActivity = this;

        // Must follow setAdapter, because showEmptyView reads the adapter's count.
        showEmptyView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.item, menu);

        // The item id is the string resource id, which onOptionsItemSelected matches.
        menu.add(0, R.string.add_item, 0, R.string.add_item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.string.add_item:
                // getItemNo returns above 199 only when it finds no free number, e.g. when all of
                // 1..199 are taken; returning false skips the dialog.
                if (getItemNo() > 199) {
                    Toast.makeText(getApplicationContext(), getString(R.string.item_cant_add), Toast.LENGTH_SHORT).show();
                    return false;
                }
                dialogText(null);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * List View Adapter
     */
    class TextViewAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Rows are read straight from the outer mTextList, so any change to that list must be
         * followed by notifyDataSetChanged; getItem returns the position itself rather than a
         * model.
         */
        private LayoutInflater mInflater;

        public TextViewAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mTextList.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextRowWrapper wrapper = null;

            // Recycled views keep their TextRowWrapper in the tag, so child views are looked up
            // only when a row is first inflated.
            if (convertView == null) {
                convertView = (LinearLayout) mInflater.inflate(R.layout.list_view_text_item, parent, false);
                wrapper = new TextRowWrapper(convertView);
                convertView.setTag(wrapper);
            } else {
                wrapper = (TextRowWrapper) convertView.getTag();
            }

            TextRowModel model = mTextList.get(position);

            wrapper.getItemNo().setText(Integer.toString(model.itemNo));
            // Stores the position on the number view so onClick can tell which row was tapped; it
            // is set again on every bind because recycled views move between positions.
            wrapper.getItemNo().setTag(position);
            wrapper.getItemNo().setOnClickListener(this);
            // The color comes from the model, light gray by default, and StatusbarListActivity
            // changes it to yellow for highlighting.
            wrapper.getItemNo().setTextColor(model.color);

            wrapper.getText().setText(model.text);
            wrapper.getText().setTextColor(model.color);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The tag is the Integer position set in getView, turned back into an int through its
            // string form.
            mClickedLineNo = Integer.parseInt(v.getTag().toString());
            showItemMenu();
        }
    };

    /*
     * PopupMenu
     */
    private void showItemMenu() {
        // The click handler matches actions by these label strings, so the three resource texts
        // must stay distinct.
        final String[] items = {getString(R.string.change_item_no), getString(R.string.replace_item), getString(R.string.delete_item)};

        Boolean cancel = true;

        /* Material Dialog */
        ListView listView = new ListView(getApplicationContext());
        listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_list_item_1, items));
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.home_activity_divider)));
        listView.setDividerHeight(1);
        Utils.setListViewHeightBasedOnChildren(listView);

        // The title shows the tapped row as, e.g., "[12] hello".
        final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(TextListActivity.this)
                .setTitle("["+mTextList.get(mClickedLineNo).itemNo+"] "+mTextList.get(mClickedLineNo).text)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(cancel)
                .setScrollable(cancel, Integer.valueOf(15))
                .setCustomView(listView, 10, 20, 10, 0)
                .show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (items[position].equals(getString(R.string.change_item_no))) {
                    /* Getting Item No */
                    ArrayList<String> numList = new ArrayList<>();
                    // Candidate numbers 1..199, held as strings so they can go straight into the
                    // choice adapter.
                    for (int i = 1;i <= 199; i++) {
                        numList.add(Integer.toString(i));
                    }

                    /* Remove the numbers already used by the other items */
                    for (int i = 0; i < mTextList.size(); i++) {
                        // The tapped row's own number stays so it can be preselected; e.g. rows
                        // numbered 1, 2 and 5 with row 2 tapped leave 2, 3, 4 and 6..199.
                        if (i != mClickedLineNo) {
                            // Compared as strings; a number outside 1..199 is not found and is
                            // skipped.
                            int index = numList.indexOf(Integer.toString(mTextList.get(i).itemNo));
                            if (index >= 0) {
                                numList.remove(index);
                            }
                        }
                    }

                    // The array feeds the choice adapter, while numList is kept so dialogItemNo
                    // can look up the current number's index.
                    String[] nums = new String[numList.size()];
                    numList.toArray(nums);

                    dialogItemNo(numList, nums);
                } else if (items[position].equals(getString(R.string.replace_item))) {
                    dialogText(mTextList.get(mClickedLineNo).text);
                } else if (items[position].equals(getString(R.string.delete_item))) {
                    deleteItem(mClickedLineNo);
                }

                // Closes the menu after the follow-up dialog has been opened or the delete has
                // run.
                dialog.dismiss();
            }
        });
    }

    /*
     * DB
     */
    public void initList() {
        try {
            // The suffix is empty for a user project, otherwise "-" plus the language reported by
            // ApplicationROBOTIS; the other database methods compute it the same way before
            // building a DBHelper.
            String language = ApplicationROBOTIS.isUserProject(getApplicationContext()) == true ? "" : ("-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext()));
            DBHelper helper = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase mDB = helper.getReadableDB();

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("text");
            // An empty column array makes SQLiteQueryBuilder select all columns, which the
            // getColumnIndex lookups below depend on.
            Cursor c = builder.query(mDB, new String[]{}, null, null, null, null, "item_no ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    mTextList.add(new TextRowModel(c.getInt(c.getColumnIndex("_id"))
                            , c.getInt(c.getColumnIndex("item_no"))
                            , c.getString(c.getColumnIndex("text"))
                            , c.getString(c.getColumnIndex("type"))
                            , c.getString(c.getColumnIndex("etc"))));
                }

                c.close();
            }

            mDB.close();
        } catch (Exception e) {
            Log.e("ROBOTIS", "01 : " + e.toString());

            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();

            // Any failure ends the activity after the toast.
            finish();
        }
    }

    public void insertItem(ContentValues cv){
        try {
            long _id = -1;
            // cv must hold item_no and text; dialogText puts item_no as an Integer, so
            // getAsInteger unboxes it directly.
            int itemNo = cv.getAsInteger("item_no");
            String text =  cv.getAsString("text");

            String language = ApplicationROBOTIS.isUserProject(getApplicationContext()) == true ? "" : ("-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext()));
            DBHelper helper = new DBHelper(getApplicationContext(), language);

            SQLiteDatabase mDB = helper.getWritableDB();
            mDB.beginTransaction();
            // insert returns the new row id, or -1 if the row was not inserted, which the check
            // below uses.
            _id = mDB.insert("text", null, cv);
            mDB.setTransactionSuccessful();
            mDB.endTransaction();

            if (_id >= 0) {
                // The new model gets null type and etc and the default color; the row id becomes
                // the key for later updates and deletes.
                mTextList.add(new TextRowModel((int)_id, itemNo, text, null, null));
                // Sorting places the new row by number, e.g. adding 3 to rows numbered 1, 2 and 5
                // gives 1, 2, 3, 5.
                Collections.sort(mTextList);
                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();

                showEmptyView();

                Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }

            mDB.close();
        } catch (Exception e) {
            Log.e("ROBOTIS", "02 : " + e.toString());

            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    /**
     * oldItemNo is used as an index into mTextList (the caller passes mClickedLineNo), and the
     * row's database id is read from that entry.
     */
    public void changeItemNo(int oldItemNo, ContentValues cv){
        try {
            long count = -1;
            String language = ApplicationROBOTIS.isUserProject(getApplicationContext()) == true ? "" : ("-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext()));
            DBHelper helper = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase mDB = helper.getWritableDB();
            mDB.beginTransaction();
            // The WHERE clause is built from the integer row id, and update returns the number of
            // rows changed.
            count = mDB.update("text", cv, "_id=" + mTextList.get(oldItemNo).id, null);
            mDB.setTransactionSuccessful();
            mDB.endTransaction();

            if (count > 0) {
                // item_no arrives as a string from the nums array, so it is parsed here; after the
                // sort, list positions shift and mClickedLineNo may point at another row.
                mTextList.get(oldItemNo).itemNo = Integer.parseInt(cv.get("item_no").toString());
                Collections.sort(mTextList);
                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();

                showEmptyView();

                Toast.makeText(getApplicationContext(), getString(R.string.item_changed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }

            mDB.close();
        } catch (Exception e) {
            Log.e("ROBOTIS", "03 : " + e.toString());

            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    /**
     * oldItemNo is a list position, as in changeItemNo; cv carries the new text and optionally
     * etc.
     */
    public void replaceItem(int oldItemNo, ContentValues cv){
        try {
            long count = -1;

            String language = ApplicationROBOTIS.isUserProject(getApplicationContext()) == true ? "" : ("-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext()));
            DBHelper helper = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase mDB = helper.getWritableDB();
            mDB.beginTransaction();
            count = mDB.update("text", cv, "_id=" + mTextList.get(oldItemNo).id, null);
            mDB.setTransactionSuccessful();
            mDB.endTransaction();

            if (count > 0) {
                // Only text and, if present, etc are copied into the model; the item number is
                // unchanged, so the sort below keeps the order.
                mTextList.get(oldItemNo).text = cv.get("text").toString();

                if (cv.get("etc") != null) {
                    mTextList.get(oldItemNo).etc = cv.get("etc").toString();
                }

                Collections.sort(mTextList);
                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();

                showEmptyView();

                Toast.makeText(getApplicationContext(), getString(R.string.item_changed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }

            mDB.close();
        } catch (Exception e) {
            Log.e("ROBOTIS", "04 : " + e.toString());

            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    /**
     * itemNo is a list position, not an item number; the database row is found through that
     * entry's id.
     */
    public void deleteItem(int itemNo){
        try {
            long count = -1;

            String language = ApplicationROBOTIS.isUserProject(getApplicationContext()) == true ? "" : ("-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext()));
            DBHelper helper = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase mDB = helper.getWritableDB();
            mDB.beginTransaction();
            count = mDB.delete("text", "_id="+mTextList.get(itemNo).id, null);
            mDB.setTransactionSuccessful();
            mDB.endTransaction();

            if (count > 0) {
                // remove(int) removes by index, taking out exactly the row that was deleted in the
                // database.
                mTextList.remove(itemNo);
                Collections.sort(mTextList);
                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();

                // Shows the empty view once the last row is deleted.
                showEmptyView();

                Toast.makeText(getApplicationContext(), getString(R.string.item_deleted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_deleted), Toast.LENGTH_SHORT).show();
            }

            mDB.close();
        } catch (Exception e) {
            Log.e("ROBOTIS", "05 : " + e.toString());

            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    /**
     * Return item no
     *
     * @return int item no
     */
    public int getItemNo() {
        // Starts at 1 so an empty list gets number 1.
        int itemNo = 1;

        /* Select the large number of all item no */
        if (mTextList.size() > 0) {
            // Relies on mTextList being sorted, so the last row holds the largest number; e.g.
            // rows 1, 2 and 7 give 8.
            itemNo = mTextList.get(mTextList.size()-1).itemNo + 1;
        }

        if (itemNo > 199) {
            /* Check the smallest item no by comparing between item no of database and count */
            itemNo = mTextList.size() < 199 ? 1 : itemNo;

            // Advances past numbers that run without a gap from 1; after the first gap, later rows
            // in the sorted, distinct list have itemNo above i+1 and never match. E.g. rows 1, 2,
            // 4 and 199 give 3, and all of 1..199 gives 200, which the add menu rejects.
            for (int i = 0; i < mTextList.size(); i++) {
                if (mTextList.get(i).itemNo == i + 1) {
                    itemNo = mTextList.get(i).itemNo + 1;
                }
            }
        }

        return itemNo;
    }

    /* Change item no */
    public void dialogItemNo(final ArrayList<String> numList, final String[] nums) {
        /* Material Dialog */
        ListView listView = new ListView(getApplicationContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(TextListActivity.this, R.layout.simple_list_item_single_choice, nums));
        // Preselects the row's current number, which the item menu left in numList.
        listView.setItemChecked(numList.indexOf(Integer.toString(mTextList.get(mClickedLineNo).itemNo)), true);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.home_activity_divider)));
        listView.setDividerHeight(1);
        Utils.setListViewHeightBasedOnChildren(listView);

        Boolean cancel = true;

        final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(TextListActivity.this)
                .setTitle(getTitle())
                .setDescription(R.string.select_new_item_no)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(cancel)
                .setScrollable(cancel, Integer.valueOf(15))
                .setCustomView(listView, 10, 20, 10, 0)
                .show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentValues contentValues = new ContentValues();
                // Stored as a string; changeItemNo parses it back to an int.
                contentValues.put("item_no", nums[position]);
                // mClickedLineNo still points at the tapped row, because no sort has happened
                // since the menu opened.
                changeItemNo(mClickedLineNo, contentValues);

                dialog.dismiss();
            }
        });
    }

    /**
     * A null oldText means add a new row; otherwise the tapped row's text is replaced.
     */
    public void dialogText(final String oldText) {
        /* Edit text */
        final EditText editText = new EditText(getApplicationContext());
        editText.setTextColor(Color.BLACK);
        if (oldText != null) {
            editText.setText(oldText);
            editText.setSelection(oldText.length());
        }

        /* Material Dialog */
        String text = getString(R.string.add_text_item);
        // In TTS or STT mode the first dialog shows the alternate description, and clearing mMode
        // makes later dialogs use the default one.
        if (getString(R.string.tts).equals(mMode) || getString(R.string.stt).equals(mMode)) {
            text = getString(R.string.add_text_item_1);
            mMode = "";
        }
        Boolean cancel = true;
        new MaterialStyledDialog.Builder(TextListActivity.this)
                .setTitle(getTitle())
                .setDescription(text)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(cancel)
                .setScrollable(Boolean.valueOf(true), Integer.valueOf(15))
                .setCustomView(editText, 10, 20, 10, 0)
                .setNegativeText("Cancel")
                .setPositiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Input that is empty or only whitespace is dropped without a message.
                        String inputText = editText.getText().toString().trim();
                        if (inputText.length() > 0) {
                            /* Add */
                            ContentValues contentValues = new ContentValues();
                            if (oldText != null) {
                                contentValues.put("text", inputText.toString());
                                replaceItem(mClickedLineNo, contentValues);
                            } else {
                                // The number is chosen when OK is pressed, from the list as it is
                                // at that moment.
                                contentValues.put("item_no", getItemNo());
                                contentValues.put("text", inputText.toString());
                                insertItem(contentValues);
                            }
                        }
                    }
                })
                .show();
    }

    public ArrayList<TextRowModel> getList() {
        // Returns the backing list itself, so subclasses read the same rows the adapter shows.
        return mTextList;
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    /*
     * Empty View
     */
    private void showEmptyView() {
        // The adapter's count is mTextList's size, so the empty view shows exactly when there are
        // no rows.
        if (mListView.getAdapter().getCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }
}
