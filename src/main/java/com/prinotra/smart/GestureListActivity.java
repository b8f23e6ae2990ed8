/*
 * Shows the gestures that a bound gesture recognition service keeps in its "Smart" set as a
 * numbered list, and lets the user add, renumber, replace, delete or retrain them. The activity
 * binds to the service in onResume and unbinds in onPause. Once connected, it starts
 * classification, registers the listener stub and fills mGestureList from the service. Recording
 * runs through dialogText: Ready starts learn mode, the stub's onGestureLearned enables Insert,
 * and Insert adds the row to the local list. mGestureList is the one list that the adapter, the
 * dialogs and getItemNo all read, and it is sorted again after each change.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.gestures.GestureInfo;
import com.prinotra.gestures.IGestureRecognitionListener;
import com.prinotra.gestures.IGestureRecognitionService;
import com.prinotra.gestures.classifier.Distribution;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Row numbers (itemNo) are the service's gesture identifiers written as decimal strings. Service
 * calls convert them with Integer.toString, and rows read back from the service are parsed with
 * Integer.parseInt.
 */
public class GestureListActivity extends AppCompatActivity {
    ListView mListView;
    TextView mEmptyView;
    ArrayList<TextRowModel> mGestureList;
    /**
     * Index into mGestureList of the row whose number was tapped, or -1 when there is none.
     * showItemMenu, dialogItemNo and the Ready handler read it, and replace resets it after
     * deleting that row.
     */
    int mClickedLineNo = -1;
    Activity mActivity;
    /**
     * Null until onServiceConnected, and null again after onPause or a disconnect. The dialog
     * handlers call it without a null check, so they depend on the service being connected while
     * the activity is resumed.
     */
    IGestureRecognitionService recognitionService;

    /**
     * Number of the row being replaced or trained. It is kept so that the new recording and the
     * inserted row reuse it after the old row is gone.
     */
    int mDeletedItemNo = -1;
    /**
     * Current dialog action: 1 add, 2 change number, 3 replace, 4 delete, 6 train. The Insert
     * handler, the Ready handler and onGestureLearned branch on it.
     */
    int mActionType = -1;
    boolean mDoInsert = false;
    MaterialStyledDialog mDialog;
    /**
     * True once the service has reported a learned gesture in the current dialog. dialogText
     * resets it, and while it is set, a repeated Ready or Cancel sends cancelGesture for that
     * recording.
     */
    boolean mIsRecorded = false;

    /**
     * Views of the most recent recording dialog, reassigned by each dialogText call. The listener
     * stub updates them from onGestureLearned, which fires only after Ready in that dialog.
     */
    EditText editText,editEtc;
    Button btnReady,btnInsert;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mGestureList = new ArrayList<>();
        mListView = (ListView) findViewById(R.id.listview);
        mEmptyView = (TextView) findViewById(android.R.id.empty);

