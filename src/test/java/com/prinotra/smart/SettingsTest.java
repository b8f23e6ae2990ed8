/*
 * Robolectric tests that drive the settings screen the way a user would. Before each test, a new
 * SettingActivity is built from the intent Home starts. Each test taps preferences by their key
 * string, answers the dialogs through the Ui helpers, and checks the stored preferences, the files
 * on disk, the started intents or the activity result. Files live under HomeTest.SYSTEM_DIR and
 * ApplicationROBOTIS.SMART_DIR, so each test writes the files it needs itself. Background work is
 * awaited by polling with short sleeps while idling the main looper. The last test starts a fake
 * FTP server on the loopback address to exercise the activity's FTP helpers.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.ui.connection.DeviceListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full settings (from Home's menu), the in-project settings, the folder picker and FTP. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The screen under test. It is rebuilt before every test, so no dialog or result carries over
     * between tests.
     */
    SettingActivity settings;

    @Before
    public void open() throws Exception {
        new HomeTest().examples();
        HomeActivity home = HomeTest.home();
        // Home's menu item 1 starts settings for a result. Its intent is replayed into a real
        // SettingActivity, so the screen gets the same extras that Home sends.
        shadowOf(home).clickMenuItem(1);
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * Calls the preference's click listener directly instead of clicking a list row, then idles
     * the looper so the dialog or activity it posts is shown. The key is a string resource whose
     * text is the preference key; a missing preference or listener throws NullPointerException.
     */
    void tap(int key) {
        Preference preference = settings.findPreference(settings.getString(key));
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Ui.idle();
    }

    /**
     * Writes SYSTEM_DIR/<folder>.zip holding one empty entry. For example, zip("line") gives
     * line.zip containing line/Db/Smart.db-en, which is exactly the file the restore test looks
     * for after unpacking.
     */
    static void zip(String folder) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(HomeTest.SYSTEM_DIR + "/" + folder + ".zip"));
        out.putNextEntry(new ZipEntry(folder + "/Db/Smart.db-en"));
        out.close();
    }

    @Test
    public void accessibilityAndBluetoothOpenTheirScreens() {
        // Accessibility is checked by the started intent's action, Bluetooth by the component
        // class, because the first is a system screen and the second is the app's own list.
        tap(R.string.setting_accessibility_service);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        tap(R.string.setting_bluetooth);
        assertEquals(DeviceListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoreUnzipsOnlyTheChosenExamples() throws Exception {
        // Two archives are present, so the later assertFalse can show that only the picked example
        // is unpacked.
        zip("line");
        zip("dance");
        tap(R.string.setting_init_example);
        Ui.pick("[Basic] Line tracer");
        Ui.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The completion toast is awaited so the unpack has finished before the file is checked.
        MailTest.awaitToast(settings.getString(R.string.project_example_loading_done));
        assertTrue(new File(HomeTest.SYSTEM_DIR + "/line/Db/Smart.db-en").exists());

        // Removing the first result means a second restore that unpacked "line" again would fail
        // the final assertFalse.
        new File(HomeTest.SYSTEM_DIR + "/line/Db/Smart.db-en").delete();
        tap(R.string.setting_init_example);
        Ui.pick("[Advanced] Dancing robot");
        Ui.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // No toast is awaited this time. The loop polls up to 100 times, 20 ms apart (about two
        // seconds), idling the looper each round.
        for (int i = 0; i < 100 && !new File(HomeTest.SYSTEM_DIR + "/dance/Db/Smart.db-en").exists(); i++) {
            Thread.sleep(20);
            Ui.idle();
        }
        assertTrue(new File(HomeTest.SYSTEM_DIR + "/dance/Db/Smart.db-en").exists());
        assertFalse(new File(HomeTest.SYSTEM_DIR + "/line/Db/Smart.db-en").exists());
    }

    @Test
    public void gestureDistanceIsSavedOnlyOnOk() {
        // The dialog is first cancelled after moving the SeekBar. The -1 default proves nothing
        // was stored; the same move confirmed with OK then stores 22.
        tap(R.string.setting_gesture_distance);
        Ui.find(Ui.dialog().getCustomView(), SeekBar.class).setProgress(22);
        Ui.dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(settings).getInt(settings.getString(R.string.setting_gesture_distance), -1));
        tap(R.string.setting_gesture_distance);
        Ui.find(Ui.dialog().getCustomView(), SeekBar.class).setProgress(22);
        Ui.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(22, PreferenceManager.getDefaultSharedPreferences(settings).getInt(settings.getString(R.string.setting_gesture_distance), -1));
    }

    @Test
    public void galleryVisibilityRenamesTheMediaFiles() throws Exception {
        // The media store provider is installed first because switching visibility starts a
        // rescan.
        MediaStoreProvider.install();
        // A file hidden from the gallery carries the "_hidden" suffix. "On" is expected to rename
        // it to sky.png and "off" to bring the suffix back.
        File hidden = new File(ApplicationROBOTIS.SMART_DIR + "/SMART/Custom/walker/Image/Bg/sky.png_hidden");
        hidden.getParentFile().mkdirs();
        new FileOutputStream(hidden).close();
        tap(R.string.setting_image_display_in_gallery);
        Ui.pick(settings.getString(R.string.setting_image_display_in_gallery_on));
        assertTrue(new File(hidden.getParent(), "sky.png").exists());
        // The rescan shows its progress from its own thread; the next choice comes after it.
        for (int i = 0; i < 100 && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog); i++) {
            Thread.sleep(20);
            Ui.idle();
        }
        // Only after the rescan's progress dialog has appeared is the second choice made, so it is
        // not lost under that dialog.
        tap(R.string.setting_image_display_in_gallery);
        Ui.pick(settings.getString(R.string.setting_image_display_in_gallery_off));
        assertTrue(hidden.exists());
    }

    @Test
    public void updateNetworkIsSavedAndAResetTellsHome() throws Exception {
        tap(R.string.setting_update_check);
        // The mobile-data row is stored as 1 under the update-check key; the 0 default tells it
        // apart from no choice.
        Ui.pick(settings.getString(R.string.setting_update_check_mobile_data));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(settings).getInt(settings.getString(R.string.setting_update_check), 0));

        // An empty version.txt is enough; the reset is checked by its deletion, an "update" extra
        // set true in the result, and the screen finishing.
        File version = new File(HomeTest.SYSTEM_DIR + "/version.txt");
        new FileOutputStream(version).close();
        tap(R.string.setting_init_version_info);
        Ui.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(version.exists());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("update", false));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void sevenVersionTapsAskForTheDeveloperCode() {
        // Seven taps on the version row open a code prompt. A wrong code shows "?" and leaves
        // HomeActivity.DEVELOPER_TEST false.
        for (int i = 0; i < 7; i++)
            tap(R.string.setting_version);
        Ui.answer("nothing");
        assertEquals("?", ShadowToast.getTextOfLatestToast());
        assertFalse(HomeActivity.DEVELOPER_TEST);
    }

    @Test
    public void mediaScanPicksAFolder() throws Exception {
        tap(R.string.setting_media_scan);
        // Media scan starts ExplorerActivity for a result. The test runs that picker itself and
        // feeds its answer back.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        ActivityController<ExplorerActivity> explorer = Robolectric.buildActivity(ExplorerActivity.class, pick).setup();
        // With no start folder, the scan button returns ApplicationROBOTIS.SMART_DIR.
        explorer.get().findViewById(R.id.scan_button).performClick();
        Intent picked = shadowOf(explorer.get()).getResultIntent();
        assertEquals(ApplicationROBOTIS.SMART_DIR, picked.getStringExtra(ExplorerActivity.RET_STRING_PATH));
        // The answer is delivered with the original request intent so settings matches it to its
        // request, then the looper is idled for any work it posts.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, picked);
        Ui.idle();

        // A start folder given to the picker is the one it opens on.
        String start = settings.getCacheDir().getPath();
        // The cache directory serves as a start folder whose path is known and differs from
        // SMART_DIR.
        explorer = Robolectric.buildActivity(ExplorerActivity.class, new Intent(pick).putExtra(ExplorerActivity.EXTRA_PATH, start)).setup();
        explorer.get().findViewById(R.id.scan_button).performClick();
        assertEquals(start, shadowOf(explorer.get()).getResultIntent().getStringExtra(ExplorerActivity.RET_STRING_PATH));
    }

    @Test
    public void inProjectSettingsOpenTheDeviceList() throws Exception {
        // "walker" is made the custom project before the in-project settings are opened from the
        // function grid.
        com.prinotra.smart.util.Dir.makeDir(org.robolectric.RuntimeEnvironment.getApplication(), "walker");
        Activity setting = Ui.openFunction("Settings");
        Ui.click(setting.findViewById(android.R.id.content), setting.getString(R.string.setting_bluetooth));
        assertEquals(DeviceListActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ftpHelpersDownloadAFile() throws Exception {
        // The fake server listens on port 21 with one account whose home is "/" and one file
        // holding "zipped".
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(21);
        server.addUserAccount(new UserAccount("robot", "secret", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new FileEntry("/update/project.zip", "zipped"));
        server.setFileSystem(files);
        server.start();
        try {
            // connectingWithFTP returns a connected client on a good login and, as the last
            // assertion shows, null on a wrong password.
            it.sauronsoftware.ftp4j.FTPClient client = settings.connectingWithFTP("127.0.0.1", "robot", "secret");
            File target = new File(settings.getCacheDir(), "project.zip");
            settings.downloadFile(client, "/update/project.zip", target.getPath());
            // Six bytes, the length of "zipped", show the whole file was downloaded.
            assertEquals(6, target.length());
            assertEquals(null, settings.connectingWithFTP("127.0.0.1", "robot", "wrong"));
        } finally {
            // Stopping in finally frees port 21 even when an assertion fails.
            server.stop();
        }
    }
}
