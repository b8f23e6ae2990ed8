/*
 * Robolectric tests for the single-function screens. Before each test, Ui.project sets up Home and
 * the "walker" project. Each test then opens one screen from the function editor's grid by its
 * name, drives it through its widgets or through sensors, a camera or a microphone set up by
 * Device, and reads back the screen's texts or what the system service received. Texts are
 * collected recursively under the view with id root, so assertions match whole label strings.
 * Tests that wait on sensor handlers or background threads sleep and idle the main looper so those
 * updates get posted.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.prinotra.smart.util.MidiMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's simple functions and sensors, each opened from the function grid. */
@RunWith(RobolectricTestRunner.class)
public class SimpleFunctionsTest {

    @Before
    public void project() throws Exception {
        Ui.project();
    }

    /**
     * Searches depth-first under the screen's root view and returns the first view of the type, or
     * null when there is none.
     */
    static <T extends android.view.View> T find(Activity a, Class<T> type) {
        return Ui.find(a.findViewById(R.id.root), type);
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() throws Exception {
        // Cameras are set up before the screen opens; the next test shows the same screen without
        // them.
        Device.cameras();
        FlashActivity flash = (FlashActivity) Ui.openFunction("Flash");
        Camera.Parameters parameters = flash.mCameraView.mCamera.getParameters();
        // The shadow camera is told that torch and off are supported, and the parameters are
        // written back so the screen sees these modes when the toggle changes.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
        flash.mCameraView.mCamera.setParameters(parameters);
        ToggleButton toggle = find(flash, ToggleButton.class);
        toggle.setChecked(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash.mCameraView.mCamera.getParameters().getFlashMode());
        toggle.setChecked(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash.mCameraView.mCamera.getParameters().getFlashMode());
    }

    @Test
    public void flashWithoutACameraSaysSo() throws Exception {
        // Without a camera, the screen shows the not-supported toast and disables its toggle.
        Activity flash = Ui.openFunction("Flash");
        assertEquals(flash.getString(R.string.not_support_the_device), ShadowToast.getTextOfLatestToast());
        assertFalse(find(flash, ToggleButton.class).isEnabled());
    }

    @Test
    public void timeShowsMinutesSinceMidnight() throws Exception {
        Activity time = Ui.openFunction("Time");
        java.util.Calendar now = java.util.Calendar.getInstance();
        // The expected text is hours × 60 + minutes; at 14:05, for example, it reads "845 mins".
        String mins = (now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)) + " mins";
        assertTrue(Ui.texts(time.findViewById(R.id.root)).contains(mins));
    }

    @Test
    public void timerSplitsSecondsIntoHoursMinutesAndSeconds() throws Exception {
        Activity timer = Ui.openFunction("Timer");
        // 3725 s is 1 h (3600) + 2 min (120) + 5 s, shown as 01:02:05; "+10" then moves the
        // SeekBar to 3735.
        find(timer, SeekBar.class).setProgress(3725);
        assertTrue(Ui.texts(timer.findViewById(R.id.root)).contains("3725 s (01:02:05)"));
        Ui.click(timer.findViewById(R.id.root), "+10");
        assertEquals(3735, find(timer, SeekBar.class).getProgress());
    }

    @Test
    public void touchMarksTheTouchedCell() throws Exception {
        Activity touch = Ui.openFunction("Touch");
        LinearLayout grid = (LinearLayout) touch.findViewById(R.id.root);
        // The cell is column 2 of row 1. A press paints it with the yellow border and a release
        // restores the white one.
        TextView cell = (TextView) ((LinearLayout) grid.getChildAt(1)).getChildAt(2);
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(R.drawable.border_yellow, shadowOf(cell.getBackground()).getCreatedFromResId());
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(R.drawable.border_white, shadowOf(cell.getBackground()).getCreatedFromResId());
    }

    @Test
    public void vibrationAndVolumePreviewTheirValue() throws Exception {
        Activity vibration = Ui.openFunction("Vibration");
        // Progress 30 gives a 300 ms vibration, so each SeekBar step is 10 ms.
        find(vibration, SeekBar.class).setProgress(30);
        find(vibration, Button.class).performClick();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        Activity volume = Ui.openFunction("Volume");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The volume SeekBar spans the music stream's range, and its button sets that stream to
        // the chosen step.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), find(volume, SeekBar.class).getMax());
        find(volume, SeekBar.class).setProgress(4);
        find(volume, Button.class).performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void decibelMeasuresTheMicrophone() throws Exception {
        Device.microphone();
        Activity decibel = Ui.openFunction("Decibel");
        // Sixty rounds of 50 ms (about three seconds) give the recording thread time to post
        // readings to the main looper.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            Ui.idle();
        }
        // The screen is paused through the controller openFunction kept, before its texts are
        // read.
        Ui.screen.pause();
        // A steady RMS of 1000 rises towards 58 dB as the smoothing fills.
        assertTrue(Ui.texts(decibel.findViewById(R.id.root)).toString(),
                Ui.texts(decibel.findViewById(R.id.root)).stream().anyMatch(t -> t.matches("\\d+") && Integer.parseInt(t) > 30));
    }

