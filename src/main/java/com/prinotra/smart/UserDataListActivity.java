/*
 * Shows the rows of the user_data table as a numbered list and lets the user add a row or replace
 * a row's text through dialogs, with the text entered as a number clamped to 0–255. onCreate
 * builds the list and schedules initList 100 ms later. initList loads the rows ordered by item_no,
 * then inserts rows with text "0" until the list holds 199 entries. mTextList is the shared
 * in-memory copy: the adapter draws from it, and insertItem, changeItemNo, replaceItem and
 * deleteItem update it, re-sort it and refresh the adapter only when the database call reports a
 * row inserted or changed. Tapping a row's number stores its position in mClickedLineNo, which the
 * item menu and the dialogs it opens read to find their target row, and a database exception shows
 * an error toast and finishes the activity.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class UserDataListActivity extends AppCompatActivity {

    /**
     * Holds one model per user_data row, and the adapter reads it by position; it is re-sorted by
     * the model's natural order after each insert, renumber, replace and delete, so positions
     * follow the displayed order.
     */
    ArrayList<TextRowModel> mTextList;
    ListView mListView;
    /**
     * Shown only by showEmptyView, and only when the adapter reports zero rows.
     */
    TextView mEmptyView;

    Activity mActivity;

    /**
     * Position in mTextList of the row whose number was tapped last, or -1 before any tap;
     * showItemMenu, dialogItemNo, replaceItem and deleteItem use it as a list index, so a tap must
     * set it first.
     */
    int mClickedLineNo = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

        // 상태바 숨기기
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Toolbar 의 Back 버튼 (main 홈 상위 메뉴) 생성관련 [시작]
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);     // 업버튼 생성관련
        // Toolbar 의 Back 버튼 (main 홈 상위 메뉴) 생성관련 [끝]

        mTextList = new ArrayList<TextRowModel>();

        mListView = (ListView) findViewById(R.id.listview);
        mEmptyView = (TextView) findViewById(android.R.id.empty);

        // The adapter reads mTextList directly, so the list must exist before this line and every
        // later change needs notifyDataSetChanged to appear.
        mListView.setAdapter(new TextViewAdapter(this));
        // Whole-row clicks do nothing; only the item-number view, wired in
        // TextViewAdapter.getView, reacts to taps.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }

        });

        mActivity = this;

        // The list is still empty here, so showEmptyView makes the empty text visible, and the
        // next line hides it again while the loading toast shows.
        showEmptyView();
        mEmptyView.setVisibility(View.GONE);

        Toast.makeText(getApplicationContext(), R.string.loading_list, Toast.LENGTH_SHORT).show();
        Handler mHandler = new Handler();
        // initList runs on the main thread 100 ms after onCreate; it loads the rows, pads the list
        // to 199 entries and refreshes the view, and the list is sorted again afterwards.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initList();
                Collections.sort(mTextList); // 아이템 정렬
            }
        }, 100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        // Home closes the screen; the add entry is matched against R.string.add_item used as the
        // menu item id and opens dialogText with no old text, which inserts a new row.
        switch( id ){
            case android.R.id.home:
                // Toolbar 의 back 키 눌렀을 때 동작
                finish();
                break;
            case R.string.add_item:

                // getItemNo goes past 199 only when its search finds no free number; for example,
                // 199 rows numbered 1 to 199 give 200, so nothing is added and a toast explains
                // why.
                if( getItemNo() > 199 ){
                    Toast.makeText(getApplicationContext(), getString(R.string.item_cant_add), Toast.LENGTH_SHORT).show();
                    return false;
                }

                dialogText(null);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a one-entry menu (replace) in a styled dialog titled "[number] text" for the row at
     * mClickedLineNo, and dispatches the tapped entry by comparing its label with string
     * resources.
     */
    private void showItemMenu(){

        final String[] items = {
                getString(R.string.replace_item),
        };

        ListView modeList = new ListView(getApplicationContext());

        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>
                (getApplicationContext(), R.layout.simple_list_item_1, items);
        modeList.setAdapter(modeAdapter);

        int color = getResources().getColor(R.color.home_activity_divider);
        ColorDrawable dividerColor = new ColorDrawable(color);
        modeList.setDivider(dividerColor);
        modeList.setDividerHeight(1);

        Utils.setListViewHeightBasedOnChildren(modeList);

        final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(this)
                .setTitle( "[" + mTextList.get(mClickedLineNo).itemNo + "] " + mTextList.get(mClickedLineNo).text )
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(true)
                .setScrollable(true, 15)
                .setCustomView(modeList, 10, 20, 10, 0)
                .show();

        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int which,long id) {

                // Offers every number from 1 to 199 that no other row uses and keeps the tapped
                // row's own number so it can be shown checked; with rows numbered 1, 2 and 3 and
                // row 2 tapped, the choices are 2 and 4 to 199.
                if(items[which].equals(getString(R.string.change_item_no))) {

                    // 아이템 번호 생성
                    final ArrayList<String> nameList = new ArrayList<String>();
                    for( int i=1 ; i<=199 ; i++ ){
                        nameList.add(Integer.toString(i));
                    }

                    // 이미 사용된 아이템 번호는 삭제함
                    for( int i=0 ; i<mTextList.size() ; i++ ){

                        // 자기 자신아니라면 삭제함
                        if( i != mClickedLineNo ){
                            int index = nameList.indexOf(Integer.toString(mTextList.get(i).itemNo));
                            if(index >= 0) nameList.remove(index);
                        }
                    }

                    final String[] items = new String[nameList.size()];
                    nameList.toArray(items);

                    dialogItemNo(nameList, items);
                }
                else if(items[which].equals(getString(R.string.replace_item))) {

                    // Passing the current text makes dialogText take its replace path for the same
                    // row.
                    dialogText( mTextList.get(mClickedLineNo).text );
                }
                else if(items[which].equals(getString(R.string.delete_item))) {

                    deleteItem(mClickedLineNo);
                }

                // The menu closes after any entry is handled.
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds mTextList from the database, then pads it with placeholder rows; each placeholder
     * goes through insertItem, which appends and re-sorts, so getItemNo always sees the highest
     * number last.
     */
    public void initList(){
        try {
            // DB 정보 가져옴
            String language = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            DBHelper db = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase dbRead = db.getReadableDB();

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("user_data");
            // 출력할 숫자를 오름차순
            Cursor cursor = queryBuilder.query(dbRead, new String[] {}, null, null, null, null, "item_no ASC");
            if(cursor != null){
                while( cursor.moveToNext() ) {
                    mTextList.add(new TextRowModel(
                            cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getInt(cursor.getColumnIndex("item_no")),
                            cursor.getString(cursor.getColumnIndex("text")),
                            cursor.getString(cursor.getColumnIndex("type")),
                            cursor.getString(cursor.getColumnIndex("etc"))
                    ));
                }
                cursor.close();
            }
            dbRead.close();

            Log.e("ROBOTIS", "### Loading.. DB. end. " + mTextList.size() );
            // Pads to 199 rows with text "0" and toasts turned off; for example, 5 loaded rows
            // lead to 194 inserts, and 199 or more loaded rows lead to none.
            for( int i=mTextList.size() ; i<199 ; i++ ){
                Log.e("ROBOTIS", "### adding.. DB. " + i );
                ContentValues values = new ContentValues();
                values.put( "item_no", getItemNo() );
                values.put( "text", "0" );
                insertItem(values, false);
            }
        } catch( Exception e ) {
            Log.e("ROBOTIS", "### 01 : " + e.toString());
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
        ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Inserts one row inside a transaction; SQLiteDatabase.insert returns the new row id or -1 on
     * failure, so only a non-negative id adds a model with that id, the given number and text, and
     * null type and etc. The message flag controls the success, failure and error toasts, and an
     * exception finishes the activity either way.
     */
    public void insertItem( ContentValues values, boolean message ){
        try {
            // 아이템 정보 추출 - 활성화 뷰에 사용하기 위함
            int itemNo = values.getAsInteger("item_no");
            String text = values.getAsString("text");

            // DB 정보 가져옴
            String language = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            DBHelper db = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase dbWrite = db.getWritableDB();

            // DB 정보 추가
            dbWrite.beginTransaction();
            long ret = dbWrite.insert( "user_data", null, values );
            dbWrite.setTransactionSuccessful();
            dbWrite.endTransaction();

            // 성공하면 화면 업데이트 - 0 이상이면 성공
            if( ret >= 0 ){

                // 아이템 정보 추출 - 활성화 뷰에 사용하기 위함
                mTextList.add(new TextRowModel( (int)ret, itemNo, text, null, null ));

                // 추가된 아이템 바로 정렬하기
                Collections.sort(mTextList);

                // 뷰 업데이트
                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
                showEmptyView();

                // 성공메시지 출력 유무
                if(message)
                    Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
            }
            else {
                // 성공메시지 출력 유무
                if(message)
                    Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }

            // DB 해제
            dbWrite.close();
        } catch( Exception e ) {
            Log.e("ROBOTIS", "02 : " + e.toString());
            // 성공메시지 출력 유무
            if(message)
                Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Updates item_no of the row at position index, matched by its _id, and on success copies the
     * new number into the model, re-sorts and refreshes; index is read before sorting, and
     * afterwards mClickedLineNo may point at a different row until the next tap.
     */
    public void changeItemNo( int index, ContentValues values ){
        try {
            // DB 정보 가져옴
            String language = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            DBHelper db = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase dbWrite = db.getWritableDB();

            // DB 정보 변경
            dbWrite.beginTransaction();
            long ret = dbWrite.update(
                    "user_data",
                    values,
                    "_id="+ mTextList.get(index).id,
                    null
            );
            dbWrite.setTransactionSuccessful();
            dbWrite.endTransaction();

            // 성공하면 화면 업데이트 - 0보다 값이 크면 성공
            if( ret > 0 ){

                // 변경된 번호로 정보 변경
                mTextList.get(index).itemNo = Integer.parseInt( values.get( "item_no" ).toString() );

                // 변경된 번호를 바로 정렬하기
                Collections.sort(mTextList);

                // 뷰 업데이트
                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
                showEmptyView();

                Toast.makeText(getApplicationContext(), getString(R.string.item_changed), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }

            // DB 해제
            dbWrite.close();
        } catch( Exception e ) {
            Log.e("ROBOTIS", "03 : " + e.toString());
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Follows the same update path as changeItemNo, but copies the new text, and etc when given,
     * into the model at index before re-sorting.
     */
    public void replaceItem( int index, ContentValues values ){
        try {
            // DB 정보 가져옴
            String language = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            DBHelper db = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase dbWrite = db.getWritableDB();

            // DB 정보 변경
            dbWrite.beginTransaction();
            long ret = dbWrite.update(
                    "user_data",
                    values,
                    "_id="+ mTextList.get(index).id,
                    null
            );
            dbWrite.setTransactionSuccessful();
            dbWrite.endTransaction();

            // 성공하면 화면 업데이트 - 0보다 값이 크면 성공
            if( ret > 0 ){

                // 변경된 텍스트로 정보 변경
                mTextList.get(index).text = values.get( "text" ).toString();
                // etc is copied only when the caller put it; dialogText puts only text, so the
                // model keeps its loaded etc.
                if( values.get( "etc" ) != null ){
                    mTextList.get(index).etc = values.get( "etc" ).toString();
                }

                // 변경된 이름을 바로 정렬하기
                Collections.sort(mTextList);

                // 뷰 업데이트
                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
                showEmptyView();

                Toast.makeText(getApplicationContext(), getString(R.string.item_changed), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }

            // DB 해제
            dbWrite.close();
        } catch( Exception e ) {
            Log.e("ROBOTIS", "04 : " + e.toString());
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Deletes the row with the _id of the model at index and, when a row was deleted, removes that
     * same position from mTextList before re-sorting, so the database and the list lose the same
     * entry.
     */
    public void deleteItem( int index ){
        try{
            // DB 정보 가져옴
            String language = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            DBHelper db = new DBHelper(getApplicationContext(), language);
            SQLiteDatabase dbWrite = db.getWritableDB();


            // 삭제 - DB
            dbWrite.beginTransaction();
            long ret = dbWrite.delete("user_data", "_id" + "=" + mTextList.get(index).id , null);
            dbWrite.setTransactionSuccessful();
            dbWrite.endTransaction();
            // 성공하면 화면 업데이트 - 0보다 값이 크면 성공
            if( ret > 0 ){

                // 아이템 목록 삭제 - List
                mTextList.remove(index);

                // 변경된 이름을 바로 정렬하기
                Collections.sort(mTextList);

                // 뷰 업데이트
                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
                showEmptyView();

                Toast.makeText(getApplicationContext(), getString(R.string.item_deleted), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_deleted), Toast.LENGTH_SHORT).show();
            }

            // DB 해제
            dbWrite.close();
        } catch( Exception e ) {
            Log.e("ROBOTIS", "05 : " + e.toString());
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // 다음에 추가할 itemNo 를 반환 - 아이템을 추가하고자 할 때 아이템번호를 알아야 할 때 사용함
    public int getItemNo(){

        // 처음이면 자동으로 1 아님 마지막 번호에 +1
        int itemNo = 1;
        // Relies on mTextList being sorted, so the last entry holds the highest number; a last
        // number of 57 gives 58, and an empty list gives 1.
        if( mTextList.size() > 0 ){
            itemNo = mTextList.get(mTextList.size()-1).itemNo + 1;
        }

        // itemNo > 199 이면 -> 1부터 이어지는 번호 다음의 빈 번호를 찾음
        if( itemNo > 199 ){
            // Past 199 it returns the number after the run 1, 2, 3 … counted from the first
            // position; rows numbered 1, 2, 3 and 199 give 4, a list starting at 2 with fewer than
            // 199 rows gives 1, and 199 full rows give 200.
            if( mTextList.size() < 199 ) itemNo = 1;
            for( int i=0 ; i<mTextList.size() ; i++ ){
                if( mTextList.get(i).itemNo == (i+1) ) itemNo = mTextList.get(i).itemNo + 1;
            }
        }
        // Callers must reject a result above 199, as onOptionsItemSelected does.
        return itemNo;
    }

    /*
        아이템 번호 변경 - listView 형태로 새 번호를 선택함
     */
    public void dialogItemNo( final ArrayList<String> nameList, final String[] items ){

        // 아이템 번호 목록
        ListView listview = new ListView(getApplicationContext());
        Boolean cancelable = true;

        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Each choice is one free number as text, in the same order as nameList.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(UserDataListActivity.this, R.layout.simple_list_item_single_choice, items);
        listview.setAdapter(adapter);
        // nameList and items share their order, so the index of the current number in nameList is
        // its row in this list, and that row is shown checked.
        listview.setItemChecked(nameList.indexOf(Integer.toString(mTextList.get(mClickedLineNo).itemNo)), true);

        int color = getResources().getColor(R.color.home_activity_divider);
        ColorDrawable dividerColor = new ColorDrawable(color);
        listview.setDivider(dividerColor);
        listview.setDividerHeight(1);

        Utils.setListViewHeightBasedOnChildren(listview);

        final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(this)
                .setTitle(getTitle())
                .setDescription(R.string.select_new_item_no)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(cancelable)
                .setScrollable(cancelable, 15)
                .setCustomView(listview, 10, 20, 10, 0)
                .show();

        // Picking a number saves it and closes the dialog at once; there is no separate confirm
        // button.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int which, long id) {

                // DB 정보 저장
                ContentValues values = new ContentValues();
                // Stored as a String; changeItemNo parses it back to int for the model.
                values.put( "item_no", items[which] );

                // DB 정보 변경 + List 정렬
                changeItemNo( mClickedLineNo, values );

                dialog.dismiss();
            }
        });
    }

    /*
        append - dialog 형태로 아이템을 추가하거나 수정함
     */
    public void dialogText( final String oldText ){

        // append 팝업 입력창 띄움
        final EditText edittext = new EditText(getApplicationContext());

        // 0~255 숫자만 입력 받기위해
        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable edit) {

                // 0보다 작거나 255보다 큰값은 입력되지 않게함
                if( edit.length() > 0 ){
                    // Values outside 0–255 are replaced by the nearest bound, with the cursor
                    // placed after it; typing 300 becomes 255. setText calls this watcher again
                    // with the clamped text, which then passes through unchanged.
                    try {
                        int value = Integer.parseInt(edit.toString());
                        if (value < 0) {
                            edittext.setText("0");
                            edittext.setSelection(1);
                        } else if (value > 255) {
                            edittext.setText("255");
                            edittext.setSelection(3);
                        }
                    }
                    catch (NumberFormatException e){
                        e.printStackTrace();
                        // Text that does not parse as an int, such as 99999999999, which is too
                        // large for int, is cleared.
                        edittext.setText("");
                    }
                }
            }
        });

        edittext.setTextColor(Color.BLACK);
        edittext.setInputType( InputType.TYPE_CLASS_NUMBER );
        // 기존 txt 텍스트가 있다면 표시해줌
        if( oldText != null ){
            // When replacing, the old text is prefilled with the cursor at its end.
            edittext.setText( oldText );
            edittext.setSelection(oldText.length());
        }

        String description = getString(R.string.add_user_data_item);
        // With non-empty trimmed text, OK replaces the text of the row at mClickedLineNo when
        // oldText is given, or otherwise inserts a new row numbered by getItemNo with toasts on;
        // Cancel or blank input writes nothing.
        new MaterialStyledDialog.Builder(this)
                .setTitle(getTitle())
                .setDescription(description)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(true)
                .setScrollable(true, 15)
                .setCustomView(edittext, 10, 20, 10, 0)
                .setNegativeText("Cancel")
                .setPositiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // 아무것도 입력되지 않으면 -> 추가되지 않게함
                        String text = edittext.getText().toString().trim();
                        if( text.length() > 0 ){

                            // DB 정보 저장
                            ContentValues values = new ContentValues();

                            // 기존 있던 txt 수정인 경우
                            if( oldText != null ) {
                                values.put("text", text.toString());

                                // DB 정보 변경
                                replaceItem(mClickedLineNo, values);

                            // 새롭게 텍스트를 추가하는 경우
                            } else {
                                values.put("item_no", getItemNo());
                                values.put("text", text.toString());

                                // DB 정보 추가 + List 정렬
                                insertItem(values, true);
                            }

                        }
                    }
                })
                .show();
    }

    /**
     * Returns the same list object the adapter reads, so a caller's changes show after the next
     * refresh.
     */
    public ArrayList<TextRowModel> getList() {
        return mTextList;
    }

    /**
     * Draws each mTextList entry as a row with its number and text in the model's color; the
     * number view carries its position as a tag and this adapter as its click listener, so a tap
     * opens the item menu for that position.
     */
    class TextViewAdapter extends BaseAdapter implements View.OnClickListener{
        private LayoutInflater mInflater;
        public TextViewAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() { return mTextList.size();  }
        @Override
        public Object getItem(int position) { return position; }
        @Override
        public long getItemId(int position) { return position; }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextRowWrapper wrapper = null;
            // A new row view gets a wrapper cached in its tag, and a recycled view reuses that
            // wrapper instead of looking up its child views again.
            if(convertView == null){
                final LinearLayout layout = (LinearLayout)mInflater.inflate(R.layout.list_view_text_item, parent, false);
                convertView = layout;
                wrapper = new TextRowWrapper(convertView);
                convertView.setTag(wrapper);
            }else{
                wrapper = (TextRowWrapper)convertView.getTag();
            }
            TextRowModel model = mTextList.get(position);
            wrapper.getItemNo().setText(Integer.toString(model.itemNo));
            // The tag is set on every bind because a recycled view can move to another position.
            wrapper.getItemNo().setTag(position);
            wrapper.getItemNo().setOnClickListener(this);
            wrapper.getItemNo().setTextColor(model.color);
            wrapper.getText().setText(model.text);
            wrapper.getText().setTextColor(model.color);

            return convertView;
        }

        public void onClick(View v) {
            // Turns the tag back into a list position before opening the menu that reads it.
            mClickedLineNo = Integer.parseInt(v.getTag().toString());
            showItemMenu();
        }

    }

    private void showEmptyView(){
        // The count comes from the adapter, which is mTextList.size().
        if(mListView.getAdapter().getCount() > 0){
            mEmptyView.setVisibility(View.GONE);
        }else{
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true without adding any items here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
