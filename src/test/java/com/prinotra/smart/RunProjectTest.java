/*
 * Checks what a click on a project card in Home does in three Bluetooth states: adapter off,
 * device paired but not saved, and a saved paired device. Each test builds Home with one project
 * folder, moves to the pager's last page and clicks the card by its text.
 */
package com.prinotra.smart;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Running a project from a Home card: Bluetooth, the saved device and the auto-connection. */
@RunWith(RobolectricTestRunner.class)
public class RunProjectTest {

    HomeActivity customTab() throws Exception {
        Ui.clean();
        // An empty project folder named walker is made before Home is built, and the tests then
        // click the text walker.
        new File(ApplicationROBOTIS.SMART_DIR + "/SMART/Custom/walker").mkdirs();
        HomeActivity home = HomeTest.home();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // The last page is selected and the looper idled so that its views exist before the click.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    void clickWalker(HomeActivity home) {
        Ui.click(home.findViewById(R.id.pager), "walker");
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() throws Exception {
        HomeActivity home = customTab();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        clickWalker(home);
        assertEquals(home.getString(R.string.enable_bluetooth_then_run_again), ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void noSavedDeviceAsksToConnectFirst() throws Exception {
        // pair(false) pairs the device but stores no address in the preferences.
        Robot.pair(false);
        HomeActivity home = customTab();
        clickWalker(home);
        assertEquals(home.getString(R.string.connect_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedDeviceConnectsAndOpensTheRuntime() throws Exception {
        Robot.pair(true);
        HomeActivity home = customTab();
        clickWalker(home);
        // Waits for the app's connected flag before checking the started activity and the project
        // name.
        Robot.awaitConnected();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SmartMaxActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("walker", ApplicationROBOTIS.PROJECT_NAME);
    }
}
