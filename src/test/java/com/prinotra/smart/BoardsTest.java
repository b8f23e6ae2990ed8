/*
 * Runs the motion offset screen and the camera board settings screen against a Controller served
 * as a paired device, checking toasts, views and the controller's registers. Each test starts from
 * the examples and home screen that HomeTest sets up and a freshly served robot. Motion offset
 * tests open their screen through motionOffset, which writes four picture files and waits for the
 * screen's own connection; board tests start the shared SmartConnection and then build
 * RPiSettingActivity.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.util.Dir;
import com.prinotra.smart.util.Offset;
import com.prinotra.standin.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Motion offset download and the camera board's settings, against the served stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BoardsTest {

    /**
     * Replaced when a test pairs again; register reads and writes go to whichever one is current.
     */
    Controller robot;

    @Before
    public void connect() throws Exception {
        new HomeTest().examples();
        HomeTest.home();
        robot = Robot.pair(true);
        robot.serve();
    }

    /**
     * After switching to the line example, writes 4x4 PNG files line_01 to line_04.offset into the
     * system folder for the screen to page through.
     */
    Activity motionOffset() throws Exception {
        Dir.changeDir(RuntimeEnvironment.getApplication(), "line", RuntimeEnvironment.getApplication().getString(R.string.label_smart_project_example));
        for (int i = 1; i <= 4; i++) {
            FileOutputStream out = new FileOutputStream(HomeTest.SYSTEM_DIR + "/line_0" + i + ".offset");
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        Activity screen = Ui.openFunction("Motion offset");
        // The screen makes its own connection.
        MailTest.awaitToast(screen.getString(R.string.connected));
        return screen;
    }

    void download(Activity screen) {
        screen.findViewById(R.id.btnMotionOffsetDownload).performClick();
        // 600 ms of main-thread time lets the download's posted steps and its toast run before the
        // assertions.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void theOffsetImageIsMadeFromThePositionsAndDownloaded() throws Exception {
        // Eight positions of two bytes each, low byte first: i=0 gives 0x200-20 = 492, bytes 0xEC
        // and 0x01, and zeroPoint[3] = -20; i=7 gives 0x232 and zeroPoint[10] = 50.
        byte[] positions = new byte[16];
        int[] zeroPoint = new int[26];
        for (int i = 0; i < 8; i++) {
            int position = 0x200 + 10 * i - 20;
            positions[2 * i] = (byte) position;
            positions[2 * i + 1] = (byte) (position >> 8);
            zeroPoint[3 + i] = position - 0x200;
        }
        // A run left its connection open; the screen replaces it with its own.
        ((ApplicationROBOTIS) RuntimeEnvironment.getApplication()).mConnection = new com.prinotra.sdk.connection.BTConnection(Robot.MAC);
        // Clears Robolectric's static Bluetooth device state before pairing again.
        org.robolectric.shadows.ShadowBluetoothDevice.reset();
        robot = Robot.pair(true);
        robot.serve();
        // The positions go to register 156 of the controller's own id; the expected image below is
        // built from the same values.
        robot.setRegisters(Controller.OWN_ID, 156, positions);
        Activity screen = motionOffset();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivNext).getVisibility());
        // No previous arrow on the first picture, one after "next", none again back at the first.
        assertEquals(View.GONE, screen.findViewById(R.id.ivPrev).getVisibility());
        screen.findViewById(R.id.ivNext).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivPrev).getVisibility());
        screen.findViewById(R.id.ivPrev).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.ivPrev).getVisibility());

        download(screen);
        assertEquals(screen.getString(R.string.motion_offset_download_ok), ShadowToast.getTextOfLatestToast());
        // The downloaded image must equal one built locally from zeroPoint, each position minus
        // 0x200 at index 3 + i.
        assertArrayEquals(Offset.makeOffsetStream(zeroPoint), robot.getOffsetImage());
    }

    @Test
    public void noAnswerToTheLoadCommandIsReported() throws Exception {
        // The served robot leaves the load command unanswered, and the screen must report
        // motion_offset_ready_error.
        robot.setLoadAnswered(false);
        Activity screen = motionOffset();
        download(screen);
        assertEquals(screen.getString(R.string.motion_offset_ready_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherControllerIsRefused() throws Exception {
        // With this model number the screen must refuse the download and finish.
        robot.setModel(0x0173);
        Activity screen = motionOffset();
        download(screen);
        assertEquals(screen.getString(R.string.motion_offset_download_error_invalid_controller), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theOffsetImageCarriesItsNameValuesAndChecksum() throws Exception {
        int[] zeroPoint = new int[26];
        zeroPoint[5] = -3;
        // Entry 5, set to -3, lands at 0xC0 + 2*5 as 0xFD then 0xFF, a 16-bit value low byte
        // first; all bytes of the image add up to 0xFF modulo 256.
        byte[] image = Offset.makeOffsetStream(zeroPoint);
        assertEquals("Offset", new String(image, 0, 6));
        assertEquals((byte) 0xFD, image[0xC0 + 10]);
        assertEquals((byte) 0xFF, image[0xC0 + 11]);
        int sum = 0;
        for (byte b : image)
            sum += b;
        assertEquals(0xFF, sum & 0xFF);
    }

    static Activity board() {
        // The settings screen works through the shared SmartConnection, so it is started to the
        // robot's address before the activity is built.
        SmartConnection.getInstance(RuntimeEnvironment.getApplication()).start(Robot.MAC);
        Activity board = Robolectric.buildActivity(RPiSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RPiSettingActivity.class)).setup().get();
        Ui.idle();
        return board;
    }

    @Test
    public void theBoardGetsItsNameAndPasswordButNotATooLongName() throws Exception {
        Activity board = board();
        ((EditText) board.findViewById(R.id.networkName)).setText("robolab");
        board.findViewById(R.id.btn2).performClick();
        ((EditText) board.findViewById(R.id.networkPw)).setText("s3cret");
        board.findViewById(R.id.btn3).performClick();
        // The name goes to id 201 from address 200 and is ended by a zero at 207; the password
        // starts at 232.
        assertEquals("robolab", new String(robot.getRegisters(201, 200, 7)));
        assertEquals(0, robot.getRegisters(201, 207, 1)[0]);
        assertEquals("s3cret", new String(robot.getRegisters(201, 232, 6)));

        // A 40-character name must be refused: the registers still hold the earlier name
        // afterwards.
        char[] tooLong = new char[40];
        Arrays.fill(tooLong, 'x');
        ((EditText) board.findViewById(R.id.networkName)).setText(new String(tooLong));
        board.findViewById(R.id.btnConnet).performClick();
        assertEquals("robolab", new String(robot.getRegisters(201, 200, 7)));
    }

    @Test
    public void theRawPacketToolShowsWhatItSendsAndReads() throws Exception {
        // 42 in register 6 should come back as "2A", its hex form, in the status view.
        robot.setRegisters(201, 6, (byte) 42);
        Activity board = board();
        ((EditText) board.findViewById(R.id.et_id)).setText("201");
        ((EditText) board.findViewById(R.id.et_address)).setText("6");
        ((EditText) board.findViewById(R.id.et_length)).setText("1");
        board.findViewById(R.id.btn_r).performClick();
        // 35 characters hold the first 12 bytes, two hex digits each with a space between them; C9
        // is the id 201, and 06 00 and 01 00 are address 6 and length 1, low byte first.
        assertEquals("FF FF FD 00 C9 07 00 02 06 00 01 00", ((TextView) board.findViewById(R.id.tv_instruction_packet)).getText().toString().substring(0, 35));
        assertEquals("2A", ((TextView) board.findViewById(R.id.tv_status_packet)).getText().toString());

        ((EditText) board.findViewById(R.id.et_address)).setText("46");
        ((EditText) board.findViewById(R.id.et_value)).setText("3");
        board.findViewById(R.id.btn_w).performClick();
        // Gives the write 100 ms to reach the served robot before its register is read back.
        Thread.sleep(100);
        assertEquals(3, robot.getRegisters(201, 46, 1)[0]);
    }

    @Test
    public void theUpdateCheckShowsWhatTheBoardReports() throws Exception {
        robot.setRegisters(201, 6, (byte) 3);
        robot.setRegisters(201, 9, (byte) 5);
        robot.setRegisters(201, 34, (byte) 1);
        robot.setRegisters(201, 25, (byte) 6);
        Activity board = board();
        board.findViewById(R.id.btn_update_check).performClick();
        TextView log = (TextView) board.findViewById(R.id.tv_update_check);
        String newImage = board.getString(R.string.update_info_new_image_emanual);
        // Polls up to 300 times with 20 ms sleeps, about 6 seconds, running the main looper each
        // time, until the new-image notice shows.
        for (int i = 0; i < 300 && !log.getText().toString().contains(newImage); i++) {
            Thread.sleep(20);
            Ui.idle();
        }
        // Register 9 is shown before register 6, as "5 / 3"; the failure message carries the whole
        // log.
        assertTrue(log.getText().toString(), log.getText().toString().contains(board.getString(R.string.update_info_img_prg_version) + "5 / 3"));
        assertTrue(log.getText().toString().contains(newImage));
    }

    @Test
    public void theWifiListComesFromTheScanResults() throws Exception {
        android.net.wifi.ScanResult lab = new android.net.wifi.ScanResult();
        lab.SSID = "robolab";
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(java.util.Collections.singletonList(lab));
        Activity board = board();
        // A touch-down on the name field opens the list of scanned networks to pick from.
        board.findViewById(R.id.networkName).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        Ui.pick("robolab");
        Ui.dialog().getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertEquals("robolab", ((EditText) board.findViewById(R.id.networkName)).getText().toString());
    }

    @Test
    public void rotationButtonsTurnTheStream() throws Exception {
        Activity board = board();
        // The stream page is loaded, from the board address setting, and the buttons come on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Once the page has loaded, the board's register 11 must read 3.
        assertEquals(3, robot.getRegisters(201, 11, 1)[0]);
        assertTrue(board.findViewById(R.id.btnRotate1).isEnabled());
        board.findViewById(R.id.btnRotate1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Six more seconds let the click reach the board, which must then hold 1 at register 46.
        assertEquals(1, robot.getRegisters(201, 46, 1)[0]);
    }
}