        // Tapping a row only shows a hint. The row's action menu opens from its number view
        // instead, through GestureViewAdapter.onClick.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Toast.makeText(getApplicationContext(), getString(R.string.gesture_description), Toast.LENGTH_SHORT).show();
            }
        });
        mListView.setAdapter(new GestureViewAdapter(this));
        mActivity = this;

        // The list is still empty here; it is filled once the service connects.
        showEmptyView();
    }

    private Menu mMenu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.item, mMenu);

        // Both string resource ids double as menu item ids, so onOptionsItemSelected matches the
        // selection against R.string values.
        menu.add(0, R.string.add_item, Menu.NONE, R.string.add_item);
        menu.add(0, R.string.setting, Menu.NONE, R.string.setting);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.string.add_item:
                // getItemNo returns more than 199 when it finds no free number; for example, rows
                // numbered 1 to 199 give 200. This caps the list at 199 items.
                if (getItemNo() > 199) {
                    Toast.makeText(getApplicationContext(), getString(R.string.item_cant_add), Toast.LENGTH_SHORT).show();
                    return false;
                }
                mActionType = 1;
                dialogText(null, null); // none edit text

                break;
            case R.string.setting:
                Intent intent = new Intent(getApplicationContext(), SettingMaxActivity.class);
                // The extra carries the preference key that onGestureRecognized reads as its
                // distance threshold.
                intent.putExtra("Setting", getString(R.string.setting_gesture_distance));
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android requires an explicit package on service intents for bindService from API 21 on,
        // which setPackage provides. BIND_AUTO_CREATE starts the service if it is not already
        // running.
        Intent intent = new Intent("com.prinotra.smart.gestures.GESTURE_RECOGNIZER");
        intent.setPackage(this.getPackageName());
        this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The broad catch also covers onPause arriving before onServiceConnected, when
        // recognitionService is still null.
        try {
            recognitionService.unregisterListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
        } catch (Exception e){
            e.printStackTrace();
        }
        // Cleared before unbinding, so later code finds no service rather than a released one.
        recognitionService = null;
        this.unbindService(serviceConnection);
    }

    private void showItemMenu(){
        // The click handler matches actions by their localized text, so the four strings must
        // differ from each other.
        final String[] items = new String[] {getString(R.string.change_item_no), getString(R.string.replace_item), getString(R.string.delete_item), getString(R.string.train_item)};

        ListView listView = new ListView(getApplicationContext());
        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.home_activity_divider)));
        listView.setDividerHeight(1);
        Utils.setListViewHeightBasedOnChildren(listView);

        // The title reads mGestureList at mClickedLineNo, so that index must be valid here; the
        // number-view click sets it just before this runs.
        final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(this)
                .setTitle("[" + mGestureList.get(mClickedLineNo).itemNo + "] " + mGestureList.get(mClickedLineNo).text)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(true)
                .setScrollable(true, 15)
                .setCustomView(listView, 10, 20, 10, 0)
                .show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (items[i].equals(getString(R.string.change_item_no))) {
                    mActionType = 2;
                    final ArrayList<String> nums = new ArrayList<>(); // 199개 아이템 생성
                    for (int idx = 1; idx <= 199; idx++) {
                        nums.add(Integer.toString(idx));
                    }

                    // Numbers used by other rows are removed, but the clicked row's own number
                    // stays so it can be pre-checked. For example, rows 1, 3 and 5 with row 3
                    // clicked keep 3 in the list and drop 1 and 5.
                    for (int idx = 0; idx < mGestureList.size(); idx++) {
                        if (idx != mClickedLineNo) {
                            int pos = nums.indexOf(Integer.toString(mGestureList.get(idx).itemNo));
                            if (pos >= 0) nums.remove(pos);
                        }
                    }
                    String[] strNums = new String[nums.size()];
                    nums.toArray(strNums);
                    dialogItemNo(nums, strNums);

                } else if (items[i].equals(getString(R.string.replace_item))) {
                    mActionType = 3;
                    dialogText(mGestureList.get(mClickedLineNo).text, mGestureList.get(mClickedLineNo).etc);

                } else if (items[i].equals(getString(R.string.delete_item))) {
                    mActionType = 4;
                    deleteItem(mClickedLineNo);
                } else if (items[i].equals(getString(R.string.train_item))) {
                    mActionType = 6;
                    dialogText(mGestureList.get(mClickedLineNo).text, mGestureList.get(mClickedLineNo).etc);
                }
                // The menu closes after the chosen action has either opened its own dialog or
                // finished deleting.
                dialog.dismiss();
            }
        });
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            recognitionService = IGestureRecognitionService.Stub.asInterface(iBinder);

            try {
                // Each connection, including the one after every onResume, restarts classification
                // on the Smart set and registers the listener again after onPause removed it.
                recognitionService.setActiveDir(ApplicationROBOTIS.DB_DIR);
                recognitionService.startClassificationMode("Smart");

                recognitionService.registerListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // initList skips numbers already present in mGestureList, so reconnecting on every
            // resume does not duplicate rows. The list is then sorted and redrawn.
            initList();

            Collections.sort(mGestureList);
            ((GestureViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
            showEmptyView();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            recognitionService = null;
        }
    };

    /**
     * Passed to the service as its listener in onServiceConnected and unregistered in onPause.
     * onGestureLearned drives the recording dialog, and onGestureRecognized reports matches while
     * classifying.
     */
    IBinder gestureListenerStub = new IGestureRecognitionListener.Stub() {
        @Override
        public void onGestureLearned(String mIdentifier) throws RemoteException {
            System.err.println("Gesture %s learned");
            // Learn mode ends as soon as one gesture is learned, so each Ready press records a
            // single gesture.
            recognitionService.stopLearnMode();

            // The views are changed on the UI thread, whichever thread the service calls from.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Releases the orientation lock that Ready set, now that recording is done,
                    // and enables Insert so the recording can be saved.
                    GestureListActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    btnReady.setEnabled(true);btnReady.setTextColor(Color.BLACK);
                    btnInsert.setEnabled(true);btnInsert.setTextColor(Color.BLACK);
                    editText.setEnabled(true);
                    editEtc.setEnabled(true);
                    // Train keeps the row's label and description, so the fields stay locked.
                    if(mActionType == 6){
                        editText.setEnabled(false);
                        editEtc.setEnabled(false);
                    }
                    mIsRecorded = true;

                    // The player releases itself when the beep ends, because nothing else keeps a
                    // reference to it.
                    MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.gesture_beep);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                }
            });
        }

        // Only logs; the list is not changed here.
        public void onTrainingSetDeleted(String mIdentifier) throws RemoteException {
            System.err.println(String.format("Training set %s deleted", mIdentifier));

        }

        public void onGestureRecognized(final Distribution mDistribution) throws RemoteException{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The threshold is the preference edited through SettingMaxActivity, with 15
                    // as the default.
                    int minSuccessCnt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(getString(R.string.setting_gesture_distance), 15);
                    // The distance is truncated before the comparison. With the default of 15, a
                    // best distance of 15.9 becomes 15 and is shown, while 16.0 is not.
                    if ((int) mDistribution.getBestDistance() <= minSuccessCnt) {
                        Toast.makeText(GestureListActivity.this, String.format(getString(R.string.gesture_description_result), mDistribution.getBestIdentifier(), mDistribution.getBestLabel(), ((int)mDistribution.getBestDistance())+""), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    public void initList(){
        try {
            // Rows come only from the Smart set, and each identifier is parsed as the item number.
            List<GestureInfo> gestureInfoLists = recognitionService.getGestureInfoList("Smart");

            for(GestureInfo info:gestureInfoLists){
                boolean addFlag = false;
                try {
                    // A null identifier skips the duplicate scan but then makes Integer.parseInt
                    // throw NumberFormatException. It is therefore dropped, like any non-numeric
                    // identifier.
                    if(info.identifier != null){
                        for (TextRowModel model : mGestureList) {
                            // An entry whose number already has a row is not added again.
                            if (model.itemNo == Integer.parseInt(info.identifier)) {
                                addFlag = true;
                                break;
                            }
                        }
                    }
                    if(!addFlag) mGestureList.add(new TextRowModel(0, Integer.parseInt(info.identifier), info.label, null, info.description));
                } catch (NumberFormatException e){

                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a row to the local list only; the service already stored the gesture during learn mode,
     * under the identifier given at Ready. Missing LABEL: or DESCRIPTION: values become empty
     * strings. The IDENTIFIER: value that callers put in is not read; the itemNo argument is used
     * instead.
     */
    public void insertItem(int itemNo, ContentValues bundle) {
        Log.i("ROBOTIS", "############ insertItem");
        String strLabel = (bundle.get("LABEL:")==null) ? "":bundle.get("LABEL:").toString();
        String strDescription= (bundle.get("DESCRIPTION:")==null) ? "":bundle.get("DESCRIPTION:").toString();

        // add last position
        mGestureList.add(new TextRowModel(0, itemNo, strLabel, null, strDescription));

        // sorting ***
        Collections.sort(mGestureList);

        ((GestureViewAdapter) mListView.getAdapter()).notifyDataSetChanged();

        showEmptyView();

        Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
    }

    /**
     * Renames the clicked row's gesture in the service first and changes the local row only if the
     * service reports success. A missing or non-numeric IDENTIFIER: shows the not-added toast and
     * leaves both the service and the row untouched.
     */
    public void changeItemNo(int clickedLineNo, ContentValues bundle) {
        String strNewNum = (bundle.get("IDENTIFIER:")==null) ? null:bundle.get("IDENTIFIER:").toString();

        if(strNewNum == null){
            Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            return;
        }

        try{
            // Parsed only to validate it; the string itself is what goes to the service.
            Integer.parseInt(strNewNum);
        } catch (NumberFormatException e){
            Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The Boolean result is unboxed by the if below.
            Boolean isChanged = recognitionService.updateIdentifier("Smart", Integer.toString(mGestureList.get(clickedLineNo).itemNo), strNewNum);

            if(isChanged){
                mGestureList.get(clickedLineNo).itemNo = Integer.parseInt( strNewNum );

                // sorting ***
                Collections.sort(mGestureList);
                ((GestureViewAdapter) mListView.getAdapter()).notifyDataSetChanged();

                showEmptyView();

                Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the gesture from the service by its number and removes the row only when the service
     * confirms. mClickedLineNo is left unchanged here.
     */
    public void deleteItem(int clickedLineNo){
        try{
            if(recognitionService.deleteByIdentifier("Smart", Integer.toString(mGestureList.get(clickedLineNo).itemNo))){
                mGestureList.remove(clickedLineNo);
                Collections.sort(mGestureList);
                ((GestureViewAdapter)mListView.getAdapter()).notifyDataSetChanged();
                showEmptyView();

                Toast.makeText(getApplicationContext(), getString(R.string.item_deleted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_deleted), Toast.LENGTH_SHORT).show();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the number for a new gesture: one past the last row's number, or 1 for an empty list.
     * Past 199 it scans for the first gap, which assumes rows are ascending by number. For rows 1,
     * 2, 4, 199: 200 resets to 1, rows 1 and 2 move it to 2 and then 3, and row 4 at index 2 does
     * not match, so 3 is returned.
     */
    public int getItemNo(){
        int itemCnt = 1;

        if(mGestureList.size() > 0){
            itemCnt = mGestureList.get(mGestureList.size()-1).itemNo +1;
        }

        if(itemCnt > 199){
            // With 199 or more rows there is no reset, so a list holding 1 to 199 keeps 200 and
            // the add action refuses it.
            if(mGestureList.size() < 199)
                itemCnt = 1;
            for(int idx=0; idx<mGestureList.size(); idx++){
                if(mGestureList.get(idx).itemNo == idx+1){
                    itemCnt = mGestureList.get(idx).itemNo + 1;
                }
            }
        }

        return itemCnt;
    }

    /**
     * Shows the free numbers from showItemMenu as a single-choice list, with the row's current
     * number checked. Picking one passes it to changeItemNo as IDENTIFIER:. nums is used only to
     * find the checked index, and strNums supplies the texts.
     */
    public void dialogItemNo(ArrayList<String> nums, String[] strNums) {
        ListView listView = new ListView(getApplicationContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.simple_list_item_single_choice, strNums);
        listView.setAdapter(adapter);
        listView.setItemChecked(nums.indexOf(Integer.toString(mGestureList.get(mClickedLineNo).itemNo)), true);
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
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ContentValues values = new ContentValues();
                values.put("IDENTIFIER:", strNums[i]);
                changeItemNo(mClickedLineNo, values);
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the recording dialog used by add, replace and train. originText and originEtc fill the
     * fields and are null for add. Insert stays disabled until onGestureLearned enables it, and
     * the dialog is not cancelable, so it closes only through Insert or Cancel.
     */
    public void dialogText(String originText, String originEtc) {
        // Both flags start false for each dialog, so a recording from an earlier dialog is not
        // counted.
        mDoInsert = false;
        mIsRecorded = false;
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_gesture, null);
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);

        editText = (EditText)view.findViewById(R.id.text);
        editText.setHint(getString(R.string.gesture_item_text));
        editText.setWidth(displaySize.x);
        editEtc = (EditText)view.findViewById(R.id.etc);
        editEtc.setHint(getString(R.string.gesture_item_description));

        btnInsert = (Button) view.findViewById(R.id.btnInsert);
        btnInsert.setTextColor(Color.GRAY);
        btnInsert.setEnabled(false);
        btnInsert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoInsert = true;
                mDialog.dismiss();

                if(mDoInsert){
                    String strLabel = editText.getText().toString().trim();
                    String strDescription = editEtc.getText().toString().trim();

                    // An empty label adds no row, even though the service has already learned the
                    // gesture.
                    if(strLabel.length() > 0){
                        ContentValues bundle = new ContentValues();
                        // Add uses getItemNo, which matches the number given to setIdentifier at
                        // Ready as long as the list has not changed since then. Replace reuses
                        // mDeletedItemNo. Train adds no row because its row was never removed.
                        switch (mActionType){
                            case 1:
                                bundle.put("LABEL:", strLabel);
                                bundle.put("IDENTIFIER:", Integer.toString(getItemNo()));
                                bundle.put("DESCRIPTION:", strDescription);
                                insertItem(getItemNo(), bundle);
                                break;
                            case 3:
                                bundle.put("LABEL:", strLabel);
                                bundle.put("IDENTIFIER:", Integer.toString(mDeletedItemNo));
                                bundle.put("DESCRIPTION:", strDescription);
                                insertItem(mDeletedItemNo, bundle);
                                break;
                        }
                    }
                } else{
                    if(mIsRecorded) {
                        try {
                            recognitionService.cancelGesture("Smart");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // Learn mode is stopped after every Insert press.
                    recognitionService.stopLearnMode();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        btnReady = (Button) view.findViewById(R.id.btnReady);
        btnReady.setTextColor(Color.BLACK);
        btnReady.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus moves off the text fields before they are disabled.
                btnReady.requestFocus();
                editText.setEnabled(false);
                editEtc.setEnabled(false);
                // Locks the screen to its current orientation while recording, so moving the
                // device during the gesture does not rotate the screen. onGestureLearned or Cancel
                // releases the lock.
                switch (getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        // Display.getRotation is not available before API 8, so only the plain
                        // orientation is locked there.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else {
                            int rotation = getWindowManager().getDefaultDisplay().getRotation();
                            // Rotation 90 or 180 on a portrait configuration is treated as
                            // upside-down portrait.
                            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            } else {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        }
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            int rotation = getWindowManager().getDefaultDisplay().getRotation();
                            // On a landscape configuration, rotation 0 or 90 is treated as normal
                            // landscape and any other rotation as reversed.
                            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            }
                        }
                        break;
                }
                // With originText set (replace or train), the edited row's number is kept in
                // mDeletedItemNo so the new recording reuses it. Replace removes the old entry
                // first. Train keeps it and adds samples under the same number.
                try {
                    if (originText != null) {
                        if(mClickedLineNo >= 0) {
                            mDeletedItemNo = mGestureList.get(mClickedLineNo).itemNo;
                            if (mActionType != 6) { // train일 경우 기존 데이터 삭제없이 추가
                                deleteItem(mClickedLineNo);
                                // Reset so a second Ready press in the same dialog does not delete
                                // another row. mDeletedItemNo keeps the number for setIdentifier.
                                mClickedLineNo = -1;
                            }
                        }
                        recognitionService.setIdentifier(Integer.toString(mDeletedItemNo));
                    } else {
                        // Add records under the number that the following Insert will use, so the
                        // service entry and the new row share it.
                        recognitionService.setIdentifier(Integer.toString(getItemNo()));
                    }
                    // The identifier and description are passed before startLearnMode, which
                    // receives the text field's contents.
                    recognitionService.setDescription(editEtc.getText().toString());
                    recognitionService.startLearnMode("Smart", editText.getText().toString());
                    // Both buttons stay disabled until onGestureLearned, so Ready cannot be
                    // pressed again mid-recording.
                    btnReady.setEnabled(false);btnReady.setTextColor(Color.GRAY);
                    btnInsert.setEnabled(false);btnInsert.setTextColor(Color.GRAY);
                    // If this dialog has already recorded a gesture, a repeated Ready also sends
                    // cancelGesture for it.
                    if(mIsRecorded)
                        recognitionService.cancelGesture("Smart");

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // Placing the cursor at the end lets the user append to the existing text.
        if (originText != null) {
            editText.setText(originText);
            editText.setSelection(originText.length());
        }
        if (originEtc != null) {
            editEtc.setText(originEtc);
            editEtc.setSelection(originEtc.length());
        }
        // Train adds samples to an existing row, so its label and description cannot be edited.
        if(mActionType == 6){
            editText.setEnabled(false);
            editEtc.setEnabled(false);
        }

        mDialog = new MaterialStyledDialog.Builder(this)
                .setTitle(getTitle())
                .setDescription(R.string.add_item_info)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(false)
                .setScrollable(true, 15)
                .setCustomView(view, 10, 20, 10, 0)
                .setNegativeText("Cancel")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Cancel drops a learned but unsaved gesture, ends learn mode and releases
                        // the orientation lock. For replace, the old row was already deleted when
                        // Ready was pressed.
                        if (mIsRecorded) {
                            try {
                                recognitionService.cancelGesture("Smart");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            recognitionService.stopLearnMode();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                })
                .show();
    }

    /**
     * Returns the backing list itself, so a caller that changes it must also refresh the adapter.
     */
    public ArrayList<TextRowModel> getList() {
        return mGestureList;
    }

    /**
     * The empty view is toggled by hand from the adapter's count, so each list change calls this
     * after notifyDataSetChanged.
     */
    private void showEmptyView() {
        ListView listView = mListView;
        if (listView.getAdapter().getCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Adapter over mGestureList. getItem and getItemId return the position, and each row's number
     * view carries its position as a tag so onClick can find the row.
     */
    class GestureViewAdapter extends BaseAdapter implements View.OnClickListener {

        private LayoutInflater mInflater;

        public GestureViewAdapter(Context context) {

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mGestureList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextRowWrapper wrapper;

            // Row views are reused through the tag holder, so every field, including the click
            // listener and the position tag, is set again on each call.
            if (convertView == null) {
                convertView = (LinearLayout) mInflater.inflate(R.layout.list_view_text_item_2_line, parent, false);
                wrapper = new TextRowWrapper(convertView);
                convertView.setTag(wrapper);
            } else {
                wrapper = (TextRowWrapper) convertView.getTag();
            }

            TextRowModel model = mGestureList.get(position);
            wrapper.getItemNo().setText(Integer.toString(model.itemNo));
            // The tag must be set here each time, because a recycled view may now show a different
            // position.
            wrapper.getItemNo().setTag(position);
            wrapper.getItemNo().setOnClickListener(this);
            wrapper.getItemNo().setTextColor(model.color);

            wrapper.getText().setText(model.text);
            wrapper.getText().setTextColor(model.color);

            wrapper.getEtc().setText(model.etc);
            wrapper.getEtc().setTextColor(Color.DKGRAY);

            return convertView;
        }

        // 클릭된 라인 번호 저장
        public void onClick(View view) {
            // The tag set in getView is the row's position at the time it was drawn. The list is
            // sorted again after changes, so this index is valid only until the next change.
            mClickedLineNo = Integer.parseInt(view.getTag().toString());
            showItemMenu();
        }
    }
}
