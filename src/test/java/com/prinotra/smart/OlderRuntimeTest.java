/*
 * Tests SmartActivity, which opens its own Bluetooth connection and shows BTConnectionDialog while
 * it does. The robot side is played by a Controller that reads and writes control table addresses
 * over the paired socket. start builds the activity, advances the main looper, then completes
 * text-to-speech init. After that the tests either talk to the controller or drive the connection
 * dialog through retry and device selection.
 */
package com.prinotra.smart;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.smart.db.ControlTable;
import com.prinotra.standin.Controller;
import com.prinotra.ui.connection.BTConnectionDialog;
import com.prinotra.ui.connection.DeviceListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SmartActivity, the older runtime, which makes its own connection through BTConnectionDialog. */
@RunWith(RobolectricTestRunner.class)
public class OlderRuntimeTest {

    @Before
    public void project() throws Exception {
        Ui.project();
        Device.cameras();
        Robot.gestureService();
    }

    /**
     * The loop gives the activity 100 passes of 100 ms of looper time, about 10 s in all, with
     * short real sleeps between them.
     */
    static SmartActivity start() throws Exception {
        SmartActivity smart = Robolectric.buildActivity(SmartActivity.class, new Intent(RuntimeEnvironment.getApplication(), SmartActivity.class)).setup().get();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The test completes the text-to-speech init itself by calling the listener the activity
        // registered, with SUCCESS.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return smart;
    }

    static android.view.View dialogView() {
        // The latest dialog is cast to BTConnectionDialog, so this fails if some other dialog
        // opened after it.
        return ((BTConnectionDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView();
    }

    static void awaitText(String text) throws InterruptedException {
        // Polls up to 200 times, 20 ms apart, running pending UI work, until the dialog shows the
        // text.
        for (int i = 0; i < 200 && !Ui.texts(dialogView()).contains(text); i++) {
            Thread.sleep(20);
            Ui.idle();
        }
        assertTrue(Ui.texts(dialogView()).contains(text));
    }

    @Test
    public void itConnectsByItselfAndAnswersTheController() throws Exception {
        Controller controller = Robot.pair(true);
        SmartActivity smart = start();
        assertTrue(((ApplicationROBOTIS) RuntimeEnvironment.getApplication()).mConnected);
        // The screen width, read as a 2-byte value, must match the activity's display width.
        assertEquals(Integer.valueOf(smart.getWindowManager().getDefaultDisplay().getWidth()), controller.read(ControlTable.CT_SCREEN_WIDTH, 2));
        controller.write(ControlTable.CT_DISPLAY_BG, 0, 1);
        // Writing 0 to the background address and reading it back shows the activity answers
        // writes.
        assertEquals(Integer.valueOf(0), controller.read(ControlTable.CT_DISPLAY_BG, 1));
    }

    @Test
    public void aTextItemWithNoRowHidesNoOtherText() throws Exception {
        RuntimeTest.row("text", "item_no", 1, "text", "hello robot");
        Controller controller = Robot.pair(true);
        SmartActivity smart = start();
        // Each value packs two bytes, low byte first: 1 | 9 << 8 is 0x0901 (2305) and 2 | 1 << 8
        // is 0x0102 (258); only item 1 has a stored text row.
        controller.write(ControlTable.CT_DISPLAY_TEXT_ITEM, 1 | 9 << 8, 2);
        controller.write(ControlTable.CT_DISPLAY_TEXT_ITEM, 2 | 1 << 8, 2);
        controller.read(ControlTable.CT_DISPLAY_TEXT_ITEM, 1);
        // mDisplayView is private, so the test reaches it by reflection to inspect the drawn
        // texts.
        java.lang.reflect.Field display = SmartActivity.class.getDeclaredField("mDisplayView");
        display.setAccessible(true);
        assertTrue(RuntimeTest.drawnTexts((android.view.View) display.get(smart)).contains("hello robot"));
    }

    @Test
    public void aFailedConnectionOffersRetryAndTheDeviceList() throws Exception {
        Robot.pair(true);
        // A closed socket refuses to connect.
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Robot.MAC).createRfcommSocketToServiceRecord(BTConnection.SPP_UUID).close();
        SmartActivity smart = start();
        assertTrue(Ui.texts(dialogView()).contains(smart.getString(R.string.cant_connect)));

        // Retry tries again, and fails again on the closed socket.
        Ui.click(dialogView(), smart.getString(R.string.retry));
        awaitText(smart.getString(R.string.cant_connect));

        Ui.click(dialogView(), smart.getString(R.string.select_device));
        Intent list = shadowOf(smart).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        // After the reset, a new socket is made for the same address and a Controller is attached
        // to its streams before the result arrives, so the reconnection reaches it.
        ShadowBluetoothDevice.reset();
        android.bluetooth.BluetoothSocket socket = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Robot.MAC)
                .createRfcommSocketToServiceRecord(BTConnection.SPP_UUID);
        Controller controller = new Controller(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), Ui::idle);
        // RESULT_OK with no data still triggers a new connection attempt.
        shadowOf(smart).receiveResult(list, android.app.Activity.RESULT_OK, null);
        Robot.awaitConnected();
        // A background value of 0 read over the new socket proves the reconnected link answers.
        assertEquals(Integer.valueOf(0), controller.read(ControlTable.CT_DISPLAY_BG, 1));
    }
}
