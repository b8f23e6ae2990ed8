package com.prinotra.smart;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prinotra.smart.util.Dir;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: what a user does on the screens and their dialogs. */
public class Ui {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Empties the app's folder: its paths are fixed when the class loads, so every test of a run
     * shares them.
     */
    public static void clean() throws Exception {
        java.io.File dir = new java.io.File(com.prinotra.sdk.connection.ApplicationROBOTIS.ROBOPLUS_DIR);
        if (dir.exists())
            Dir.deleteRecursive(dir);
    }

    /** Home has set the product up, and the custom project "walker" is the current one. */
    public static void project() throws Exception {
        clean();
        HomeTest.home();
        Dir.makeDir(RuntimeEnvironment.getApplication(), "walker");
    }

    /** The controller of the screen openFunction opened last. */
    public static org.robolectric.android.controller.ActivityController<? extends Activity> screen;

    /** Opens the function editor and, from its grid, the screen of function. */
    public static Activity openFunction(String function) throws Exception {
        FunctionActivity editor = Robolectric.setupActivity(FunctionActivity.class);
        GridView grid = (GridView) editor.findViewById(R.id.asset_grid);
        ListAdapter adapter = grid.getAdapter();
        for (int p = 0; p < adapter.getCount(); p++) {
            Object item = adapter.getItem(p);
            if (item != null && function.equals(((FunctionRowModel) item).functionName)) {
                grid.performItemClick(null, p, p);
                Intent intent = shadowOf(editor).getNextStartedActivity();
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup();
                idle();
                return screen.get();
            }
        }
        throw new AssertionError("no grid entry " + function);
    }

    public static ArrayList<String> texts(View view) {
        ArrayList<String> texts = new ArrayList<String>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Gives every list under view a view for each of its rows. */
    static void populate(View view) {
        if (view instanceof ListView)
            shadowOf((ListView) view).populateItems();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                populate(((ViewGroup) view).getChildAt(i));
    }

    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Types text into the dialog on screen and presses its positive button. */
    public static void answer(String text) {
        find(dialog().getCustomView(), EditText.class).setText(text);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Picks the row that reads label in the list of the dialog on screen. */
    public static void pick(String label) {
        ListView list = find(dialog().getCustomView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Clicks the view showing just text, or its parent when it takes no clicks itself. */
    public static void click(View root, String text) {
        populate(root);
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown() && text.equals(((TextView) v).getText().toString())) {
                if (!v.performClick())
                    ((View) v.getParent()).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }
}
