/*
 * Robolectric tests of the launch path, in which MainActivity handles permissions, SplashActivity
 * waits, and HomeActivity opens. Each test builds the activities itself, follows the intent the
 * previous one started, and advances the main looper's clock by one second so the splash's delayed
 * step runs.
 */
package com.prinotra.smart;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * These are granted to the application before MainActivity starts, so it can go straight to
     * the splash instead of asking.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.VIBRATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_WIFI_STATE};

    @Test
    public void grantedLaunchGoesThroughSplashToHome() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Main finishes once it has started the splash, so Back does not return to it.
        assertTrue(main.isFinishing());

        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, splash).setup();
        // Advancing the looper clock by one second lets the splash start Home.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Intent home = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        // Home is built from the intent the splash started and shows its pager.
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertTrue(homeActivity.findViewById(R.id.pager) != null);
    }

    @Test
    public void aPhoneWithoutBluetoothStillReachesHome() {
        // With Bluetooth reported as unsupported, the splash still starts Home within the same
        // second.
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(HomeActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedLaunchCloses() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Request code 1 with empty arrays counts as nothing granted, and MainActivity finishes.
        main.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(main.isFinishing());
        // Only the system's permission dialog was started, never a screen of the app.
        Intent started;
        // Drains every started intent; an app screen would carry a component, so none may have
        // one.
        while ((started = shadowOf(main).getNextStartedActivity()) != null)
            assertNull(started.getComponent());
    }
}