    @Test
    public void orientationLightAndMagneticFieldShowTheirReadings() throws Exception {
        // The sensors are set up before the screens open, ahead of the readings sent to them.
        Device.sensor(Sensor.TYPE_ACCELEROMETER);
        Device.sensor(Sensor.TYPE_MAGNETIC_FIELD);
        Device.sensor(Sensor.TYPE_LIGHT);
        Activity orientation = Ui.openFunction("Orientation");
        // Gravity on z alone means the phone lies flat, and a field in the y-z plane points along
        // y, so the heading reads 0.
        Device.send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f);
        assertTrue(Ui.texts(orientation.findViewById(R.id.root)).contains("0"));

        Activity light = Ui.openFunction("Light");
        // 123.6 lux is shown rounded, as 124.
        Device.send(Sensor.TYPE_LIGHT, 123.6f);
        assertTrue(Ui.texts(light.findViewById(R.id.root)).contains("124 lux"));

        Activity magnetic = Ui.openFunction("Magnetic field");
        // The field's magnitude is √(30² + 40²) = 50, shown as "50 uT".
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, 30f, 40f, 0f);
        assertTrue(Ui.texts(magnetic.findViewById(R.id.root)).contains("50 uT"));
    }

    @Test
    public void shakeAveragesFiveSamplesAndVibratesAboveTheThreshold() throws Exception {
        Device.sensor(Sensor.TYPE_ACCELEROMETER);
        Activity shake = Ui.openFunction("Shake");
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Two still samples 60 ms apart do not start a vibration.
        Device.send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 0f);
        Thread.sleep(60);
        Device.send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 0f);
        assertFalse(shadowOf(vibrator).isVibrating());
        // The sign flips before each send, so x runs -20, 20, -20, 20, -20. Five shaking samples
        // fill the average and push it over the threshold.
        float sign = 1;
        for (int i = 0; i < 5; i++) {
            Thread.sleep(60);
            sign = -sign;
            Device.send(Sensor.TYPE_ACCELEROMETER, 20f * sign, 0f, 0f);
        }
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void slopeSplitsAndClampsTheTilt() throws Exception {
        Device.sensor(Sensor.TYPE_ACCELEROMETER);
        Device.sensor(Sensor.TYPE_MAGNETIC_FIELD);
        Activity slope = Ui.openFunction("Slope");
        // Tipped back by just under 30 degrees, screen up: only "down" has a value, truncated.
        Device.send(Sensor.TYPE_ACCELEROMETER, 0f, -4.9f, 8.49f);
        // atan(4.9 / 8.49) is about 29.99°, which is why "Down" reads 29.
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f);
        // The expected list is every text under root in order: the heading, then a label and a
        // value for each direction.
        assertEquals(Arrays.asList("Fix the orientation", "Up", "0", "Left", "0", "Right", "0", "Down", "29"),
                Ui.texts(slope.findViewById(R.id.root)));
    }

    @Test
    public void instrumentChoiceIsKeptAndAPitchPlaysAMidiFile() throws Exception {
        // Every data source is reported as 500 ms long with no delay, so the player the screen
        // creates for the MIDI file can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Activity music = Ui.openFunction("Musical instrument");
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) music.findViewById(R.id.pager);
        Ui.click(pager, "Violin");
        // Picking Violin stores 40 under the musical_instrument key.
        assertEquals(40, android.preference.PreferenceManager.getDefaultSharedPreferences(music).getInt(music.getString(R.string.musical_instrument), -1));
        pager.setCurrentItem(1);
        Ui.idle();
        // Page 1 of the pager is titled OCTAVE and holds the octave slider.
        assertEquals("OCTAVE", pager.getAdapter().getPageTitle(1));
        // The octave chosen on the slider is the one the pitch plays in.
        Ui.find(pager, android.widget.SeekBar.class).setProgress(5);
        Ui.click(pager, MidiMaker.PITCHES_DES[9]);
        // Exactly one .mid file appears in the cache; its bytes equal MidiMaker.createMidiByte(41,
        // 5, 10) and begin with the MThd header of a standard MIDI file.
        File[] midi = music.getCacheDir().listFiles((dir, name) -> name.endsWith("mid"));
        assertEquals(1, midi.length);
        byte[] bytes = java.nio.file.Files.readAllBytes(midi[0].toPath());
        assertArrayEquals(MidiMaker.createMidiByte(41, 5, 10), bytes);
        assertEquals("MThd", new String(Arrays.copyOf(bytes, 4)));
    }
}
