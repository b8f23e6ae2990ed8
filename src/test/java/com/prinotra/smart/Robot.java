package com.prinotra.smart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.standin.Controller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: a robot whose controller, the stand-in, waits at the end of the Bluetooth socket. */
public class Robot {
    public static final String MAC = "00:11:22:33:44:55";

    /** Turns Bluetooth on, pairs the robot and, with save, stores it as the device to connect to. */
    public static Controller pair(boolean save) throws Exception {
        // The singletons outlive a test, and each test has an application of its own.
        for (Class<?> c : new Class<?>[]{SmartConnection.class, SmartHandler.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        if (save)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("extra_device_address", MAC).putString("bluetooth_type", "type_bt_20").commit();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BTConnection.SPP_UUID);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        return new Controller(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(), new Runnable() {
            @Override
            public void run() {
                shadowOf(Looper.getMainLooper()).idle();
            }
        });
    }

    /** Lets bindService reach a running gesture recognition service, as the device would. */
    public static com.prinotra.gestures.GestureRecognitionService gestureService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.Intent intent = new android.content.Intent("com.prinotra.smart.gestures.GESTURE_RECOGNIZER").setPackage(app.getPackageName());
        com.prinotra.gestures.GestureRecognitionService service =
                org.robolectric.Robolectric.buildService(com.prinotra.gestures.GestureRecognitionService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new android.content.ComponentName(app, com.prinotra.gestures.GestureRecognitionService.class), service.onBind(intent));
        return service;
    }

    /** Runs the main looper until the app holds a connection, or fails after 5 s. */
    public static void awaitConnected() throws InterruptedException {
        ApplicationROBOTIS app = (ApplicationROBOTIS) RuntimeEnvironment.getApplication();
        for (int i = 0; i < 500 && !app.mConnected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The connecting thread broadcasts once it has set the flag.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        if (!app.mConnected)
            throw new AssertionError("not connected");
    }
}
