/*
 * Runs SmartMaxActivity against a controller at the far end of a simulated Bluetooth socket,
 * checking that control-table writes act on the phone and that reads report its state. The setup
 * puts one item of each kind in the database, sets up cameras, sensors, the gesture service and
 * media info, pairs and connects, then builds the activity and completes the speech engine's
 * start. Most tests write an address and read it back, which also waits for the write to be
 * handled. They then look at the effect through Robolectric shadows or the activity's private
 * fields.
 */
package com.prinotra.smart;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import com.afollestad.materialdialogs.DialogAction;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.smart.db.ControlTable;
import com.prinotra.smart.db.DBHelper;
import com.prinotra.standin.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SmartMaxActivity driven by the stand-in controller over the Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {

    Controller controller;
    ActivityController<SmartMaxActivity> screen;
    /**
     * The gesture recognition service that bindService hands to the app, kept so that a test can
     * bind to it directly.
     */
    com.prinotra.gestures.GestureRecognitionService gestures;

    /**
     * Takes column names and values in turn and stores each value as a string, so an odd number of
     * arguments fails on the missing value.
     */
    static void row(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        new DBHelper(RuntimeEnvironment.getApplication(), "").getWritableDB().insert(table, null, values);
    }

    @Before
    public void run() throws Exception {
        Ui.project();
        ApplicationROBOTIS app = (ApplicationROBOTIS) RuntimeEnvironment.getApplication();
        // One 8x8 PNG serves as both the background and the foreground image of item 1; its rows
        // give the name sky.png but the path of this file.
        File sky = new File(app.IMAGE_BG_DIR, "sky.png_hidden");
        FileOutputStream out = new FileOutputStream(sky);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        row("media", "item_no", 1, "type", MediaListActivity.MEDIA_TYPE_BG_IMAGE, "file_name", "sky.png", "path", sky.getPath());
        row("media", "item_no", 1, "type", MediaListActivity.MEDIA_TYPE_FG_IMAGE, "file_name", "sky.png", "dpi", 160, "path", sky.getPath());
        row("text", "item_no", 1, "text", "hello robot");
        row("app", "item_no", 1, "title", "Paint", "package_name", "org.example.paint");
        File song = new File(app.AUDIO_DIR, "song.wav");
        // The audio and video files are empty; the provider set below gives every source its media
        // info.
        new FileOutputStream(song).close();
        row("media", "item_no", 1, "type", MediaListActivity.MEDIA_TYPE_AUDIO, "file_name", "song.wav", "path", song.getPath());
        File clip = new File(app.VIDEO_DIR, "clip.mp4");
        new FileOutputStream(clip).close();
        row("media", "item_no", 1, "type", MediaListActivity.MEDIA_TYPE_VIDEO, "file_name", "clip.mp4", "path", clip.getPath());
        // The cameras, the three sensors the tests feed, the gesture service and the media info
        // are all set up before the activity is built.
        Device.cameras();
        Device.sensor(Sensor.TYPE_LIGHT);
        Device.sensor(Sensor.TYPE_MAGNETIC_FIELD);
        Device.sensor(Sensor.TYPE_ACCELEROMETER);
        gestures = Robot.gestureService();
        // MediaInfo(500, 0) makes every source report a 500 ms length and prepare with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        controller = Robot.pair(true);
        // The connection starts from the saved address before the activity is built, so the screen
        // opens on a live link.
        SmartConnection.getInstance(app).start(Robot.MAC);
        screen = Robolectric.buildActivity(SmartMaxActivity.class).setup();
        // Two seconds of looper time let delayed start-up work run before the first test packet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The speech engine answers.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Writes and reads the address back, so that the write has been handled. */
    Integer write(int address, int value, int length) throws Exception {
        // Returns null if no reply comes within the controller's timeout, which the asserts then
        // report as a mismatch.
        controller.write(address, value, length);
        return controller.read(address, length);
    }

    @Test
    public void displayShowsTheBackgroundOfAnItemThatExists() throws Exception {
        // Item 1 has a background row, so 1 is kept; there is no item 5, so the address reads back
        // as 0 instead.
        assertEquals(Integer.valueOf(1), write(ControlTable.CT_DISPLAY_BG, 1, 1));
        assertEquals(Integer.valueOf(0), write(ControlTable.CT_DISPLAY_BG, 5, 1));
        // The screen width is the default display's width, read as a 2-byte value.
        assertEquals(Integer.valueOf(screen.get().getWindowManager().getDefaultDisplay().getWidth()), controller.read(ControlTable.CT_SCREEN_WIDTH, 2));
    }

    @Test
    public void soundSpeaksSetsTheVolumeAndKeepsThePitch() throws Exception {
        controller.write(ControlTable.CT_TTS, 1, 1);
        // The read waits until the speech write has been handled; the spoken text is item 1's text
        // row.
        controller.read(ControlTable.CT_TTS, 1);
        assertEquals("hello robot", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        assertEquals(Integer.valueOf(5), write(ControlTable.CT_VOLUME, 5, 1));
        assertEquals(5, ((AudioManager) screen.get().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        // The pitch is kept at its own address; the audio players' addresses are left alone.
        assertEquals(Integer.valueOf(2), write(ControlTable.CT_PLAY_AUDIO_1_PITCH, 2, 1));
        assertEquals(Integer.valueOf(0), controller.read(ControlTable.CT_PLAY_AUDIO_1, 1));
        assertEquals(Integer.valueOf(3), write(ControlTable.CT_PLAY_AUDIO_2_PITCH, 3, 1));
        assertEquals(Integer.valueOf(0), controller.read(ControlTable.CT_PLAY_AUDIO_2, 1));
    }

    @Test
    public void sensorsAreReadBack() throws Exception {
        Device.send(Sensor.TYPE_LIGHT, 120.4f);
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, 30f, 40f, 0f);
        // 120.4 reads as 120, and the field (30, 40, 0) reads as its magnitude, sqrt(900 + 1600) =
        // 50.
        assertEquals(Integer.valueOf(120), controller.read(ControlTable.CT_SENSOR_LIGHT, 2));
        assertEquals(Integer.valueOf(50), controller.read(ControlTable.CT_SENSOR_MAGNETIC_FIELD, 2));
    }

    @Test
    public void phoneFunctionsVibrateLaunchAndTime() throws Exception {
        assertEquals(Integer.valueOf(10), write(ControlTable.CT_VIBRATION, 10, 1));
        Vibrator vibrator = (Vibrator) screen.get().getSystemService(Context.VIBRATOR_SERVICE);
        // A written 10 gives a vibration of 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        // The package manager is set to resolve a launcher intent for the app row's package and to
        // list that package as installed; writing app item 1 then starts it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.paint");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.paint";
        info.activityInfo.name = "org.example.paint.Main";
        shadowOf(screen.get().getPackageManager()).addResolveInfoForIntent(launch, info);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "org.example.paint";
        shadowOf(screen.get().getPackageManager()).installPackage(pkg);
        assertEquals(Integer.valueOf(1), write(ControlTable.CT_RUN_APP, 1, 1));
        assertEquals("org.example.paint", shadowOf(screen.get()).getNextStartedActivity().getComponent().getPackageName());

        controller.write(ControlTable.CT_TIMER, 300, 2);
        int left = controller.read(ControlTable.CT_TIMER, 2);
        // The timer counts down from 300, so one tick may pass before the read; after writing 0 it
        // reads back 0.
        assertTrue(left >= 299 && left <= 300);
        controller.write(ControlTable.CT_TIMER, 0, 2);
        assertEquals(Integer.valueOf(0), controller.read(ControlTable.CT_TIMER, 2));

        java.util.Calendar now = java.util.Calendar.getInstance();
        int minutes = controller.read(ControlTable.CT_CURRENT_TIME, 2);
        // The current time is minutes since midnight, so 13:45 gives 13 * 60 + 45 = 825; a
        // tolerance of 1 covers a minute turning over between the two reads.
        assertEquals(now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE), minutes, 1);
    }

    @Test
    public void userDataIsKeptAcrossARestart() throws Exception {
        assertEquals(Integer.valueOf(77), write(ControlTable.CT_USER_DATA, 77, 1));
        // The activity is destroyed and a new one is built as in the setup, with looper time and
        // the speech callback, so 77 must outlast the first activity.
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(SmartMaxActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Integer.valueOf(77), controller.read(ControlTable.CT_USER_DATA, 1));
    }

    @Test
    public void visionResultsAreRead() throws Exception {
        // Colour detection is switched on, and the value reads back as 3.
        assertEquals(Integer.valueOf(3), write(ControlTable.CT_CAMERA_FUNCTION, CameraDataView.FUNCTION_COLOR_DETECT, 1));
        Camera camera = ((CameraView) part("mCameraView")).mCamera;
        // One preview frame goes to the camera's callback, and the loop then waits up to about 2 s
        // (100 × 20 ms) for the static detected colour to become red.
        shadowOf(camera).invokePreviewCallback(Frames.red(Frames.grey(), 13));
        Ui.idle();
        for (int i = 0; i < 100 && CameraDataView.mDetectedColorIndex != ControlTable.COLORS.RED.index; i++) {
            Thread.sleep(20);
            Ui.idle();
        }
        assertEquals(Integer.valueOf(ControlTable.COLORS.RED.index), controller.read(ControlTable.CT_DETECTED_COLOR, 1));
        // The 13 given to Frames.red comes back at the face-detect area address.
        assertEquals(Integer.valueOf(13), controller.read(ControlTable.CT_FACE_DETECT_AREA, 1));
    }

    @Test
    public void anAddressOutsideTheTableGetsNoReply() throws Exception {
        controller.setTimeout(300);
        // 12345 is outside the table, so no status packet is sent and the read returns null after
        // 300 ms.
        assertNull(controller.read(12345, 1));
    }

    @Test
    public void aLostConnectionShowsTheDialogAndRetryReconnects() throws Exception {
        // After the shadow reset, next is built on a new socket for the same device; its read at
        // the end returns 0 only if the reconnected app answers over that socket.
        ShadowBluetoothDevice.reset();
        android.bluetooth.BluetoothSocket old = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Robot.MAC)
                .createRfcommSocketToServiceRecord(BTConnection.SPP_UUID);
        Controller next = new Controller(shadowOf(old).getOutputStreamSink(), shadowOf(old).getInputStreamFeeder(), Ui::idle);
        // The system reports that the link to the robot is gone.
        screen.get().sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED));
        // Idles and polls for the dialog for up to about 2 s (100 × 20 ms).
        for (int i = 0; i < 100 && Ui.dialog() == null; i++) {
            Thread.sleep(20);
            Ui.idle();
        }
        assertEquals(screen.get().getString(R.string.disconnected), Ui.dialog().getContentView().getText().toString());
        // The negative button is the retry action here; the test then waits for the connected flag
        // again.
        Ui.dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        Robot.awaitConnected();
        assertEquals(Integer.valueOf(0), next.read(ControlTable.CT_DISPLAY_BG, 1));
    }

    @Test
    public void touchesAreReadAsAreaAndCoordinates() throws Exception {
        // The arguments are down time, event time, action, x, y and meta state, so this is a touch
        // down at (5, 7), which reads back as area 1.
        screen.get().onTouch(null, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 7, 0));
        assertEquals(Integer.valueOf(5), controller.read(ControlTable.CT_TOUCH_X_1, 2));
        assertEquals(Integer.valueOf(7), controller.read(ControlTable.CT_TOUCH_Y_1, 2));
        assertEquals(Integer.valueOf(1), controller.read(ControlTable.CT_TOUCH_AREA_1, 1));
    }

    @Test
    public void voiceInputGivesTheItemNumberOfTheHeardText() throws Exception {
        // The read makes sure the write that starts listening has been handled before results are
        // delivered.
        controller.write(ControlTable.CT_VOICE_INPUT, 1, 1);
        controller.read(ControlTable.CT_VOICE_INPUT, 1);
        android.os.Bundle results = new android.os.Bundle();
        // The recogniser hears Hello Robot, which differs from item 1's text only in case, and
        // item 1 is reported.
        results.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<String>(java.util.Arrays.asList("Hello Robot")));
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        Ui.idle();
        assertEquals(Integer.valueOf(1), controller.read(ControlTable.CT_VOICE_INPUT_RESULT, 1));
    }

    @Test
    public void aRecognisedGestureIsRead() throws Exception {
        com.prinotra.gestures.IGestureRecognitionService service =
                com.prinotra.gestures.IGestureRecognitionService.Stub.asInterface(gestures.onBind(null));
        // The learned gesture is stored under identifier 3, which is what the gesture address
        // reads once the same movement is repeated outside learn mode.
        service.setIdentifier("3");
        service.startLearnMode("Smart", "wave");
        GestureTest.perform(12f, 16);
        service.stopLearnMode();
        GestureTest.perform(12f, 16);
        assertEquals(Integer.valueOf(3), controller.read(ControlTable.CT_GESTURE, 1));
    }

    @Test
    public void orientationMidiAndLeavingTheScreen() throws Exception {
        assertEquals(Integer.valueOf(1), write(ControlTable.CT_PHONE_ORIENTATION, 1, 1));
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.get().getRequestedOrientation());

        // The 4-byte write packs 10, 3 and 60 into its three low bytes; createMidiByte takes them
        // in reverse order, 60, 3, 10, and the one cache file ending in mid must hold exactly its
        // bytes.
        controller.write(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE, 10 | 3 << 8 | 60 << 16, 4);
        controller.read(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE, 1);
        File[] midi = screen.get().getCacheDir().listFiles((dir, name) -> name.endsWith("mid"));
        assertEquals(1, midi.length);
        assertTrue(java.util.Arrays.equals(com.prinotra.smart.util.MidiMaker.createMidiByte(60, 3, 10), java.nio.file.Files.readAllBytes(midi[0].toPath())));

        screen.get().onBackPressed();
        // Back shows a confirm dialog, and its positive button finishes the activity.
        assertEquals(screen.get().getString(R.string.exit_smart_activity_description), Ui.dialog().getContentView().getText().toString());
        Ui.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void bothAudioPlayersPlayTheirItem() throws Exception {
        // Both players take item 1 at the same time, and each keeps its value at its own address.
        assertEquals(Integer.valueOf(1), write(ControlTable.CT_PLAY_AUDIO_1, 1, 1));
        assertEquals(Integer.valueOf(1), write(ControlTable.CT_PLAY_AUDIO_2, 1, 1));
        assertEquals(Integer.valueOf(0), write(ControlTable.CT_PLAY_AUDIO_1, 0, 1));
    }

    @Test
    public void theNewestCaptureIsMailed() throws Exception {
        // An SMTP server on the loopback address is given port 0, and the port is read back from
        // the running server.
        com.icegreen.greenmail.util.GreenMail server = new com.icegreen.greenmail.util.GreenMail(
                new com.icegreen.greenmail.util.ServerSetup(0, "127.0.0.1", com.icegreen.greenmail.util.ServerSetup.PROTOCOL_SMTP));
        server.start();
        try {
            server.setUser("robot@gmail.com", "robot@gmail.com", "secret");
            // The mail.smtp host and port system properties are set to the local server.
            System.setProperty("mail.smtp.host", "127.0.0.1");
            System.setProperty("mail.smtp.port", String.valueOf(server.getSmtp().getPort()));
            // The account name and password are stored in the preferences through Mail.encrypt.
            android.preference.PreferenceManager.getDefaultSharedPreferences(screen.get()).edit()
                    .putString("pref_data_1", com.prinotra.smart.util.Mail.encrypt("robot"))
                    .putString("pref_data_2", com.prinotra.smart.util.Mail.encrypt("secret")).commit();
            ApplicationROBOTIS app = (ApplicationROBOTIS) RuntimeEnvironment.getApplication();
            // There are two empty captures whose names sort in order, and the mail must name the
            // second one, the one that sorts later.
            new FileOutputStream(new File(app.CAPTURED_DIR, "20260101000000.jpg")).close();
            new FileOutputStream(new File(app.CAPTURED_DIR, "20261217000000.jpg")).close();
            controller.write(ControlTable.CT_SEND_GMAIL, 1, 1);
            // Polls for the first message for up to about 4 s (200 × 20 ms), idling the main
            // looper each round.
            for (int i = 0; i < 200 && server.getReceivedMessages().length == 0; i++) {
                Thread.sleep(20);
                Ui.idle();
            }
            String mail = com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(server.getReceivedMessages()[0]);
            assertTrue(mail.contains("20261217000000.jpg"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void videoAndTextFollowTheirWrites() throws Exception {
        assertEquals(Integer.valueOf(1), write(ControlTable.CT_PLAY_VIDEO, 1, 1));
        android.widget.VideoView video = (android.widget.VideoView) screen.get().findViewById(R.id.video);
        assertEquals(android.view.View.VISIBLE, video.getVisibility());
        assertTrue(video.isPlaying());
        assertEquals(Integer.valueOf(1), write(ControlTable.CT_PLAY_VIDEO_PAUSE, 1, 1));
        assertTrue(!video.isPlaying());


        // The low byte lands at CT_DISPLAY_TEXT_ITEM and the high byte at the next address,
        // CT_DISPLAY_TEXT_AREA, as the two reads show.
        controller.write(ControlTable.CT_DISPLAY_TEXT_ITEM, 1 | 13 << 8, 2);
        assertEquals(Integer.valueOf(1), controller.read(ControlTable.CT_DISPLAY_TEXT_ITEM, 1));
        assertEquals(Integer.valueOf(13), controller.read(ControlTable.CT_DISPLAY_TEXT_AREA, 1));
        // Item 13 has no row; the text of item 1 in area 2 is drawn all the same.
        controller.write(ControlTable.CT_DISPLAY_TEXT_ITEM, 2 | 1 << 8, 2);
        controller.read(ControlTable.CT_DISPLAY_TEXT_ITEM, 1);
        // drawnTexts records what the display view passes to drawText when it is drawn.
        assertTrue(drawnTexts((android.view.View) part("mDisplayView")).contains("hello robot"));
    }

    /** The texts a view draws. */
    static java.util.List<String> drawnTexts(android.view.View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        // Only the drawText(String, float, float, Paint) form is captured; text drawn through
        // other overloads is not recorded.
        view.draw(new android.graphics.Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void shakeIsReadBack() throws Exception {
        float sign = 1;
        // Seven readings 60 ms apart swing x between -20 and 20 with gravity on z; the first is
        // -20 because the sign flips before each send.
        for (int i = 0; i < 7; i++) {
            Thread.sleep(60);
            sign = -sign;
            Device.send(Sensor.TYPE_ACCELEROMETER, 20f * sign, 0f, 9.8f);
        }
        assertTrue(controller.read(ControlTable.CT_SENSOR_SHAKE, 1) > 0);
    }

    @Test
    public void slopeAndAzimuthAreReadBack() throws Exception {
        // Tipped back by just under 30 degrees, screen up.
        float[] gravity = {0f, -4.9f, 8.49f}, field = {20f, 20f, -40f};
        // atan(4.9 / 8.49) is about 29.99 degrees, so the downward slope reads at least 29 and the
        // upward slope reads 0.
        Device.send(Sensor.TYPE_ACCELEROMETER, gravity);
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, field);
        assertEquals(Integer.valueOf(0), controller.read(ControlTable.CT_SENSOR_SLOPE_U, 1));
        assertTrue(controller.read(ControlTable.CT_SENSOR_SLOPE_D, 1) >= 29);
        float[] rotation = new float[9], orientation = new float[3];
        android.hardware.SensorManager.getRotationMatrix(rotation, null, gravity, field);
        android.hardware.SensorManager.getOrientation(rotation, orientation);
        // The expected azimuth uses the same SensorManager calls, mapped into 0..360, so -45
        // becomes 315; a tolerance of 1 allows for rounding.
        double expected = (Math.toDegrees(orientation[0]) + 360) % 360;
        assertEquals(expected, controller.read(ControlTable.CT_SENSOR_ORIENTATION, 2), 1.0);
    }

    @Test
    public void aCaptureIsSavedAndTheRecordingGoesToItsFolder() throws Exception {
        assertEquals(Integer.valueOf(1), write(ControlTable.CT_CAMERA_CAPTURE, 1, 1));
        ApplicationROBOTIS app = (ApplicationROBOTIS) RuntimeEnvironment.getApplication();
        // Polls up to about 2 s until a file exists and the capture address has dropped back to 0;
        // the read is skipped while the folder is still empty.
        for (int i = 0; i < 100 && (new File(app.CAPTURED_DIR).list().length == 0 || controller.read(ControlTable.CT_CAMERA_CAPTURE, 1) != 0); i++)
            Thread.sleep(20);
        assertTrue(new File(app.CAPTURED_DIR).list()[0].endsWith(".jpg"));

        // A low-quality camcorder profile is registered for camera 0 before recording starts.
        org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_LOW,
                org.robolectric.shadows.ShadowCamcorderProfile.createProfile(10, 15, 1, 2, 56000, 15, 176, 144, 1, 12200, 8000, 1));
        assertEquals(Integer.valueOf(1), write(ControlTable.CT_CAMERA_RECORD, 1, 1));
        String output = shadowOf(((CameraView) part("mCameraView")).mMediaRecorder).getOutputPath();
        // The output must sit directly in the recorded folder and end in .3gp; the path itself is
        // the assert message.
        assertTrue(output, output.startsWith(app.RECORDED_DIR + "/") && output.endsWith(".3gp"));
        assertEquals(Integer.valueOf(0), write(ControlTable.CT_CAMERA_RECORD, 0, 1));
    }

    /** One of the screen's own parts. */
    Object part(String name) throws Exception {
        // getDeclaredField finds only fields declared in SmartMaxActivity itself, so a name from a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field field = SmartMaxActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen.get());
    }

    @Test
    public void displayItemsGoToTheirAreaOrTheFreePosition() throws Exception {
        // The first byte is the area, the second the item.
        controller.write(ControlTable.CT_DISPLAY_FG_ITEM, 4 | 1 << 8 | 5 << 16, 4);
        // The write puts 4, 1 and 5 at three consecutive addresses; the address after
        // CT_DISPLAY_FG_ITEM reads 1, and the foreground map then holds a non-empty bitmap.
        assertEquals(Integer.valueOf(1), controller.read(ControlTable.CT_DISPLAY_FG_AREA, 1));
        SmartMaxActivity.DisplayView display = (SmartMaxActivity.DisplayView) part("mDisplayView");
        assertTrue(display.fgMap.values().iterator().next().bitmap.getWidth() > 0);

        controller.write(ControlTable.CT_DISPLAY_SHAPE_ITEM, 2 | 1 << 8, 2);
        assertEquals(Integer.valueOf(2), controller.read(ControlTable.CT_DISPLAY_SHAPE_ITEM, 1));
        assertEquals(ShapeListActivity.SHAPE_TYPE_CIRCLE, display.shapeMap.values().iterator().next().shape);

        // X takes the low 16 bits and Y the high 16 bits, so Y reads back 200 two addresses later.
        controller.write(ControlTable.CT_DISPLAY_POSITION_X, 100 | 200 << 16, 4);
        assertEquals(Integer.valueOf(200), controller.read(ControlTable.CT_DISPLAY_POSITION_Y, 2));
        controller.write(ControlTable.CT_DISPLAY_NUMBER_ITEM, 0 | 7 << 8, 2);
        assertEquals(Integer.valueOf(7), controller.read(ControlTable.CT_DISPLAY_NUMBER_AREA, 1));
        SmartMaxActivity.DisplayData number = display.numberMap.values().iterator().next();
        assertEquals("7", number.text);
        // The number item shows its value 7 as text, at the position written just before it, (100,
        // 200).
        assertEquals(new android.graphics.Point(100, 200), number.position.point);
    }

    @org.robolectric.annotation.Implements(Camera.class)
    public static class CameraWithTorch extends org.robolectric.shadows.ShadowCamera {
        @org.robolectric.annotation.Implementation
        protected static Camera open(int id) {
            Camera camera = org.robolectric.shadows.ShadowCamera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            return camera;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = CameraWithTorch.class)
    public void theTorchFollowsItsWrites() throws Exception {
        Camera camera = ((CameraView) part("mCameraView")).mCamera;
        assertEquals(Integer.valueOf(1), write(ControlTable.CT_FLASH, 1, 1));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(Integer.valueOf(0), write(ControlTable.CT_FLASH, 0, 1));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void theDecibelLevelIsReadAndTheDebugOverlayShowsIt() throws Exception {
        // Polls for up to 5 s (100 × 50 ms) until the decibel level passes 30.
        Device.microphone();
        int level = 0;
        for (int i = 0; i < 100 && level <= 30; i++) {
            Thread.sleep(50);
            level = controller.read(ControlTable.CT_SENSOR_DECIBEL, 1);
        }
        assertTrue(String.valueOf(level), level > 30);

        // Bit 6 of the debug flags shows the decibel line.
        controller.write(ControlTable.CT_DEBUG, 1 << 6, 1);
        controller.read(ControlTable.CT_SCREEN_WIDTH, 2);
        android.view.View root = screen.get().getWindow().getDecorView();
        // The decor view is drawn once onto a canvas of its own size before its texts are
        // collected.
        root.draw(new android.graphics.Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(Ui.texts(root).toString(), Ui.texts(root).stream().anyMatch(t -> t.startsWith("Decibel: ")));
    }
}
