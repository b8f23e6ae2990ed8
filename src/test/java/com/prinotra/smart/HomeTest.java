package com.prinotra.smart;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.data.ProjectInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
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

    static final String SYSTEM_DIR = ApplicationROBOTIS.SMART_DIR + "/SMART/System";

    @Before
    public void examples() throws Exception {
        new File(SYSTEM_DIR + "/line").mkdirs();
        new File(SYSTEM_DIR + "/dance").mkdirs();
        FileOutputStream out = new FileOutputStream(SYSTEM_DIR + "/examples.txt-en");
        out.write("Basic|line|Line tracer\nBasic|missing|Not installed\nAdvanced|dance|Dancing robot\n".getBytes());
        out.close();
    }

    static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The texts of every visible TextView under view. */
    static ArrayList<String> texts(View view) {
        ArrayList<String> texts = new ArrayList<String>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Types text into the custom view of the dialog on screen and presses its positive button. */
    static void answerDialog(String text) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText edit = findEdit(dialog.getCustomView());
        edit.setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText findEdit(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void homeShowsOneTabPerLevelAndTheCustomTab() {
        HomeActivity home = home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Basic", pager.getAdapter().getPageTitle(0));
        assertEquals("Custom", pager.getAdapter().getPageTitle(2));
        assertTrue(texts(home.findViewById(R.id.indicator)).contains("Advanced"));
        // Only installed examples get a card.
        ArrayList<String> cards = texts(pager);
        assertTrue(cards.contains("Line tracer"));
        assertFalse(cards.contains("Not installed"));
        assertEquals("SMART", PreferenceManager.getDefaultSharedPreferences(home).getString("pref_product_name", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getInt(HomeActivity.PREF_SCREEN_WIDTH, 0) > 0);
    }

    @Test
    public void projectInfosKeepEveryListedExampleOnlyWhenAllAreAsked() {
        home();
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
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        clickCard(pager, "New project");
        answerDialog("robot1");
        assertEquals(home.getString(R.string.project_added), ShadowToast.getTextOfLatestToast());
        File project = new File(ApplicationROBOTIS.CUSTOM_DIR + "/robot1");
        assertTrue(new File(project, "Image/Bg").isDirectory());
        assertTrue(new File(project, "Db").isDirectory());
        assertTrue(texts(pager).contains("robot1"));

        clickCard(pager, "New project");
        answerDialog("robot1");
        assertEquals(home.getString(R.string.project_exist), ShadowToast.getTextOfLatestToast());
    }

    /** Clicks the card whose name is text, in the page on screen. */
    static void clickCard(ViewGroup pager, String text) {
        ArrayList<View> found = new ArrayList<View>();
        pager.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown()) {
                ((View) v.getParent()).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no card " + text);
    }

    @Test
    public void settingsOpenForAResultAndAnUpdateReloadsTheProjects() throws Exception {
        HomeActivity home = home();
        shadowOf(home).clickMenuItem(1);
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());

        FileOutputStream out = new FileOutputStream(SYSTEM_DIR + "/examples.txt-en");
        out.write("Basic|line|Line tracer\n".getBytes());
        out.close();
        shadowOf(home).receiveResult(settings, android.app.Activity.RESULT_OK, new Intent().putExtra("update", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
