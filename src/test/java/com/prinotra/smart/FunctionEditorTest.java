/*
 * Robolectric tests of FunctionActivity, each opened after Ui.project(). They compare the asset
 * grid's item count with the functions string array and check its filter menu item. They check
 * that the project menu's rename, copy and delete entries leave the expected files under
 * ApplicationROBOTIS.CUSTOM_DIR. They also check that the Task function makes a task file from a
 * sample in SYSTEM_DIR, starts an external editor or its store page, and deletes the file on a
 * long press. Background work is awaited by polling the file system with idling between polls.
 */
package com.prinotra.smart;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The function editor of a project: its grid, the project menu and the task and motion files. */
@RunWith(RobolectricTestRunner.class)
public class FunctionEditorTest {

    /**
     * Replaced before every test by open(), so no state carries over between tests through this
     * field.
     */
    FunctionActivity editor;

    @Before
    public void open() throws Exception {
        Ui.project();
        editor = Robolectric.setupActivity(FunctionActivity.class);
    }

    /**
     * Counts only the adapter's non-null entries. For entries a, null, b it returns 2, where
     * getCount returns 3.
     */
    static int items(GridView grid) {
        int items = 0;
        for (int p = 0; p < grid.getAdapter().getCount(); p++)
            items += grid.getAdapter().getItem(p) != null ? 1 : 0;
        return items;
    }

    @Test
    public void theGridShowsEveryFunctionUnderItsGroupAndFilters() {
        GridView grid = (GridView) editor.findViewById(R.id.asset_grid);
        // Unfiltered, the grid holds one item for each entry of R.array.functions.
        assertEquals(editor.getResources().getStringArray(R.array.functions).length, items(grid));
        shadowOf(grid).populateItems();
        assertTrue(Ui.texts(grid).contains("Vision"));
        // The title is expected to be walker, the same folder name the rename test later expects
        // to disappear.
        assertEquals("walker", editor.getTitle().toString());

        // The modifiable_items menu item toggles. The first click narrows the grid to 12 items and
        // the second brings back the full count.
        shadowOf(editor).clickMenuItem(R.id.modifiable_items);
        assertEquals(12, items(grid));
        shadowOf(editor).clickMenuItem(R.id.modifiable_items);
        assertEquals(editor.getResources().getStringArray(R.array.functions).length, items(grid));
    }

    @Test
    public void projectIsRenamedCopiedAndDeleted() throws Exception {
        // A folder named taken is made first so the first rename collides. It must give the exists
        // toast and leave the project where it is.
        new File(ApplicationROBOTIS.CUSTOM_DIR + "/taken").mkdirs();
        shadowOf(editor).clickMenuItem(R.id.project_rename);
        Ui.answer("taken");
        assertEquals(editor.getString(R.string.error_project_rename_exist), ShadowToast.getTextOfLatestToast());
        shadowOf(editor).clickMenuItem(R.id.project_rename);
        Ui.answer("runner");
        // A successful rename moves the whole folder, including Db, and no walker folder remains.
        assertTrue(new File(ApplicationROBOTIS.CUSTOM_DIR + "/runner/Db").isDirectory());
        assertFalse(new File(ApplicationROBOTIS.CUSTOM_DIR + "/walker").exists());

        // An empty Smart.db is written so the copy produces a file whose arrival can be polled
        // for.
        new FileOutputStream(ApplicationROBOTIS.DB_DIR + "/Smart.db").close();
        shadowOf(editor).clickMenuItem(R.id.project_copy);
        Ui.answer("runner2");
        // The copy completes in the background. This polls up to 100 times, 20 ms apart, idling
        // each time, until the copied database exists.
        for (int i = 0; i < 100 && !new File(ApplicationROBOTIS.CUSTOM_DIR + "/runner2/Db/Smart.db").exists(); i++) {
            Thread.sleep(20);
            Ui.idle();
        }
        assertTrue(new File(ApplicationROBOTIS.CUSTOM_DIR + "/runner2/Db/Smart.db").exists());

        shadowOf(editor).clickMenuItem(R.id.project_delete);
        // Delete asks for confirmation. Only after the positive button do the deleted toast appear
        // and the editor finish.
        Ui.dialog().getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertEquals(editor.getString(R.string.project_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    /**
     * Clicks every grid position whose item's functionName equals name, passing null as the view.
     * It then idles so the dialog or screen that opens is ready to use.
     */
    void openFunction(String name) {
        GridView grid = (GridView) editor.findViewById(R.id.asset_grid);
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            Object item = grid.getAdapter().getItem(p);
            if (item != null && name.equals(((FunctionRowModel) item).functionName))
                grid.performItemClick(null, p, p);
        }
        Ui.idle();
    }

    @Test
    public void taskFilesAreMadeFromTheSampleOpenedAndDeleted() throws Exception {
        // The sample holds four bytes, so a new task file of length 4 shows that it was copied
        // from this sample.
        FileOutputStream sample = new FileOutputStream(ApplicationROBOTIS.SYSTEM_DIR + "/sample_task.tsk3");
        sample.write("task".getBytes());
        sample.close();
        openFunction("Task");
        Ui.pick(editor.getString(R.string.new_task));
        Ui.answer("dance");
        File task = new File(((ApplicationROBOTIS) RuntimeEnvironment.getApplication()).TASK_DIR + "/dance.tsk3");
        assertEquals(4, task.length());
        // The edit intent targets the com.prinotra.task2 package and carries new=true for the
        // freshly made file.
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.prinotra.task2", edit.getComponent().getPackageName());
        assertTrue(edit.getBooleanExtra("new", false));

        // Without the editor installed, its store page opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, only intents that resolve can start. Only the market URI gets a
        // resolver here, so the store page is expected to open instead of the editor.
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "org.example.store";
        store.activityInfo.name = "org.example.store.Details";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.prinotra.task2")), store);
        openFunction("Task");
        Ui.pick("dance.tsk3");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString().startsWith("market://"));

        openFunction("Task");
        // The Task dialog's file list is in the dialog's custom view. Row views are built before
        // position 1 is long-pressed with id 1.
        ListView files = Ui.find(Ui.dialog().getCustomView(), ListView.class);
        shadowOf(files).populateItems();
        files.getOnItemLongClickListener().onItemLongClick(files, null, 1, 1);
        Ui.idle();
        // Idling before and after the confirmation lets the dialog appear and the deletion finish
        // before the file is checked.
        Ui.dialog().getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        Ui.idle();
        assertFalse(task.exists());
    }
}
