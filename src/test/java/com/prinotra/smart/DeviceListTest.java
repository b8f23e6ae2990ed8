/*
 * Robolectric tests of DeviceListActivity. Launched with no other set-up, it is expected to start
 * the system request to enable Bluetooth. After Robot.pair(false), its pager's first list holds
 * one row. Tapping that row either finishes the screen with the address and Bluetooth type saved
 * in the default shared preferences, or shows the unable-to-connect toast and stays open.
 * Connection results arrive off the main thread, so both tests alternate idling the main looper
 * with short sleeps until the expected result shows or a cap is reached.
 */
package com.prinotra.smart;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.ui.connection.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /**
     * Takes the list as child 0 of the pager. This holds only while the pager's first page is the
     * list view itself, so changing the pager's layout or page order breaks every test that uses
     * this helper.
     */
    static ListView deviceList(DeviceListActivity activity) {
        return (ListView) ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getChildAt(0);
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        DeviceListActivity activity = Robolectric.setupActivity(DeviceListActivity.class);
        // getNextStartedActivity returns and removes the first intent that has not yet been read,
        // so the enable request must be the first activity started during setup.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aChosenDeviceIsSavedAndConnected() throws Exception {
        Robot.pair(false);
        DeviceListActivity activity = Robolectric.setupActivity(DeviceListActivity.class);
        ListView list = deviceList(activity);
        // The count comes from the adapter, so it is known before any row views exist.
        assertEquals(1, list.getAdapter().getCount());
        // The row reads dark on the list's white background.
        shadowOf(list).populateItems();
        // populateItems above builds the row views; without it getChildAt(0) would be null. The
        // text colour's red channel must be below 0x80, half of its 0 to 255 range.
        assertTrue(Color.red(((TextView) list.getChildAt(0)).getCurrentTextColor()) < 0x80);
        shadowOf(list).performItemClick(0);
        Robot.awaitConnected();
        // Waits at most 100 rounds of 10 ms plus idling time for the activity to finish. The
        // assertion after the loop turns a timeout into a failure instead of a hang.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        // Both keys are read with a null default, so a missing key fails the comparison instead of
        // matching a fallback.
        assertEquals(Robot.MAC, PreferenceManager.getDefaultSharedPreferences(activity).getString(DeviceListActivity.PREF_EXTRA_DEVICE_ADDRESS, null));
        assertEquals(DeviceListActivity.TYPE_BT_20, PreferenceManager.getDefaultSharedPreferences(activity).getString(DeviceListActivity.PREF_BLUETOOTH_TYPE, null));
    }

    @Test
    public void aFailedConnectionGivesItsToast() throws Exception {
        Robot.pair(false);
        // A closed socket refuses to connect.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Robot.MAC).createRfcommSocketToServiceRecord(BTConnection.SPP_UUID).close();
        // The controller is kept so the same activity can be read again after the click.
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        shadowOf(deviceList(controller.get())).performItemClick(0);
        // Polls up to 200 rounds of 10 ms until any toast appears. The next line then checks that
        // toast's text.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(controller.get().getString(R.string.unable_to_connect), ShadowToast.getTextOfLatestToast());
        // Unlike the successful connection, a failed one must leave the screen open.
        assertFalse(controller.get().isFinishing());
    }
}
