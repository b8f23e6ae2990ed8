/*
 * Builds the settings screen and routes each tap to a handler that opens the Bluetooth device
 * list, edits the gesture distance, toggles whether media files show in the gallery, restores
 * example projects, or scans a folder picked in ExplorerActivity. A SETTING extra on the launching
 * intent can open the accessibility settings, the gesture dialog or the device list straight away.
 * The gallery toggle saves a boolean preference, renames media files under the product folder with
 * or without a "_hidden" suffix, removes their media-store rows when hiding, and then rescans. The
 * example dialog fills mProjectsToInit, and unZipXAPKZipFiles then reads that list on a background
 * thread.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.data.ProjectInfo;
import com.prinotra.smart.util.CustomContentResolver;
import com.prinotra.smart.util.CustomMediaScanner;
import com.prinotra.smart.util.Utils;
import com.prinotra.ui.connection.DeviceListActivity;

import java.io.File;
import java.util.ArrayList;

public class SettingMaxActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Intent extra key read in onCreate; its value is compared against resource strings to choose
     * which setting to open on launch.
     */
    public static final String SETTING = "Setting";

    Activity mActivity;

    /**
     * Fallback used when no gesture-distance preference is stored; it sits in the middle of the
     * seek bar's 0–30 range.
     */
    static final int DEFAULT_GESTURE_DISTANCE = 15;

    /**
     * Created on the first gallery-visibility choice and then reused, so a later choice can stop a
     * scan that is still running before files are renamed again.
     */
    CustomMediaScanner mCustomMediaScanner;

    /**
     * Written by the example dialog's positive button and read by the unzip task; it is cleared on
     * each confirmation, so only the latest selection is unzipped.
     */
    ArrayList<String> mProjectsToInit;

    /**
     * Request code for the folder picker; onActivityResult acts only on results carrying this
     * code.
     */
    final int REQ_EXPLORER = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen rather than moving to a parent activity.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mActivity = this;

        findViewById(R.id.setting_bluetooth).setOnClickListener(this);
        findViewById(R.id.setting_init_example).setOnClickListener(this);
        findViewById(R.id.setting_gesture_distance).setOnClickListener(this);
        findViewById(R.id.setting_image_display_in_gallery).setOnClickListener(this);

        findViewById(R.id.setting_media_scan).setOnClickListener(this);

        TextView version = (TextView) findViewById(R.id.setting_version);
        version.setText(getVersionName());

        if(getIntent() != null){
            // The resource string is the receiver of equals, so a missing extra (null) simply
            // matches no branch and the screen opens normally.
            if(getString(R.string.setting_accessibility_service).equals(getIntent().getStringExtra(SETTING))){
                openAccessibilityService();
            }
            else if(getString(R.string.setting_gesture_distance).equals(getIntent().getStringExtra(SETTING))){
                showGestureDistanceSettingDialog();
            }
            else if(getString(R.string.setting_bluetooth).equals(getIntent().getStringExtra(SETTING))){
                openBTDeviceList();
            }
        }

        // Created here but read only inside the example dialog's callback, which runs after
        // onCreate has returned.
        mProjectsToInit = new ArrayList<>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick from the explorer is handled, and the returned path is passed to
        // CustomContentResolver.
        if(requestCode == REQ_EXPLORER && resultCode == Activity.RESULT_OK)
        {
            String path =  data.getStringExtra(com.prinotra.smart.ExplorerActivity.RET_STRING_PATH);

            CustomContentResolver cr = new CustomContentResolver();
            cr.start(SettingMaxActivity.this, path);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.setting_bluetooth:
                openBTDeviceList();
                break;

            case R.id.setting_gesture_distance:
                showGestureDistanceSettingDialog();
                break;

            case R.id.setting_image_display_in_gallery:
                imageDisplayInGallery();
                break;

            case R.id.setting_init_example:
                initExample();
                break;

            case R.id.setting_media_scan:
                Intent intent = new Intent(SettingMaxActivity.this, ExplorerActivity.class);
                startActivityForResult(intent, REQ_EXPLORER);
                break;
        }
    }

    private void imageDisplayInGallery(){
        // Maps the stored flag to a row index: false selects row 0 ("off") and true selects row 1
        // ("on"), matching the order of listItems.
        int nSelectedIndex = (PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getBoolean(getString(R.string.setting_image_display_in_gallery), false))?1:0;
        final String[] listItems = new String[]{
                getString(R.string.setting_image_display_in_gallery_off),
                getString(R.string.setting_image_display_in_gallery_on)
        };

        ListView lv = new ListView(getApplicationContext());
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setAdapter(new ArrayAdapter<>(this,
                R.layout.simple_list_item_single_choice, listItems));
        lv.setItemChecked(nSelectedIndex, true);
        lv.setDivider(new ColorDrawable(getResources().getColor(R.color.home_activity_divider)));
        lv.setDividerHeight(1);

        // Sizes the list to the total height of its rows so that it fits inside the dialog's
        // custom view.
        Utils.setListViewHeightBasedOnChildren(lv);

        final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(this)
                .setTitle(R.string.setting_image_display_in_gallery)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(true)
                .setScrollable(true, 15)
                .setCustomView(lv, 10, 20, 10, 0)
                .show();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog has no OK button, so choosing a row closes it and applies the choice
                // at once.
                dialog.dismiss();

                if(mCustomMediaScanner == null){
                    mCustomMediaScanner = new CustomMediaScanner(
                            mActivity, true, CustomMediaScanner.WAITING_LIMIT_TIME);
                }
                // Stops any scan already in progress before files are renamed under it.
                mCustomMediaScanner.stop();

                // With an ArrayAdapter the id equals the position, so row 0 gives false (hide) and
                // row 1 gives true (show).
                final boolean bVisible = (id!=0);

                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean(getString(R.string.setting_image_display_in_gallery), bVisible).commit();

                // Files are renamed before their media-store rows are deleted and before the final
                // rescan, so the scan sees the new names.
                doImageDisplayInGallery(new File(ApplicationROBOTIS.PRODUCT_DIR), bVisible);
                if(!bVisible){
                    // Matches every media row whose path contains the product folder but excludes
                    // the Recorded and Captured folders, so those entries stay indexed.
                    String where = "_data LIKE '%" + ApplicationROBOTIS.PRODUCT_DIR +"/%' AND _data NOT LIKE '%/Recorded/%' AND _data NOT LIKE '%/Captured/%'";

                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);
                    getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, null);
                    getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, null);

                }
                // The rescan runs for both choices and re-indexes whatever the renames left
                // visible.
                mCustomMediaScanner.scan(new File(ApplicationROBOTIS.PRODUCT_DIR));
            }
        });
    }

    private void initExample(){
        final boolean bIsAllowed = true;
        // Each ProjectInfo holds a level name and parallel lists of titles and folder names.
        final ArrayList<ProjectInfo> examples = HomeActivity.getProjectInfos(getApplicationContext(), bIsAllowed);
        int nCount = 0;
        // Totals the titles across all levels to size the two flat arrays.
        for(int i=0; i<examples.size(); i++){
            nCount += examples.get(i).titleNameList.size();
        }
        String[] content = new String[nCount];
        final String[] projectsToInit = new String[nCount];
        // Running index across all levels. For example, levels with 3 and 2 titles fill slots 0–4,
        // and content[k] and projectsToInit[k] always describe the same example.
        int j1 = 0;
        for(int i1=0; i1<examples.size(); i1++){
            for(int j2=0; j2<examples.get(i1).titleNameList.size(); j2++){
                content[j1] = "[" + examples.get(i1).levelName + "] " + examples.get(i1).titleNameList.get(j2);
                // Relies on folderNameList having an entry for every index of titleNameList.
                projectsToInit[j1] = examples.get(i1).folderNameList.get(j2);

                j1++;
            }
        }

        final ListView lv = new ListView(getApplicationContext());
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setAdapter(new ArrayAdapter<>(this,
                R.layout.simple_list_item_multiple_choice, content));
        lv.setDivider(new ColorDrawable(getResources().getColor(R.color.home_activity_divider)));
        lv.setDividerHeight(1);

        Utils.setListViewHeightBasedOnChildren(lv);

        MaterialStyledDialog.Builder b = new MaterialStyledDialog.Builder(this);
        b.setTitle(R.string.setting_init_example).setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(bIsAllowed)
                .setScrollable(bIsAllowed, 15)
                .setNegativeText("Cancel")
                .setPositiveText(R.string.label_init)
                .setCustomView(lv, 10, 20, 10, 0)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Unchecked positions report false, so only checked rows add their folder
                        // names, in list order.
                        SparseBooleanArray state = lv.getCheckedItemPositions();
                        mProjectsToInit.clear();
                        for(int k=0; k<lv.getCount(); k++){
                            if(state.get(k)){
                                mProjectsToInit.add(projectsToInit[k]);
                            }
                        }
                        // If nothing is checked the dialog just closes and no unzip task starts.
                        if(mProjectsToInit.size() <= 0){
                            return;
                        }

                        unZipXAPKZipFiles();
                    }
                })
                .show();
    }

    private String getVersionName() {
        // Returns an empty string if the lookup of the package info throws.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packageInfo != null)
            return packageInfo.versionName;
        else
            return "";
    }

    private void showGestureDistanceSettingDialog(){
        TextView description = new TextView(getApplicationContext());
        description.setText(R.string.setting_gesture_distance_description);
        description.setTextColor(Color.BLACK);
        description.setPadding(30, 30, 30, 30);

        final SeekBar bar = new SeekBar(getApplicationContext());
        bar.setMax(30);
        bar.setPadding(0, 10, 0, 10);
        // The stored value is read with the 0–30 default, and the bar is set before its listener
        // is attached.
        int nDist = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getInt(getString(R.string.setting_gesture_distance), DEFAULT_GESTURE_DISTANCE);
        bar.setProgress(nDist);
        final TextView currentValue = new TextView(getApplicationContext());
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the bar live, but the value is saved only when OK is pressed.
                currentValue.setText(String.format(getString(R.string.label_current_value), ""+progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The listener was attached after setProgress, so the initial label has to be written
        // here.
        currentValue.setText(String.format(getString(R.string.label_current_value), ""+bar.getProgress()));
        currentValue.setTextColor(Color.BLACK);

        LinearLayout ll = new LinearLayout(getApplicationContext());
        ll.setPadding(10, 10, 10, 10);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(description);
        ll.addView(bar);
        ll.addView(currentValue);

        MaterialStyledDialog.Builder b = new MaterialStyledDialog.Builder(this);
        b.setTitle(R.string.setting_gesture_distance).setStyle(Style.HEADER_WITH_TITLE)
                .setCustomView(ll)
                .setCancelable(true)
                .setScrollable(true, 15)
                .setNegativeText("Cancel")
                .setPositiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Saves the bar's value; Cancel or dismissing the dialog leaves the
                        // preference as it was.
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                .putInt(getString(R.string.setting_gesture_distance), bar.getProgress()).commit();
                    }
                })
                .show();
    }

    private void openAccessibilityService(){
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    private void openBTDeviceList(){
        startActivity(new Intent(getApplicationContext(), DeviceListActivity.class));
    }

    /**
     * Shows a progress dialog on the UI thread, unzips each selected example in the background,
     * then dismisses the dialog and shows a toast for success or failure.
     */
    void unZipXAPKZipFiles(){
        AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {
            ProgressDialog mDlg;

            @Override
            protected void onPreExecute() {
                mDlg = new ProgressDialog(
                        SettingMaxActivity.this, R.style.MyProgressDialogStyle);
                mDlg.setMessage(getString(R.string.project_example_loading_start));
                mDlg.show();

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // Each selected folder name maps to an archive SYSTEM_DIR + "/" + name + ".zip".
                for(int k=0; k<mProjectsToInit.size(); k++){
                    if(!HomeActivity.unZip(getApplicationContext(),
                            ApplicationROBOTIS.SYSTEM_DIR+"/"+mProjectsToInit.get(k)+".zip")){
                        // Stops at the first failed archive; the remaining selections are not
                        // unzipped.
                        return false;
                    }
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Dismissal is wrapped so that an exception from it does not prevent the result
                // toast.
                try {
                    mDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any failed archive is reported with the communication-error message.
                if(result)
                    Toast.makeText(getApplicationContext(), getString(R.string.project_example_loading_done), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.error_communication), Toast.LENGTH_SHORT).show();

                super.onPostExecute(result);
            }
        };
        task.execute(new Object());
    }

    /**
     * Walks the tree depth first, so a folder's contents are renamed before the folder itself.
     * Only entries whose parent folder name ends in Bg, Fg, Audio or Video are renamed, which
     * hides media files from the gallery by suffixing them or restores them.
     */
    public void doImageDisplayInGallery(File dir, boolean bIsVisible){
        if(dir.isDirectory()){
            for(File child : dir.listFiles()){
                doImageDisplayInGallery(child, bIsVisible);
            }
        }

        if(dir.getParent().endsWith("Bg") || dir.getParent().endsWith("Fg") || dir.getParent().endsWith("Audio") || dir.getParent().endsWith("Video")){
            if(bIsVisible){
                if(dir.getName().endsWith("_hidden")){
                    // strip the "_hidden" suffix
                    String path = dir.getAbsolutePath();
                    // "_hidden" is 7 characters long, so a name such as a.png_hidden becomes
                    // a.png.
                    path = path.substring(0, path.length()-7);
                    dir.renameTo(new File(path));
                }
            }
            else{
                // The check avoids adding the suffix a second time to files that are already
                // hidden.
                if(!dir.getName().endsWith("_hidden")){
                    dir.renameTo(new File(dir.getAbsolutePath() + "_hidden"));
                }
            }
        }
    }
}
