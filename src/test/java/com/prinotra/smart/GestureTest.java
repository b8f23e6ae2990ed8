/*
 * Robolectric tests of the Gesture function. After Ui.project(), an accelerometer is made
 * available on the shadow SensorManager, Robot.gestureService() is called, and the screen is
 * opened through Ui.openFunction. perform sends a fixed series of readings through Device.send,
 * which idles the UI after each one, so recording and recognition process every sample in order.
 * The tests check three things: a learned gesture is saved to Smart.gst and recognised by toast
 * while a different motion gives none; renumbering and deleting rewrite that file; and a
 * two-sample shake is too short to enable insertion.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gesture list and the recognition service, fed by the accelerometer's shadow. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    Activity gestures;

    @Before
    public void open() throws Exception {
        // Every media source reports a 100 ms duration and no preparation delay, so any sound the
        // screen plays can be prepared without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Ui.project();
        // Device.sensor adds an accelerometer to the shadow SensorManager if none is present, so
        // the screen finds one when it registers its listener.
        Device.sensor(Sensor.TYPE_ACCELEROMETER);
        Robot.gestureService();
        gestures = Ui.openFunction("Gesture");
    }

    /** Rest, then a shake along x with the given amplitude and length, then rest again. */
    static void perform(float amplitude, int samples) {
        // Sends 3 resting readings, then samples readings with x = amplitude * sin(i * pi / 4) + 5
        // (one full sine period every 8 samples), then 12 resting readings. With amplitude 12, x
        // swings between -7 at i = 6 and 17 at i = 2, while z stays at gravity throughout.
        for (int i = 0; i < 3; i++)
            Device.send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, SensorManager.GRAVITY_EARTH);
        for (int i = 0; i < samples; i++)
            Device.send(Sensor.TYPE_ACCELEROMETER, (float) (amplitude * Math.sin(i * Math.PI / 4)) + 5f, 0f, SensorManager.GRAVITY_EARTH);
        for (int i = 0; i < 12; i++)
            Device.send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, SensorManager.GRAVITY_EARTH);
    }

    void learn(String name) {
        // Names the gesture, starts recording with btnReady, performs the standard 12-by-16 shake,
        // and inserts it. The final idle lets the list and Smart.gst reflect the insert.
        shadowOf(gestures).clickMenuItem(R.string.add_item);
        ((EditText) Ui.dialog().getCustomView().findViewById(R.id.text)).setText(name);
        Ui.dialog().getCustomView().findViewById(R.id.btnReady).performClick();
        perform(12f, 16);
        Ui.dialog().getCustomView().findViewById(R.id.btnInsert).performClick();
        Ui.idle();
    }

    @Test
    public void aLearnedGestureIsRecognisedAndAnotherMotionIsNot() throws Exception {
        learn("wave");
        ListView list = (ListView) gestures.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(new File(ApplicationROBOTIS.DB_DIR + "/Smart.gst").length() > 0);

        perform(12f, 16);
        // Repeating the learned shake must give the result toast formatted with 1, wave and 0. The
        // reset clears that toast so the next check sees only new toasts.
        assertEquals(String.format(gestures.getString(R.string.gesture_description_result), "1", "wave", "0"), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // An amplitude of -40 over 30 samples swings x between -35 and 45, which differs enough
        // that no toast is expected.
        perform(-40f, 30);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGestureIsRenumberedAndDeleted() throws Exception {
        learn("wave");
        ListView list = (ListView) gestures.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        Ui.find(list.getChildAt(0), TextView.class).performClick();
        Ui.pick(gestures.getString(R.string.change_item_no));
        // Picking 5 renumbers the gesture, and the saved file must then begin with the number, a
        // tab and the name.
        Ui.pick("5");
        assertTrue(Ui.texts(list).contains("5"));
        String saved = new String(java.nio.file.Files.readAllBytes(new File(ApplicationROBOTIS.DB_DIR + "/Smart.gst").toPath()));
        assertTrue(saved.startsWith("5\twave"));

        shadowOf(list).populateItems();
        Ui.find(list.getChildAt(0), TextView.class).performClick();
        Ui.pick(gestures.getString(R.string.delete_item));
        Ui.idle();
        assertEquals(0, list.getAdapter().getCount());
        // File.length also returns 0 for a missing file, so this passes whether deleting the only
        // gesture empties Smart.gst or removes it.
        assertEquals(0, new File(ApplicationROBOTIS.DB_DIR + "/Smart.gst").length());
    }

    @Test
    public void aBlipShorterThanAGestureIsIgnored() {
        shadowOf(gestures).clickMenuItem(R.string.add_item);
        // Nothing can be inserted before a gesture is recorded.
        assertFalse(Ui.dialog().getCustomView().findViewById(R.id.btnInsert).isEnabled());
        Ui.dialog().getCustomView().findViewById(R.id.btnReady).performClick();
        // Two samples, far fewer than the 16 of a learned gesture, leave insert disabled. The full
        // shake that follows enables it.
        perform(12f, 2);
        assertFalse(Ui.dialog().getCustomView().findViewById(R.id.btnInsert).isEnabled());
        perform(12f, 16);
        assertTrue(Ui.dialog().getCustomView().findViewById(R.id.btnInsert).isEnabled());
    }
}
