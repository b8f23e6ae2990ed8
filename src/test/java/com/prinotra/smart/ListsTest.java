/*
 * Robolectric tests of the list screens reached through Ui.openFunction after Ui.project(): text
 * rows, text to speech, speech to text, status-bar notifications, user data, shapes, numbers,
 * installed apps, and SMS numbers and texts. Stored rows are read back from the project database
 * through DBHelper in rows(), and a row that matches an incoming phrase, notification or message
 * is checked for a yellow colour. Inputs come through Robolectric shadows: recognizer results, an
 * accessibility event, package-manager tables, and an SMS_RECEIVED broadcast carrying a PDU built
 * by pdu().
 */
package com.prinotra.smart;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.db.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The text, data, app and SMS lists, each opened from the function grid. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Before
    public void project() throws Exception {
        Ui.project();
    }

    /**
     * Every list screen here is expected to use R.id.listview for its main list.
     */
    static ListView list(android.app.Activity activity) {
        return (ListView) activity.findViewById(R.id.listview);
    }

    /**
     * Opens the function's screen and adds each text in order through the add_item menu item and
     * its prompt. A blank text still goes through the prompt, and the screen decides whether to
     * keep it.
     */
    static TextListActivity textList(String function, String... texts) throws Exception {
        TextListActivity activity = (TextListActivity) Ui.openFunction(function);
        for (String text : texts) {
            shadowOf(activity).clickMenuItem(R.string.add_item);
            Ui.answer(text);
        }
        return activity;
    }

    /**
     * Each row becomes item_no:value, for example 7:bye, ordered by item_no. The empty suffix
     * opens the database whose file is checked as Smart.db in itemNumbersSortAsNumbers. table and
     * column are concatenated into the SQL, so only fixed names should be passed.
     */
    static ArrayList<String> rows(String table, String column) {
        ArrayList<String> rows = new ArrayList<String>();
        Cursor c = new DBHelper(RuntimeEnvironment.getApplication(), "").getReadableDB().rawQuery("SELECT item_no, " + column + " FROM " + table + " ORDER BY item_no", null);
        while (c.moveToNext())
            rows.add(c.getInt(0) + ":" + c.getString(1));
        c.close();
        return rows;
    }

    /** Opens the item menu of row position and picks action. */
    static void itemMenu(android.app.Activity activity, int position, String action) {
        ListView list = list(activity);
        shadowOf(list).populateItems();
        // populateItems builds the row views first; without it getChildAt would return null.
        Ui.find(list.getChildAt(position), TextView.class).performClick();
        Ui.pick(action);
    }

    @Test
    public void textListAddsRenumbersReplacesAndDeletes() throws Exception {
        // Three texts are entered but only hello and world are stored, as 1 and 2. The blank text
        // is dropped without using up a number.
        TextListActivity activity = textList("Text", "hello", "  ", "world");
        assertEquals(Arrays.asList("1:hello", "2:world"), rows("text", "text"));

        // Renumbering hello to 7 reorders the list, so position 1 then holds hello, which is
        // replaced by bye. This gives 2:world and 7:bye, and deleting position 0 then removes
        // world.
        itemMenu(activity, 0, activity.getString(R.string.change_item_no));
        Ui.pick("7");
        itemMenu(activity, 1, activity.getString(R.string.replace_item));
        Ui.answer("bye");
        assertEquals(Arrays.asList("2:world", "7:bye"), rows("text", "text"));
        itemMenu(activity, 0, activity.getString(R.string.delete_item));
        assertEquals(Arrays.asList("7:bye"), rows("text", "text"));

        // Tapping the remaining row starts a preview carrying its text under TEXT_TYPE. A
        // PreViewActivity built from that intent must display it.
        shadowOf(list(activity)).performItemClick(0);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals("bye", preview.getStringExtra(TextListActivity.TEXT_TYPE));
        PreViewActivity shown = Robolectric.buildActivity(PreViewActivity.class, preview).setup().get();
        assertTrue(Ui.texts(shown.findViewById(R.id.rootPreview)).contains("bye"));
    }

    @Test
    public void textToSpeechSpeaksTheTappedRow() throws Exception {
        TextListActivity activity = textList("Text to speech", "good morning");
        shadowOf(list(activity)).performItemClick(0);
        // The spoken text is read from the last TextToSpeech instance created. Pausing, stopping
        // and destroying the screen must shut that same instance down.
        assertEquals("good morning", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        Ui.screen.pause().stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void speechToTextMarksTheRowOfARecognisedPhraseAndTrains() throws Exception {
        TextListActivity activity = textList("Speech to text", "go ahead", "turn left");
        shadowOf(list(activity)).performItemClick(0);
        // The tap starts recognition only after a delay, so the main looper is advanced by one
        // second before results are delivered.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Bundle results = new Bundle();
        // The result Turn Left differs from the stored turn left only in case. It still marks row
        // 1 yellow while row 0 stays light grey.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("Turn Left")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        Ui.idle();
        assertEquals(Color.YELLOW, activity.getList().get(1).color);
        assertEquals(Color.LTGRAY, activity.getList().get(0).color);

        // Leaving within the second after a tap opens no recognizer on the closed screen.
        shadowOf(list(activity)).performItemClick(0);
        Ui.screen.pause().stop().destroy();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(((SpeechToTextListActivity) activity).mRecognizerDlg.isShowing());
    }

    @Test
    public void statusBarMarksTheRowOfANotification() throws Exception {
        TextListActivity activity = textList("Status bar", "battery low");
        // setupService creates the service directly. Its onAccessibilityEvent is then fed a
        // notification whose text, Battery low, differs from the stored row only in case.
        NotificationAccessibilityService service = Robolectric.setupService(NotificationAccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.getText().add("Battery low");
        service.onAccessibilityEvent(event);
        Ui.idle();
        assertEquals(Color.YELLOW, activity.getList().get(0).color);

        // The setting menu item opens SettingMaxActivity, which must in turn start the system
        // accessibility settings.
        shadowOf(activity).clickMenuItem(R.string.setting);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingMaxActivity setting = Robolectric.buildActivity(SettingMaxActivity.class, settings).setup().get();
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(setting).getNextStartedActivity().getAction());
    }

    @Test
    public void userDataHas199SlotsAndValuesStayWithin0To255() throws Exception {
        android.app.Activity activity = Ui.openFunction("User data");
        // Advancing the main looper by 200 ms lets the slots be created before they are counted.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(199, rows("user_data", "text").size());
        // Position 2 holds item 3. Entering 300 stores 255, so values above the range are clamped
        // to its top, while 42 is stored as given.
        itemMenu(activity, 2, activity.getString(R.string.replace_item));
        Ui.answer("300");
        assertEquals("3:255", rows("user_data", "text").get(2));
        itemMenu(activity, 2, activity.getString(R.string.replace_item));
        Ui.answer("42");
        assertEquals("3:42", rows("user_data", "text").get(2));
    }

    @Test
    public void shapesAndNumbersPreview() throws Exception {
        android.app.Activity shapes = Ui.openFunction("Shape");
        assertEquals(3, list(shapes).getAdapter().getCount());
        shadowOf(list(shapes)).performItemClick(2);
        assertEquals(ShapeListActivity.SHAPE_TYPE_TRIANGLE, shadowOf(shapes).getNextStartedActivity().getStringExtra(ShapeListActivity.SHAPE_TYPE));

        android.app.Activity numbers = Ui.openFunction("Number");
        assertEquals(256, list(numbers).getAdapter().getCount());
        shadowOf(list(numbers)).performItemClick(42);
        Intent preview = shadowOf(numbers).getNextStartedActivity();
        assertEquals("42", preview.getStringExtra(TextListActivity.TEXT_TYPE));
    }

    @Test
    public void installedAppsAreAddedAndLaunched() throws Exception {
        // Two resolve entries are needed: the launcher query lists the app, and the
        // package-restricted launch intent resolves when the row is tapped. installPackage
        // registers the package itself.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.paint";
        info.activityInfo.name = "org.example.paint.Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "org.example.paint";
        info.nonLocalizedLabel = "Paint";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "org.example.paint";
        pkg.applicationInfo = info.activityInfo.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.paint");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, info);

        android.app.Activity apps = Ui.openFunction("Installed apps");
        // The add_item menu item is clicked again every 20 ms, up to 100 times, until a dialog is
        // shown.
        for (int i = 0; i < 100 && Ui.dialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(apps).clickMenuItem(R.string.add_item);
            Ui.idle();
        }
        ListView installed = (ListView) Ui.dialog().getCustomView().findViewById(R.id.installedAppList);
        shadowOf(installed).performItemClick(0);
        Ui.idle();
        // Choosing the first app stores its package name as item 1.
        assertEquals(Arrays.asList("1:org.example.paint"), rows("app", "package_name"));
        shadowOf(list(apps)).performItemClick(0);
        Intent started = shadowOf(apps).getNextStartedActivity();
        // The launch intent may name a component or only a package, and either way it must point
        // to org.example.paint.
        assertEquals("org.example.paint", started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage());
    }

    /** A GSM SMS-DELIVER PDU from number with body, in the 7-bit alphabet. */
    static byte[] pdu(String number, String body) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        // The address length counts digits (11 for 01012345678), not bytes.
        out.write(number.length());
        out.write(0x81);
        // An odd-length number is padded with F, and each digit pair is written with its two
        // digits swapped. For example, 01012345678F gives pairs 01, 01, 23, 45, 67, 8F, written as
        // 0x10, 0x10, 0x32, 0x54, 0x76, 0xF8.
        String digits = number.length() % 2 == 0 ? number : number + "F";
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        out.write(new byte[]{0, 0, 0x62, 0x21, 0x71, 0, 0, 0, 0}, 0, 9);
        // The body length counts characters (septets), not the packed bytes that follow.
        out.write(body.length());
        // Each character's low 7 bits are placed above the bits still pending in buffer, and whole
        // bytes are written from the low end. For Hi: H (0x48) and i (0x69) give 0x34C8 in 14
        // bits, so 0xC8 is written first and 6 bits holding 0x34 remain.
        int bits = 0, buffer = 0;
        for (char c : body.toCharArray()) {
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(buffer & 0xFF);
                buffer >>= 8;
                bits -= 8;
            }
        }
        // Any bits left short of a full byte go out as one final byte with zero high bits. Without
        // this step, a body whose length is not a multiple of 8 characters would lose its last
        // bits.
        if (bits > 0)
            out.write(buffer);
        return out.toByteArray();
    }

    @Test
    public void smsMarksTheSenderAndTheText() throws Exception {
        // Tab 0 takes phone numbers and tab 1 takes texts. The add menu item acts on the current
        // tab, so the pager is switched to page 1 before hello robot is added.
        SmsListActivity sms = (SmsListActivity) Ui.openFunction("SMS");
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) sms.findViewById(R.id.pager);
        shadowOf(sms).clickMenuItem(R.string.add_item);
        Ui.answer("01012345678");
        pager.setCurrentItem(1);
        Ui.idle();
        shadowOf(sms).clickMenuItem(R.string.add_item);
        Ui.answer("hello robot");
        assertEquals(Arrays.asList("1:01012345678"), rows("phone", "phone_no"));
        // The screen is made anew, as on a rotation, and the pager restores its tabs.
        Ui.screen.recreate();
        Ui.idle();
        sms = (SmsListActivity) Ui.screen.get();
        pager = (android.support.v4.view.ViewPager) sms.findViewById(R.id.pager);

        // The sender equals the stored number, and Hello Robot matches hello robot apart from
        // case. So the first row on each tab must turn yellow.
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        received.putExtra("pdus", new Object[]{pdu("01012345678", "Hello Robot")});
        sms.sendBroadcast(received);
        Ui.idle();
        assertTrue(Ui.texts(pager).contains("01012345678"));
        // Fragments are taken in the manager's order, 0 for numbers and 1 for texts. After the
        // recreate this holds only if the restored fragments keep that order.
        SmsFragment numbers = (SmsFragment) sms.getSupportFragmentManager().getFragments().get(0);
        assertEquals(Color.YELLOW, numbers.getTextRowModel(0).color);
        assertEquals(Color.YELLOW, ((SmsFragment) sms.getSupportFragmentManager().getFragments().get(1)).getTextRowModel(0).color);
    }

    @Test
    public void itemNumbersSortAsNumbers() throws Exception {
        // Item numbers go in as strings in the order 10, 9, 100, yet rows() returns 9, 10, 100. So
        // item_no sorts numerically; as text, 10 and 100 would come before 9.
        android.database.sqlite.SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), "").getWritableDB();
        for (String no : new String[]{"10", "9", "100"})
            db.execSQL("INSERT INTO text (item_no, text) VALUES (?, 'x')", new Object[]{no});
        assertEquals(Arrays.asList("9:x", "10:x", "100:x"), rows("text", "text"));
        assertTrue(new java.io.File(ApplicationROBOTIS.DB_DIR + "/Smart.db").exists());
        // The suffix -en opens a separate file, Smart.db-en, alongside Smart.db.
        new DBHelper(RuntimeEnvironment.getApplication(), "-en").getReadableDB().close();
        assertTrue(new java.io.File(ApplicationROBOTIS.DB_DIR + "/Smart.db-en").exists());
    }
}
