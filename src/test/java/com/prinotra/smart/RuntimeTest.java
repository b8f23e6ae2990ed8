package com.prinotra.smart;

import android.hardware.Camera;
import android.os.Looper;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.db.ControlTable;
import com.prinotra.smart.util.Dir;
import com.prinotra.standin.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTextToSpeech;
import android.speech.tts.TextToSpeech;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {

    Controller controller;
    SmartMaxActivity smart;

    @Before
    public void run() throws Exception {
        HomeTest.home();
        Dir.makeDir(RuntimeEnvironment.getApplication(), "walker");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        Robot.gestureService();
        controller = Robot.pair(true);
        SmartConnection.getInstance(RuntimeEnvironment.getApplication()).start(Robot.MAC);
        smart = Robolectric.buildActivity(SmartMaxActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The speech engine answers.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void screenSizeIsRead() throws Exception {
        Integer w = controller.read(ControlTable.CT_SCREEN_WIDTH, 2);
        System.out.println("WIDTH " + w);
        assertEquals(Integer.valueOf(smart.getWindowManager().getDefaultDisplay().getWidth()), w);
    }
}
