/*
 * Robolectric tests of HomeActivity. Before each test an examples.txt-en index is written into the
 * SMART system folder, with folders for line and dance but none for missing. Each index line holds
 * level, folder and title separated by pipes. The tests check that: levels become pager tabs
 * followed by a Custom tab; only examples with a folder get cards unless getProjectInfos is asked
 * for all; unZip extracts beside the archive; new projects get their folders; and a settings
 * result carrying update reloads the index.
 */
package com.prinotra.smart;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.data.ProjectInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The system folder inside SMART_DIR holds both the example index and the example folders the
     * activity looks for.
     */
    static final String SYSTEM_DIR = ApplicationROBOTIS.SMART_DIR + "/SMART/System";

    @Before
    public void examples() throws Exception {
        Ui.clean();
        new File(SYSTEM_DIR + "/line").mkdirs();
        new File(SYSTEM_DIR + "/dance").mkdirs();
        FileOutputStream out = new FileOutputStream(SYSTEM_DIR + "/examples.txt-en");
        // Three entries across two levels. missing has no folder, so it is listed but not
        // installed.
        out.write("Basic|line|Line tracer\nBasic|missing|Not installed\nAdvanced|dance|Dancing robot\n".getBytes());
        out.close();
    }

    static HomeActivity home() {
        // setup() drives the activity through create, start and resume. Idling the main looper
        // afterwards lets work posted during setup run before the assertions.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void homeShowsOneTabPerLevelAndTheCustomTab() {
        HomeActivity home = home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // The two levels, Basic and Advanced, plus Custom make 3 pages, with Custom last at index
        // 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Basic", pager.getAdapter().getPageTitle(0));
        assertEquals("Custom", pager.getAdapter().getPageTitle(2));
        assertTrue(Ui.texts(home.findViewById(R.id.indicator)).contains("Advanced"));
        // Only installed examples get a card.
        ArrayList<String> cards = Ui.texts(pager);
        assertTrue(cards.contains("Line tracer"));
        assertFalse(cards.contains("Not installed"));
        // Opening home also stores the product name SMART and a positive screen width in the
        // default preferences.
        assertEquals("SMART", PreferenceManager.getDefaultSharedPreferences(home).getString("pref_product_name", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getInt(HomeActivity.PREF_SCREEN_WIDTH, 0) > 0);
    }

    @Test
    public void projectInfosKeepEveryListedExampleOnlyWhenAllAreAsked() {
        home();
        // The one-argument form keeps every listed example, so Basic has 2 titles with missing at
        // index 1. Passing false keeps only the installed line example.
        ArrayList<ProjectInfo> all = HomeActivity.getProjectInfos(RuntimeEnvironment.getApplication());
        assertEquals(2, all.get(0).titleNameList.size());
        assertEquals("missing", all.get(0).folderNameList.get(1));
        ArrayList<ProjectInfo> installed = HomeActivity.getProjectInfos(RuntimeEnvironment.getApplication(), false);
        assertEquals(1, installed.get(0).titleNameList.size());
    }

    @Test
    public void unZipExtractsBesideTheZip() throws Exception {
        File zip = new File(SYSTEM_DIR + "/demo.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("demo/Db/readme.txt"));
        out.write("hi".getBytes());
        out.close();
        assertTrue(HomeActivity.unZip(RuntimeEnvironment.getApplication(), zip.getPath()));
        assertEquals(2, new File(SYSTEM_DIR + "/demo/Db/readme.txt").length());
        assertFalse(HomeActivity.unZip(RuntimeEnvironment.getApplication(), SYSTEM_DIR + "/none.zip"));
    }

    @Test
    public void newProjectIsMadeWithItsFoldersAndAnExistingNameIsRefused() {
        HomeActivity home = home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Page 2 is the Custom tab, where the New project card sits.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        Ui.click(pager, "New project");
        Ui.answer("robot1");
        assertEquals(home.getString(R.string.project_added), ShadowToast.getTextOfLatestToast());
        File project = new File(ApplicationROBOTIS.CUSTOM_DIR + "/robot1");
        // A new project gets at least Image/Bg and Db folders, and its name then shows among the
        // custom cards.
        assertTrue(new File(project, "Image/Bg").isDirectory());
        assertTrue(new File(project, "Db").isDirectory());
        assertTrue(Ui.texts(pager).contains("robot1"));

        // Reusing a name is refused with the project_exist toast.
        Ui.click(pager, "New project");
        Ui.answer("robot1");
        assertEquals(home.getString(R.string.project_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsOpenForAResultAndAnUpdateReloadsTheProjects() throws Exception {
        HomeActivity home = home();
        // Menu item id 1 is expected to start SettingActivity for a result.
        shadowOf(home).clickMenuItem(1);
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());

        // The index is rewritten with only the Basic level before the result arrives. A reload
        // therefore drops to Basic plus Custom, 2 pages.
        FileOutputStream out = new FileOutputStream(SYSTEM_DIR + "/examples.txt-en");
        out.write("Basic|line|Line tracer\n".getBytes());
        out.close();
        shadowOf(home).receiveResult(settings, android.app.Activity.RESULT_OK, new Intent().putExtra("update", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
