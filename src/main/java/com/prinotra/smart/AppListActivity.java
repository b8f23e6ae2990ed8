/*
 * Shows a numbered list of launcher shortcuts stored in an SQLite "app" table, and lets the user
 * launch, add, renumber, replace or delete them. onCreate loads the rows into mAppList. It also
 * starts a background thread that collects launcher activities into mInstalledAppList, and
 * mIsLoading blocks the add menu until that thread finishes. Tapping a row's number records its
 * position in mClickedLineNo and opens a menu; the dialogs and database methods that follow all
 * act on that shared index. Each database method writes first and changes mAppList only when the
 * write reports success, then re-sorts the list and refreshes the adapter and the empty view.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.db.DBHelper;
import com.prinotra.smart.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListActivity extends AppCompatActivity implements AbsListView.OnScrollListener {

    /**
     * Rows read from the "app" table, in the order the adapter shows them; positions in this list
     * are the lineNo values passed to changeItemNo, replaceItem and deleteItem.
     */
    private ArrayList<AppRowModel> mAppList;
    /**
     * Filled on a background thread by getInstalledAppList and shown in the add/replace picker.
     */
    private ArrayList<InstalledAppRowModel> mInstalledAppList;
    ListView mListView;
    Activity mActivity;
    /**
     * Written by the loader thread and read on the UI thread, hence volatile; it is true while
     * mInstalledAppList is still being filled.
     */
    volatile boolean mIsLoading;
    /**
     * Kept so dialogAppList can skip opening a second picker while one is showing, and so the item
     * click can dismiss it.
     */
    MaterialStyledDialog mAppListDialog;
    TextView mEmptyView;
    /**
     * Sent as Message.what to mHandler, then passed on as the type argument of dialogAppList.
     */
    private final int TYPE_ADD = 1;
    private final int TYPE_REPLACE = 2;
    private Menu mMenu;
    int oldPlayPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

        // set full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // view on action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) findViewById(R.id.listview);
        mEmptyView = (TextView)findViewById(android.R.id.empty);
        // Must exist before initList fills it and before the adapter, which reads it directly, is
        // attached.
        mAppList = new ArrayList<AppRowModel>();
        initList();
        mListView.setAdapter(new AppViewAdapter(this));
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // getLaunchIntentForPackage returns null when the package has no launchable
                    // activity or is gone; the NullPointerException on setFlags then lands in the
                    // catch, which shows a toast.
                    Intent intent = getPackageManager().getLaunchIntentForPackage(mAppList.get(position).packageName);
                    // FLAG_ACTIVITY_NEW_TASK starts the chosen app in its own task rather than on
                    // top of this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.activity_can_not_be_run), Toast.LENGTH_SHORT).show();
                }

            }

        });

        mActivity = this;
        // The loader thread appends here asynchronously, so the add picker may open only once
        // mIsLoading has turned false.
        mInstalledAppList = new ArrayList<InstalledAppRowModel>();
        getInstalledAppList(mInstalledAppList);
        // Called after setAdapter because it reads the row count from the adapter.
        showEmptyView();
    }

    // Option item on action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Matches the id given in onCreateOptionsMenu, where the string resource id doubles as
            // the menu item id.
            case R.string.add_item:
                // While installed apps are still loading, the tap is ignored without any message.
                if (!mIsLoading) {
                    // getItemNo returns more than 199 only when its search finds no number in
                    // 1..199; for example, 199 rows numbered 1..199 give 200.
                    if (getItemNo() > 199) {
                        Toast.makeText(getApplicationContext(), getString(R.string.item_cant_add), Toast.LENGTH_SHORT).show();
                    } else {
                        // Posting to mHandler opens the picker from handleMessage rather than from
                        // inside this callback.
                        mHandler.sendEmptyMessage(TYPE_ADD);
                    }
                }
                break;
        }

        // The add case also reaches this line, so the superclass still sees the selection.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.item, mMenu);
        menu.add(Menu.NONE, R.string.add_item, Menu.NONE, R.string.add_item);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Position in mAppList of the row whose number was tapped; set by AppViewAdapter.onClick and
     * read by showItemMenu and by the callbacks of the dialogs it opens.
     */
    private int mClickedLineNo = -1;

    /**
     * Builds a three-choice menu for the row at mClickedLineNo, which must already be set because
     * the dialog title reads that row.
     */
    private void showItemMenu() {

        final String[] items = new String[3];
        items[0] = getString(R.string.change_item_no);
        items[1] = getString(R.string.replace_item);
        items[2] = getString(R.string.delete_item);

        ListView listView = new ListView(getApplicationContext());
        listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_list_item_1, items));
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.home_activity_divider)));
        listView.setDividerHeight(1);
        // The list is sized to its children so the whole menu fits inside the dialog's custom
        // view.
        Utils.setListViewHeightBasedOnChildren(listView);

        final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(this)
                .setTitle("[" + mAppList.get(mClickedLineNo).itemNo + "] " + mAppList.get(mClickedLineNo).title)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(true)
                .setScrollable(true, 15)
                .setCustomView(listView, 10, 20, 10, 0)
                .show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Offered numbers are 1..199 minus those used by other rows; the tapped row keeps
                // its own number in the list so it can be preselected. For example, other rows
                // numbered 1 and 3 with the tapped row at 5 give 2, 4, 5, 6 ... 199.
                if (items[position].equals(getString(R.string.change_item_no))) {
                    ArrayList<String> tempNumber = new ArrayList<String>();
                    for (int i = 1; i <= 199; i++) {
                        tempNumber.add(Integer.toString(i));
                    }
                    for (int i = 0; i < mAppList.size(); i++) {
                        if (i != mClickedLineNo) {
                            int index = tempNumber.indexOf(Integer.toString(mAppList.get(i).itemNo));
                            if (index >= 0) {
                                tempNumber.remove(index);
                            }
                        }
                    }
                    // Holds the same contents as tempNumber, as an array for the adapter;
                    // dialogItemNo relies on both having matching indexes.
                    String[] newNumber = new String[tempNumber.size()];
                    tempNumber.toArray(newNumber);

                    dialogItemNo(tempNumber, newNumber);
                } else if (items[position].equals(getString(R.string.replace_item))) {
                    // Replacing means choosing a new app, so it goes through the same handler and
                    // picker as adding.
                    mHandler.sendEmptyMessage(TYPE_REPLACE);
                } else if (items[position].equals(getString(R.string.delete_item))) {
                    deleteItem(mClickedLineNo);
                }

                // The menu closes after any choice, once the follow-up dialog or the delete has
                // started.
                dialog.dismiss();
            }
        });
    }

    /**
     * True while the list is being dragged or flung; getView then shows a placeholder instead of
     * loading icons.
     */
    private boolean mBusy = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    mBusy = false;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    mBusy = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    mBusy = true;
                    break;
            }

            // Once scrolling stops, icons are loaded for visible rows that have none cached,
            // replacing the placeholders set during the scroll.
            if (mBusy == false) {
                // Child i of the ListView shows mAppList row start + i, because children are laid
                // out from the first visible position.
                int start = view.getFirstVisiblePosition();
                int end = view.getChildCount();
                for (int i = 0; i < end; i++) {
                    LinearLayout layout = ((LinearLayout) view.getChildAt(i));
                    if (mAppList.get(start + i).icon == null) {
                        try {
                            PackageManager packageManager = getPackageManager();
                            Drawable draw = packageManager.getApplicationIcon(packageManager.getApplicationInfo(mAppList.get(start + i).packageName, 0));
                            if (draw != null) {
                                ((ImageView) layout.findViewById(R.id.thumbnailImage)).setImageDrawable(draw);
                                // Caching the drawable on the row lets getView reuse it without
                                // another PackageManager lookup.
                                mAppList.get(start + i).icon = draw;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


    }

    /**
     * Reads every row of the "app" table, ordered by item_no, into mAppList; any failure shows a
     * toast and closes the activity.
     */
    public void initList() {

        try {
            String language = "";
            // Outside a user project, a "-"-prefixed language string is passed to DBHelper; each
            // write method builds the same value so that all of them open the same DBHelper.
            if (!ApplicationROBOTIS.isUserProject(getApplicationContext())) {
                language = "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            }

            DBHelper dbHelper = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase db = dbHelper.getReadableDB();

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("app");
            // An empty column array makes SQLiteQueryBuilder select every column; sorting by
            // item_no gives the list its initial order.
            Cursor c = builder.query(db, new String[] {}, null, null, null, null, "item_no" + " ASC"); // ASC
            if (c != null) {
                while (c.moveToNext()) {
                    // Columns are looked up by name, so the table must have _id, item_no, title,
                    // package_name and etc.
                    mAppList.add(new AppRowModel(c.getInt(c.getColumnIndex("_id")),
                            c.getInt(c.getColumnIndex("item_no")),
                            c.getString(c.getColumnIndex("title")),
                            c.getString(c.getColumnIndex("package_name")),
                            c.getString(c.getColumnIndex("etc"))));
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Expects item_no, title and package_name in values; the row is added to mAppList only after
     * the insert returns a row id.
     */
    public void insertItem(ContentValues values) {
        try {
            // getAsInteger gives an Integer, so a missing item_no unboxes into a
            // NullPointerException, which the catch handles like a database error.
            int itemNo = values.getAsInteger("item_no");
            String title = values.getAsString("title");
            String packageName = values.getAsString("package_name");

            String language = "";
            if (!ApplicationROBOTIS.isUserProject(getApplicationContext())) {
                language = "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            }

            DBHelper dbHelper = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase db = dbHelper.getWritableDB();

            db.beginTransaction();

            // insert returns the new row id, or -1 on failure, which the ret >= 0 test below tells
            // apart.
            long ret = db.insert("app", null, values);
            // setTransactionSuccessful must come before endTransaction, or endTransaction rolls
            // the transaction back instead of committing it.
            db.setTransactionSuccessful();
            db.endTransaction();
            if (ret >= 0) {
                // The new row's id is the returned row id narrowed to int; it has no icon yet, so
                // getView or the scroll handler loads one.
                mAppList.add(new AppRowModel((int) ret, itemNo, title, packageName, null));
                // Sorting again places the new row by the model's comparison rather than leaving
                // it at the end.
                Collections.sort(mAppList);
                ((AppViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
                showEmptyView();
                Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Writes the item_no in values to the row at list position lineNo, which is found in the table
     * by its _id.
     */
    public void changeItemNo(int lineNo, ContentValues values) {
        try {

            String language = "";
            if (!ApplicationROBOTIS.isUserProject(getApplicationContext())) {
                language = "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            }

            DBHelper dbHelper = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase db = dbHelper.getWritableDB();

            db.beginTransaction();

            // update returns the number of changed rows; 0 means no row had that _id.
            long ret = db.update("app", values, "_id" + "=" + mAppList.get(lineNo).id, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            if (ret > 0) {
                // values holds item_no as the string chosen in dialogItemNo, so it is parsed back
                // to an int for the model.
                mAppList.get(lineNo).itemNo = Integer.parseInt(values.get("item_no").toString());
                // Re-sorting moves the row to its new place, so lineNo may name a different row
                // afterwards.
                Collections.sort(mAppList);
                ((AppViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
                showEmptyView();
                Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Swaps the app shown by the row at lineNo for the one in values (title and package_name),
     * keeping the row's _id and item number.
     */
    public void replaceItem(int lineNo, ContentValues values) {
        try {
            String language = "";
            if (!ApplicationROBOTIS.isUserProject(getApplicationContext())) {
                language = "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            }

            DBHelper dbHelper = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase db = dbHelper.getWritableDB();

            db.beginTransaction();

            long ret = db.update("app", values, "_id" + "=" + mAppList.get(lineNo).id, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            if (ret > 0) {
                // The old package's icon is dropped so that the new app's icon is loaded on the
                // next draw.
                mAppList.get(lineNo).icon = null;
                mAppList.get(lineNo).title = values.get("title").toString();
                mAppList.get(lineNo).packageName = values.get("package_name").toString();
                Collections.sort(mAppList);
                ((AppViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
                showEmptyView();
                Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Deletes by the _id of the row at lineNo, then removes that same position from mAppList.
     */
    public void deleteItem(int lineNo) {
        try {

            String language = "";
            if (!ApplicationROBOTIS.isUserProject(getApplicationContext())) {
                language = "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            }

            DBHelper dbHelper = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase db = dbHelper.getWritableDB();

            db.beginTransaction();
            long ret = db.delete("app", "_id" + "=" + mAppList.get(lineNo).id, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            if (ret > 0) {
                mAppList.remove(lineNo);
                Collections.sort(mAppList);
                ((AppViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
                showEmptyView();
                Toast.makeText(getApplicationContext(), getString(R.string.item_deleted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_deleted), Toast.LENGTH_SHORT).show();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // Next number after the last item; past 199, the first free number from the start of the list
    public int getItemNo() {
        // Example: rows numbered 1, 2, 4, 199 give 200, so the search runs. With fewer than 199
        // rows it restarts at 1 and walks the list: index 0 holds 1, giving 2; index 1 holds 2,
        // giving 3; no later index matches, so it returns 3.
        int no = 1;
        if (mAppList.size() > 0)
            no = mAppList.get(mAppList.size() - 1).itemNo + 1;

        // With 199 or more rows, no stays at 200 unless some row i holds i + 1; a full list 1..199
        // still ends at 200, and onOptionsItemSelected then refuses the add.
        if (no > 199) {
            if (mAppList.size() < 199)
                no = 1;
            for (int i = 0; i < mAppList.size(); i++) {
                if (mAppList.get(i).itemNo == i + 1)
                    no = mAppList.get(i).itemNo + 1;
            }
        }

        return no;
    }

    /**
     * list and items hold the same numbers in the same order, so an index into one is valid for
     * the other.
     */
    public void dialogItemNo(ArrayList<String> list, final String[] items) {

        ListView listView = new ListView(getApplicationContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice, items));
        // Preselects the row's current number, which showItemMenu kept in the list.
        listView.setItemChecked(list.indexOf(Integer.toString(mAppList.get(mClickedLineNo).itemNo)), true);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.home_activity_divider)));
        listView.setDividerHeight(1);
        Utils.setListViewHeightBasedOnChildren(listView);

        final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(this)
                .setTitle(getTitle())
                .setDescription(R.string.select_new_item_no)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(true)
                .setScrollable(true, 15)
                .setCustomView(listView, 10, 20, 10, 0)
                .show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                ContentValues values = new ContentValues();
                // The number is stored as a string; changeItemNo parses it back.
                values.put("item_no", items[position]);
                changeItemNo(mClickedLineNo, values);
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the installed-app picker; type is TYPE_ADD to insert a new row, or TYPE_REPLACE to
     * change the row at mClickedLineNo.
     */
    public void dialogAppList(final int type) {

        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.list_view_installed_app, null);

        ListView listView = (ListView) dialogLayout.findViewById(R.id.installedAppList);
        // The adapter is given mInstalledAppList itself, so it shows whatever the loader thread
        // has added.
        listView.setAdapter(new InstalledAppListAdapter(mActivity, mInstalledAppList));
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.home_activity_divider)));
        listView.setDividerHeight(1);
        Utils.setListViewHeightBasedOnChildren(listView);

        // If a picker is already on screen, it is left as it is and this call returns without
        // showing another.
        if (mAppListDialog != null) {
            if (mAppListDialog.isShowingCustom()) {
                return;
            }
        }
        mAppListDialog = new MaterialStyledDialog.Builder(this)
                .setTitle(getTitle())
                .setDescription(R.string.add_app_item)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(true)
                .setScrollable(true, 15)
                .setCustomView(dialogLayout, 10, 20, 10, 0)
                .show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if (type == TYPE_ADD) {
                    // The item number is taken when an app is chosen, not when the picker opened.
                    int itemNo = getItemNo();

                    ContentValues values = new ContentValues();
                    values.put("item_no", itemNo);
                    values.put("title", mInstalledAppList.get(position).title);
                    values.put("package_name", mInstalledAppList.get(position).packageName);

                    insertItem(values);
                } else if (type == TYPE_REPLACE) {
                    ContentValues values = new ContentValues();
                    values.put("title", mInstalledAppList.get(position).title);
                    values.put("package_name", mInstalledAppList.get(position).packageName);

                    // Reads mClickedLineNo when the app is tapped, so it must still name the row
                    // chosen from showItemMenu.
                    replaceItem(mClickedLineNo, values);
                }

                mAppListDialog.dismiss();
            }
        });
    }

    /**
     * Loads the installed app's icon into the row's thumbnail and caches it on the model; if the
     * package is missing, the exception is printed and neither is changed.
     */
    public void setImageThumbnail(AppRowWrapper wrapper, AppRowModel rowModel) {

        try {
            PackageManager packageManager = getPackageManager();
            Drawable draw = packageManager.getApplicationIcon(packageManager.getApplicationInfo(rowModel.packageName, 0));
            if (draw != null) {
                wrapper.getThumbnailImage().setImageDrawable(draw);
                rowModel.icon = draw;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Row adapter over mAppList; getItem and getItemId both return the position. It also listens
     * for clicks on each row's number view.
     */
    private class AppViewAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater mInflater;

        public AppViewAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mAppList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppRowWrapper wrapper;

            // A recycled row keeps its AppRowWrapper in its tag, so views are inflated only for
            // new rows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_view_app_item, parent, false);
                wrapper = new AppRowWrapper((LinearLayout) convertView);
                convertView.setTag(wrapper);
            } else {
                wrapper = (AppRowWrapper) convertView.getTag();
            }

            final AppRowModel rowModel = mAppList.get(position);

            wrapper.getItemNo().setText(Integer.toString(rowModel.itemNo));
            // The position is stored in the tag so onClick can tell which row's number was tapped.
            wrapper.getItemNo().setTag(position);
            wrapper.getItemNo().setOnClickListener(this);

            wrapper.getTitle().setText(rowModel.title);

            // mBusy = 여부에 따라 이미지 설정.
            if (mBusy == false) {
                if (rowModel.icon == null) {
                    setImageThumbnail(wrapper, rowModel);
                } else {
                    wrapper.getThumbnailImage().setImageDrawable(rowModel.icon);
                }
            } else {
                // During a scroll no icon is fetched; rows without a cached icon get a placeholder
                // until onScrollStateChanged reaches idle.
                if (rowModel.icon == null)
                    wrapper.getThumbnailImage().setImageResource(R.drawable.ic_no_image);
                else
                    wrapper.getThumbnailImage().setImageDrawable(rowModel.icon);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {

            // getView set the tag to an Integer; toString and parseInt turn it back into the
            // position.
            mClickedLineNo = Integer.parseInt(v.getTag().toString());

            showItemMenu();
        }
    }

    /**
     * Runs on a new thread and adds one row per launcher activity, with its icon, label and
     * package name. It first orders activities by display name, then sorts the finished rows by
     * title ignoring case.
     */
    private void getInstalledAppList(final ArrayList<InstalledAppRowModel> installedAppList) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                mIsLoading = true;

                final PackageManager pm = getPackageManager();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Asks for every activity that handles MAIN with LAUNCHER, so an app with two
                // launcher entries yields two rows with the same label and package.
                List<ResolveInfo> installedApps = pm.queryIntentActivities(mainIntent, 0);
                Collections.sort(installedApps, new ResolveInfo.DisplayNameComparator(pm));
                for (ResolveInfo resolveInfo : installedApps) {
                    ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;

                    // Adds to mInstalledAppList, which is the same list onCreate passes in as
                    // installedAppList, so the sort below orders these rows.
                    mInstalledAppList.add(new InstalledAppRowModel(
                            pm.getApplicationIcon(applicationInfo),
                            String.valueOf(pm.getApplicationLabel(applicationInfo)),
                            applicationInfo.packageName));
                }
                Collections.sort(installedAppList);
                // Cleared only after the final sort, so the add menu opens on the complete, sorted
                // list.
                mIsLoading = false;
            }
        });
        // Set before the thread starts, so an add tapped at once waits for the whole list.
        mIsLoading = true;
        thread.start();
    }

    /**
     * Row of the installed-app picker; compares by title ignoring case, with a null title treated
     * as the empty string.
     */
    class InstalledAppRowModel implements Comparable<Object> {
        Drawable icon;
        String title;
        String packageName;

        public InstalledAppRowModel(Drawable icon, String title, String packageName) {
            this.icon = icon;
            this.title = title;
            this.packageName = packageName;
        }

        @Override
        public int compareTo(Object o) {
            // The empty string sorts before any non-empty title; null against "Maps" compares ""
            // with "Maps" and gives a negative result.
            String tempTitle = title == null ? "" : title;
            String targetTitle = ((InstalledAppRowModel) o).title == null ? "" : ((InstalledAppRowModel) o).title;
            return tempTitle.compareToIgnoreCase(targetTitle);
        }
    }

    /**
     * Builds picker rows; getView reads from mInstalledAppList, the same list that onCreate's path
     * hands to the super constructor.
     */
    public class InstalledAppListAdapter extends ArrayAdapter<InstalledAppRowModel> {

        private Activity _activity;

        public InstalledAppListAdapter(Activity activity, ArrayList<InstalledAppRowModel> list) {
            super(activity, R.layout.list_view_installed_app_item, list);
            _activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            InstalledAppRowModel rowModel = mInstalledAppList.get(position);
            InstalledAppWrapper wrapper = null;
            if (convertView == null) {
                LayoutInflater inflater = _activity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_view_installed_app_item, null);
                wrapper = new InstalledAppWrapper(convertView);
                convertView.setTag(wrapper);
            } else {
                wrapper = (InstalledAppWrapper) convertView.getTag();
            }

            if (rowModel.icon != null) {
                try {
                    // An OutOfMemoryError while setting a large icon is caught, so the row still
                    // gets its title and package name.
                    wrapper.getIcon().setImageDrawable(rowModel.icon);
                } catch (OutOfMemoryError oome) {
                }
            }
            wrapper.getTitle().setText(rowModel.title);
            wrapper.getPackageName().setText(rowModel.packageName);

            return convertView;
        }
    }

    /**
     * Looks up each child view on first use and keeps it, so recycled rows skip later findViewById
     * calls.
     */
    class InstalledAppWrapper {
        View base;
        ImageView icon;
        TextView title;
        TextView packageName;

        InstalledAppWrapper(View base) {
            this.base = base;
        }

        ImageView getIcon() {
            if (icon == null) {
                icon = (ImageView) base.findViewById(R.id.icon);
            }

            return icon;
        }

        TextView getTitle() {
            if (title == null) {
                title = (TextView) base.findViewById(R.id.appName);
            }

            return title;
        }

        TextView getPackageName() {
            if (packageName == null) {
                packageName = (TextView) base.findViewById(R.id.packageName);
            }

            return packageName;
        }
    }

    /**
     * Turns a posted TYPE_ADD or TYPE_REPLACE into a picker; it is built with the Looper of the
     * thread that constructs the activity, so dialogAppList runs on that thread. Returning false
     * lets Handler.handleMessage run too, which does nothing for a plain Handler.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            dialogAppList(msg.what);
            return false;
        }
    });

    /**
     * Shows the android.R.id.empty text only when the adapter, and so mAppList, has no rows.
     */
    private void showEmptyView() {
        if (mListView.getAdapter().getCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

}
