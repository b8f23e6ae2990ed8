/*
 * Builds the app's settings screen from R.xml.setting and turns each tapped entry into a dialog,
 * another screen, or a background job. onCreate looks up every entry by its key string and
 * registers this activity as the click listener, and onPreferenceClick dispatches on that same
 * key. Most choices are written straight to the default SharedPreferences. Restoring examples
 * collects folder names into mProjectsToInit and then unzips them off the UI thread, while the
 * gallery option renames media files and rescans them. The caller receives RESULT_OK after an
 * update-info reset (with an "update" extra) or after a matching developer code, and two ftp4j
 * helpers connect to a server and download a file.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class SettingActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * Intent extra key read in onCreate. When its value equals one of three preference key
     * strings, the matching action runs at launch exactly as if that entry had been tapped.
     */
    public static final String SETTING = "Setting";

    /**
     * Every PreferenceScreen field is looked up in onCreate by a key from string resources. The
     * same key strings identify the tapped entry in onPreferenceClick, so a key renamed in the
     * resources must also match the XML.
     */
    PreferenceScreen mAccessibilityPreference;
    PreferenceScreen mBluetoothPreference;
    PreferenceScreen mInitExamplePreference;
    PreferenceScreen mGestureDistancePreference;

    PreferenceScreen mImageDisplayPreference;
    PreferenceScreen mMediaScanPreference;
    PreferenceScreen mAppVersionPreference;
    PreferenceScreen mUpdateCheckPreference;
    PreferenceScreen mInitVersionInfoPreference;
    /**
     * Folder names of the example projects ticked in the restore dialog. It is cleared and
     * refilled on each positive click and read by the background loop in unZipXAPKZipFiles, which
     * checks its size on every pass, so it should not change while that task runs.
     */
    ArrayList<String> mProjectsToInit;

    /**
     * Request code for ExplorerActivity; onActivityResult ignores results carrying any other code.
     */
    final int REQ_EXPLORER = 0;
    /**
     * Counts taps on the version entry. Taps one to six raise it from 0 to 6; the seventh tap sees
     * 6 > 5, opens the developer dialog and resets it to 0.
     */
    int mAppVersionClickCount = 0;

    /**
     * Created on the first gallery-visibility choice and then reused, so a later choice can stop
     * the scan an earlier one started.
     */
    CustomMediaScanner mCustomMediaScanner;

    /**
     * Default gesture distance used for the seekbar and the stored preference; the same value is
     * also passed to every dialog's setScrollable.
     */
    static final int DEFAULT_GESTURE_DISTANCE = 15;

    /**
     * Held so anonymous listeners can pass the activity where `this` would be the listener itself.
     */
    Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        mAppVersionClickCount = 0;

        // Must run before any findPreference call, which otherwise finds nothing.
        addPreferencesFromResource(R.xml.setting);

        // Each key must exist in the XML as a PreferenceScreen; a missing key yields null and the
        // next call throws, and a different type fails the cast.
        mAccessibilityPreference = (PreferenceScreen) findPreference(getString(R.string.setting_accessibility_service));
        mAccessibilityPreference.setOnPreferenceClickListener(this);

        mInitExamplePreference = (PreferenceScreen) findPreference(getString(R.string.setting_init_example));
        // The summary resource is a format string; the product name fills its placeholder. The
        // version-info entry below does the same.
        mInitExamplePreference.setSummary(String.format(getString(R.string.setting_init_example_summary), ApplicationROBOTIS.PRODUCT_NAME));
        mInitExamplePreference.setOnPreferenceClickListener(this);

        mGestureDistancePreference = (PreferenceScreen) findPreference(getString(R.string.setting_gesture_distance));
        mGestureDistancePreference.setOnPreferenceClickListener(this);

        mBluetoothPreference = (PreferenceScreen) findPreference(getString(R.string.setting_bluetooth));
        mBluetoothPreference.setOnPreferenceClickListener(this);

        mImageDisplayPreference = (PreferenceScreen) findPreference(getString(R.string.setting_image_display_in_gallery));
        mImageDisplayPreference.setOnPreferenceClickListener(this);

        mMediaScanPreference = (PreferenceScreen) findPreference(getString(R.string.setting_media_scan));
        mMediaScanPreference.setOnPreferenceClickListener(this);

        mUpdateCheckPreference = (PreferenceScreen) findPreference(getString(R.string.setting_update_check));
        mUpdateCheckPreference.setOnPreferenceClickListener(this);

        mInitVersionInfoPreference = (PreferenceScreen) findPreference(getString(R.string.setting_init_version_info));
        mInitVersionInfoPreference.setSummary(String.format(getString(R.string.setting_init_version_info_summary), ApplicationROBOTIS.PRODUCT_NAME));
        mInitVersionInfoPreference.setOnPreferenceClickListener(this);

        mAppVersionPreference = (PreferenceScreen) findPreference(getString(R.string.setting_version));
        mAppVersionPreference.setOnPreferenceClickListener(this);


        // getStringExtra returns null when the extra is absent, and equals on a resource string
        // then gives false, so a plain launch just shows the list.
        if (getIntent() != null) {
            if (getString(R.string.setting_accessibility_service).equals(getIntent().getStringExtra(SETTING))) {
                openAccessibilityService();
            } else if (getString(R.string.setting_gesture_distance).equals(getIntent().getStringExtra(SETTING))) {
                showGestureDistanceSettingDialog();
            } else if (getString(R.string.setting_bluetooth).equals(getIntent().getStringExtra(SETTING))) {
                openBTDeviceList();
            }
        }

        // Allocated after the launch shortcuts; none of those three actions reads it.
        mProjectsToInit = new ArrayList<String>();

        // Full-Screen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The up arrow shown here is handled in onOptionsItemSelected, which closes the screen
        // without setting a result.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Read on every resume so the summary follows the installed version; if the lookup
            // fails, the error is only printed and the summary stays as it was.
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            mAppVersionPreference.setSummary(v);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled explorer returns a result code other than RESULT_OK, so the path extra is
        // only read once the result is known to be OK. CustomContentResolver then processes that
        // chosen path.
        if (requestCode == REQ_EXPLORER) {
            if (resultCode == Activity.RESULT_OK) {

                String filePath = data.getStringExtra(ExplorerActivity.RET_STRING_PATH);
                CustomContentResolver customContentResolver = new CustomContentResolver();
                customContentResolver.start(this, filePath);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each branch compares the tapped key with a resource string; keys that match none of them
        // fall through to return false.
        if (preference.getKey().equals(getString(R.string.setting_accessibility_service))) {
            openAccessibilityService();
        } else if (preference.getKey().equals(getString(R.string.setting_gesture_distance))) {
            showGestureDistanceSettingDialog();
        } else if (preference.getKey().equals(getString(R.string.setting_bluetooth))) {
            openBTDeviceList();
        } else if (preference.getKey().equals(getString(R.string.setting_init_example))) {
            // Flattens the levels into one list: each ProjectInfo carries a level name and
            // parallel title and folder lists. Example: levels with 3 and 2 titles give 5 rows, so
            // both arrays are sized 5 before they are filled.
            ArrayList<ProjectInfo> mProjectInfos = HomeActivity.getProjectInfos(getApplicationContext());

            int totalProjectSize = 0;

            for (int i = 0; i < mProjectInfos.size(); i++) {
                totalProjectSize += mProjectInfos.get(i).titleNameList.size();
            }

            final String[] projectNames = new String[totalProjectSize];
            final String[] folderNames = new String[totalProjectSize];

            int index = 0;

            for (int i = 0; i < mProjectInfos.size(); i++) {
                for (int j = 0; j < mProjectInfos.get(i).titleNameList.size(); j++) {
                    // Rows read "[level] title". folderNames is filled at the same index, so a
                    // checked row position maps directly to its folder; each folderNameList needs
                    // at least as many entries as its titleNameList.
                    projectNames[index] = "[" + mProjectInfos.get(i).levelName + "] " + mProjectInfos.get(i).titleNameList.get(j);
                    folderNames[index] = mProjectInfos.get(i).folderNameList.get(j);
                    index += 1;
                }
            }

            final ListView listView = new ListView(this.getApplicationContext());
            // Multiple-choice mode lets any number of projects be ticked before pressing the
            // positive button.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setAdapter(new ArrayAdapter<String>(SettingActivity.this, R.layout.simple_list_item_multiple_choice, projectNames));
            listView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.home_activity_divider)));
            listView.setDividerHeight(1);
            Utils.setListViewHeightBasedOnChildren(listView);

            MaterialStyledDialog materialDialog = new MaterialStyledDialog.Builder(this)
                    .setTitle(R.string.setting_init_example)
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setCancelable(true)
                    .setScrollable(true, DEFAULT_GESTURE_DISTANCE)
                    .setNegativeText("Cancel")
                    .setPositiveText(R.string.label_init)
                    .setCustomView(listView, 10, 20, 10, 0)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // SparseBooleanArray.get returns false for positions never toggled, so
                            // scanning every position from 0 to count-1 keeps only the rows
                            // currently ticked.
                            SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                                int count = listView.getCount();
                                // The choices of an earlier restore are dropped first.
                                mProjectsToInit.clear();

                                for(int i = 0; i < count; i++){
                                if(checkedItems.get(i)){
                                    mProjectsToInit.add(folderNames[i]);
                                }
                            }

                            // With nothing ticked, the dialog just closes and no background task
                            // starts.
                            if (mProjectsToInit.size() <= 0) return;

                            // unzip example project zip files
                            unZipXAPKZipFiles();
                        }
                    }).show();

        } else if (preference.getKey().equals(getString(R.string.setting_image_display_in_gallery))) {
            // Stored flag, defaulting to false (hidden). false preselects row 0 (off) and true
            // preselects row 1 (on).
            boolean isImageDisplay = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean(getString(R.string.setting_image_display_in_gallery), false);
            int initSelected = 0;

            if (isImageDisplay) {
                initSelected = 1;
            }

            String[] imageDisplayStrings = {getString(R.string.setting_image_display_in_gallery_off), getString(R.string.setting_image_display_in_gallery_on)};
            final ListView listView = new ListView(this.getApplicationContext());
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(new ArrayAdapter<String>(SettingActivity.this, R.layout.simple_list_item_single_choice, imageDisplayStrings));
            listView.setItemChecked(initSelected, true);
            listView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.home_activity_divider)));
            listView.setDividerHeight(1);
            Utils.setListViewHeightBasedOnChildren(listView);

            final MaterialStyledDialog materialDialog = new MaterialStyledDialog.Builder(this)
                    .setTitle(R.string.setting_image_display_in_gallery)
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setCancelable(true)
                    .setScrollable(true, DEFAULT_GESTURE_DISTANCE)
                    .setCustomView(listView, 10, 20, 10, 0)
                    .show();

            // There is no OK button; tapping a row dismisses the dialog and applies the choice at
            // once.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    materialDialog.dismiss();

                    if (mCustomMediaScanner == null) {
                        mCustomMediaScanner = new CustomMediaScanner(mActivity, true, CustomMediaScanner.WAITING_LIMIT_TIME);
                    }

                    // Any scan still running from an earlier choice is stopped before files are
                    // renamed under it.
                    mCustomMediaScanner.stop();


                    // ArrayAdapter reports an item's position as its id, so row 0 (off) gives
                    // false and row 1 (on) gives true.
                    boolean imageDisplayValue = id != 0;
                    // commit writes synchronously, so the stored flag is set before the renaming
                    // and the rescan below.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(getString(R.string.setting_image_display_in_gallery), imageDisplayValue).commit();

                    // Renaming happens before the media-store cleanup and the scan, so both see
                    // the new file names.
                    doImageDisplayInGallery(new File(ApplicationROBOTIS.SMART_DIR), imageDisplayValue);

                    // When hiding, media-store rows whose path lies under SMART_DIR are removed
                    // from the image, audio and video tables, except those in Recorded or Captured
                    // folders. One where clause is shared by all three deletes.
                    if (!imageDisplayValue) {
                        String whereClause = MediaStore.Video.Media.DATA + " LIKE '%" + ApplicationROBOTIS.SMART_DIR + "/%' " +
                                "AND " + MediaStore.Video.Media.DATA + " NOT LIKE '%/Recorded/%' " +
                                "AND " + MediaStore.Video.Media.DATA + " NOT LIKE '%/Captured/%'";
                        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, whereClause, null);
                        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, whereClause, null);
                        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, whereClause, null);
                    }

                    // Rescans the whole directory so the media store reflects the renamed files.
                    mCustomMediaScanner.scan(new File(ApplicationROBOTIS.SMART_DIR));
                }
            });
        } else if (preference.getKey().equals(getString(R.string.setting_media_scan))) {
            startActivityForResult(new Intent(this, ExplorerActivity.class), REQ_EXPLORER);
        } else if (preference.getKey().equals(getString(R.string.setting_update_check))) {
            // The stored int is the row index: 0 selects the Wi-Fi row, 1 the mobile-data row, and
            // 0 is the default when nothing is saved.
            int initSelected = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getInt(getString(R.string.setting_update_check), 0);

            String[] updateCheckStrings = {getString(R.string.setting_update_check_wifi), getString(R.string.setting_update_check_mobile_data)};
            ListView listView = new ListView(this.getApplicationContext());
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(new ArrayAdapter<String>(SettingActivity.this, R.layout.simple_list_item_single_choice, updateCheckStrings));
            listView.setItemChecked(initSelected, true);
            listView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.home_activity_divider)));
            listView.setDividerHeight(1);
            Utils.setListViewHeightBasedOnChildren(listView);

            final MaterialStyledDialog materialDialog = new MaterialStyledDialog.Builder(this)
                    .setTitle(R.string.setting_update_check)
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setCancelable(true)
                    .setScrollable(true, DEFAULT_GESTURE_DISTANCE)
                    .setCustomView(listView, 10, 20, 10, 0)
                    .show();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    materialDialog.dismiss();
                    // The row id equals its position, so 0 or 1 is stored and later preselects the
                    // same row.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(getString(R.string.setting_update_check), (int) id).commit();
                }
            });

        } else if (preference.getKey().equals(getString(R.string.setting_init_version_info))) {
            // setCancelable(false) means only the buttons close this dialog; Cancel changes
            // nothing.
            MaterialStyledDialog.Builder materialStyledDialog = new MaterialStyledDialog.Builder(this)
                    .setTitle("RESET UPDATE INFO")
                    .setDescription(String.format(getString(R.string.setting_init_version_info_summary), ApplicationROBOTIS.PRODUCT_NAME))
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setCancelable(false)
                    .setNegativeText("Cancel")
                    .setPositiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            String language;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                language = getApplicationContext().getResources().getConfiguration().getLocales().get(0).getLanguage();
                            } else {
                                language = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
                            }

                            // Deletes the stored version file and sets PREF_UPDATE_DATE_NOTICE to
                            // "0", then returns RESULT_OK with update=true and closes, so the
                            // caller can react to the reset.
                            File file = new File(ApplicationROBOTIS.SYSTEM_DIR + "/version.txt");
                            file.delete();

                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("PREF_UPDATE_DATE_NOTICE", "0").commit();

                            Intent intent = new Intent();
                            intent.putExtra("update", true);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });

            materialStyledDialog.show();
        } else if (preference.getKey().equals(getString(R.string.setting_version))) {
            // for developer test, check update
            if (mAppVersionClickCount > 5) {
                // init first
                mAppVersionClickCount = 0;

                // get developer code
                final EditText editText = new EditText(this.getApplicationContext());

                // Opens on the seventh tap. Its text field is read only when OK is pressed.
                MaterialStyledDialog.Builder materialStyledDialog = new MaterialStyledDialog.Builder(this)
                        .setTitle("DEVELOPER MODE")
                        .setDescription(R.string.setting_developer_mode)
                        .setStyle(Style.HEADER_WITH_TITLE)
                        .setCustomView(editText)
                        .setCancelable(false)
                        .setNegativeText("Cancel")
                        .setPositiveText("OK")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The comparison ignores case. On a match, the static
                                // HomeActivity.DEVELOPER_TEST flag is set and stays set while the
                                // process lives, and RESULT_OK is returned with no data; any other
                                // input only shows a "?" toast.
                                String code = editText.getText().toString();

                                if (HomeActivity.UPDATE_TEST.equalsIgnoreCase(code)) {
                                    HomeActivity.DEVELOPER_TEST = true;
                                    Toast.makeText(getApplicationContext(), "[" + code + "] activated.", Toast.LENGTH_SHORT).show();
                                    setResult(Activity.RESULT_OK);
                                } else {
                                    Toast.makeText(getApplicationContext(), "?", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                materialStyledDialog.show();
            } else {
                // Taps before the threshold only raise the count; nothing is shown.
                mAppVersionClickCount += 1;
            }
        }

        // Every branch reaches this line, so the method returns false for every key.
        return false;
    }

    private void showGestureDistanceSettingDialog() {
        // Added to the layout without text, above the seekbar.
        TextView textView = new TextView(this.getApplicationContext());


        final SeekBar seekbar = new SeekBar(getApplicationContext());
        // The range is 0 to 30. The default of 15 sits in the middle, and a stored value is shown
        // as is.
        seekbar.setMax(30);
        seekbar.setPadding(0, 10, 0, 10);
        seekbar.setProgress(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(getString(R.string.setting_gesture_distance), DEFAULT_GESTURE_DISTANCE));

        final TextView currentValue = new TextView(getApplicationContext());
        // The label follows the bar while it is dragged. The value is saved only when OK is
        // pressed, so Cancel or dismissing keeps the stored distance.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentValue.setText(String.format(getString(R.string.label_current_value), "" + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // setProgress ran before the listener was attached, so the first label is set by hand
        // here.
        currentValue.setText(String.format(getString(R.string.label_current_value), "" + seekbar.getProgress()));

        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setPadding(10, 10, 10, 10);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(textView);
        linearLayout.addView(seekbar);
        linearLayout.addView(currentValue);

        MaterialStyledDialog materialDialog = new MaterialStyledDialog.Builder(this)
                .setTitle(R.string.setting_gesture_distance)
                .setDescription(R.string.setting_gesture_distance_description)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCustomView(linearLayout)
                .setCancelable(true)
                .setScrollable(true, DEFAULT_GESTURE_DISTANCE)
                .setNegativeText("Cancel")
                .setPositiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(getString(R.string.setting_gesture_distance), seekbar.getProgress()).commit();
                    }
                })
                .show();
    }

    private void openAccessibilityService() {
        // Opens the system accessibility settings screen; nothing is returned to this activity.
        startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    private void openBTDeviceList() {
        Intent intent = new Intent(this.getApplicationContext(), DeviceListActivity.class);
        startActivity(intent);
    }

    /**
     * Unzips the selected example project zip files.
     */
    void unZipXAPKZipFiles() {
        // onPreExecute shows a progress dialog on the UI thread, doInBackground unzips each
        // selected archive off it, and onPostExecute dismisses the dialog and reports the outcome.
        new AsyncTask<Object, Object, Boolean>() {
            ProgressDialog mDlg;


            @Override
            protected void onPreExecute() {
                mDlg = new ProgressDialog(SettingActivity.this);
                mDlg.setMessage(getString(R.string.project_example_loading_start));
                mDlg.show();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // Stays true only while every unzip succeeds. Later archives are still unzipped
                // after a failure; for example, results true, false, true end as false.
                boolean result = true;

                for(int i = 0; i < mProjectsToInit.size(); i++) {
                    // Each archive is expected at SYSTEM_DIR/<folder name>.zip, using the names
                    // collected in the restore dialog.
                    String xapkPath = ApplicationROBOTIS.SYSTEM_DIR + "/" + mProjectsToInit.get(i) + ".zip";
                    boolean unzipResult =  HomeActivity.unZip(getApplicationContext(), xapkPath);

                    if (result) {
                        result = unzipResult;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Any exception from dismiss is only printed, so the result toast below still
                // appears.
                try {
                    mDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (aBoolean) {
                    Toast.makeText(getApplicationContext(), getString(R.string.project_example_loading_done), Toast.LENGTH_SHORT).show();
                } else {
                    // The error_communication string is also used here to report a failed unzip.
                    Toast.makeText(getApplicationContext(), getString(R.string.error_communication), Toast.LENGTH_SHORT).show();
                }

                super.onPostExecute(aBoolean);
            }
        }.execute(new Object());
    }


    /**
     * This function is used for download projects from FTP server.
     *
     * @param host : FTP server IP
     * @param username : FTP server id
     * @param password : FTP server password
     */
    public FTPClient connectingWithFTP(String host, String username, String password) {
        // Returns a connected, logged-in client, or null when any step throws; callers must check
        // for null before using it.
        try {
            // create new instance of FTPClient
            FTPClient mFTPClient = new FTPClient();
            // ftp4j sends a NOOP after this many milliseconds of idleness (10 s here) to keep the
            // control connection open.
            mFTPClient.setAutoNoopTimeout(10000);

            // connect to ftp server using server ip-address and port
            mFTPClient.connect(host);

            // login to FTP server using username and password
            mFTPClient.login(username, password);
            // Reached only if both connect and login succeed; connect with only a host uses the
            // default FTP port.
            return mFTPClient;
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FTPException e) {
            e.printStackTrace();
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * This function is used for download file from FTP server.
     *
     * @param mFTPClient : ftp client object of FTP server (already connected)
     * @param currentFile : file path in ftp server
     * @param destinationFile : destination path to download
     */
    void downloadFile(FTPClient mFTPClient, String currentFile, String destinationFile) {
        // download blocks until the transfer ends. The listener callbacks are empty, and the
        // caught exceptions are printed, not rethrown, so the method returns normally in those
        // cases.
        try {
            File file = new File(destinationFile);

            mFTPClient.download(currentFile, file, new FTPDataTransferListener() {
                @Override
                public void started() {

                }

                @Override
                public void transferred(int i) {

                }

                @Override
                public void completed() {

                }

                @Override
                public void aborted() {

                }

                @Override
                public void failed() {

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
        } catch (FTPException e) {
            e.printStackTrace();
        } catch (FTPDataTransferException e) {
            e.printStackTrace();
        } catch (FTPAbortedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks depth-first, so a directory's children are handled before the directory itself. A file
     * or directory is renamed only when its parent folder name ends with Bg, Fg, Audio or Video.
     */
    public void doImageDisplayInGallery(File file, boolean imageDisplayInGallery) {
        // if file is Directory, retry recursively
        if(file.isDirectory()) {
            File[] children = file.listFiles();

            for (File f : children) {
                doImageDisplayInGallery(f, imageDisplayInGallery);
            }
        }

        // change media file name (add/remove hidden tag)
        if (file.getParent().endsWith("Bg") || file.getParent().endsWith("Fg") || file.getParent().endsWith("Audio") || file.getParent().endsWith("Video")) {

            if (imageDisplayInGallery) {
                if (file.getName().endsWith("_hidden")) {
                    String originFilePath = file.getAbsolutePath();
                    // Strips the suffix, for example "a.png_hidden" becomes "a.png"; names without
                    // the suffix are left alone.
                    String changeFilePath = originFilePath.substring(0, originFilePath.length() - "_hidden".length());
                    file.renameTo(new File(changeFilePath));
                }
            } else {
                if (!file.getName().endsWith("_hidden")) {
                    // Appends the suffix, for example "a.png" becomes "a.png_hidden"; names that
                    // already end with it are skipped, so repeated runs never add it twice.
                    file.renameTo(new File(file.getAbsolutePath() + "_hidden"));
                }
            }
        }
    }
}
