/*
 * Hosts the device list in a single-page ViewPager with a tab indicator, asks the system to enable
 * Bluetooth if it is off, and connects to an address passed to connect. On resume, the application
 * object's onTerminate is called before the page is reset. A connection runs in the
 * ConnectToDevice task: onPreExecute calls onTerminate if the application reports a live
 * connection, doInBackground waits for that flag to clear and then starts SmartConnection, and
 * onPostExecute closes the activity only when the start succeeded. The result code is set to
 * RESULT_OK before the attempt begins.
 */
package com.prinotra.ui.connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.smart.R;
import com.prinotra.smart.SmartConnection;
import com.prinotra.viewpagerindicator.TabPageIndicator;

public class DeviceListActivity extends AppCompatActivity {

    // Values for Bluetooth Type
    public static final String TYPE_BT_BLE = "type_bt_ble";

    // Preference keys : 블루투스 연결정보를 저장하는 PREFERENCES 의 key
    public static final String PREF_EXTRA_DEVICE_NAME = "extra_device_name";
    public static final String PREF_EXTRA_DEVICE_ADDRESS = "extra_device_address";
    public static final String PREF_BLUETOOTH_TYPE = "bluetooth_type";

    public static final String PREF_FILTER = "filter";

	public static final int REQ_CODE = 1;

    public static final String TYPE_BT_20 = "type_bt_20";

    // 블루투스 연결정보를 저장하는 PREFERENCES
    SharedPreferences mPref;

    /**
     * Kept so that the background task can hand this activity to SmartConnection.getInstance.
     */
    Activity mActivity;
    boolean mIsGoClicked = false;
    String[] mAddress = null;

    // device list fragment
    FragmentDeviceList mFragmentDeviceList;

    // google Tab
    TabPageIndicator mIndicator;
    ViewPager mViewPager;
    FragmentAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // init
		mActivity = this;
        mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        setContentView(R.layout.list_view_fragment);

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

        Log.i("ROBOTIS", "### isNavigationBar() : " + isNavigationBar());
        // Without a system navigation bar, the window is switched to fullscreen.
        if (isNavigationBar()) {
            int resourceId = getApplicationContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }

        // display back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFragmentDeviceList = new FragmentDeviceList();

        mAdapter = new FragmentAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);

        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    mViewPager.getCurrentItem();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int index) {
            }
        });

        // request to turn on bluetooth device
        if(!BTConnection.isEnableBluetooth()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

	@Override
    protected void onResume() {
        super.onResume();
        ((ApplicationROBOTIS)getApplication()).onTerminate();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored type defaults to TYPE_BT_20 when missing; either value selects page 0, the
        // only page the adapter provides.
        String type = pref.getString(DeviceListActivity.PREF_BLUETOOTH_TYPE, DeviceListActivity.TYPE_BT_20);
        if(TYPE_BT_BLE.equalsIgnoreCase(type)) {
            mViewPager.setCurrentItem(0);
        } else {
        	mViewPager.setCurrentItem(0);
        }
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean isNavigationBar() {
        // getIdentifier returns 0 when the system has no such boolean resource, and that case
        // counts as no navigation bar.
        int id = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && getResources().getBoolean(id);
    }

    class FragmentAdapter extends FragmentPagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Only index 0 maps to a fragment; getCount reports 1, so the pager asks for no other
            // index.
            switch (index) {
                case 0:
                    return mFragmentDeviceList;
            }

            return null;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return "Device";
            }

            return null;
        }
    }

    public void connect(String address) {
        // RESULT_OK is set before the attempt, so the caller receives it even if the connection
        // then fails.
        setResult(Activity.RESULT_OK);
        connectToDevice(address);
    }

    public void connect(String[] address) {
        // Below KitKat the multi-address form is refused with a toast; otherwise only the first
        // element is used, so the array must hold at least one address.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Toast.makeText(getApplicationContext(), getString(R.string.not_supported_bt_410), Toast.LENGTH_SHORT).show();
        } else {
            setResult(Activity.RESULT_OK);
            connectToDevice(address[0]);
        }
    }

    private void connectToDevice(String address) {
        // From Honeycomb on, the thread pool executor lets this task run alongside other
        // AsyncTasks; the two trailing nulls are passed, but only address[0] is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Log.i("ROBOTIS", "### connectToDevice 01 : " + address);
            new ConnectToDevice().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address, null, null);
        } else {
            Log.i("ROBOTIS", "### connectToDevice 02 : " + address);
            new ConnectToDevice().execute(address, null, null);
        }
    }

    private class ConnectToDevice extends AsyncTask<String, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main
         * thread after the background work ends.
         */
        private boolean mConnected = false;
        @Override
        protected void onPostExecute(Void result) {
            if(mConnected){
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i("ROBOTIS", "### DeviceListActivity onPreExecute : " + ((ApplicationROBOTIS) getApplicationContext()).mConnected);
            // connect 여부에 따라 disconnect 수행.
            if (((ApplicationROBOTIS) getApplicationContext()).mConnected) {
                ((ApplicationROBOTIS) getApplication()).onTerminate();
            }
        }

        @Override
        protected Void doInBackground(String... address) {
            // Polls the application's mConnected flag up to 100 times at 50 ms intervals, so the
            // wait lasts at most about 5 seconds; after that, start is called even if the old
            // connection still reports connected.
            for (int i = 0; i < 100; i++) {
                if (!((ApplicationROBOTIS) getApplicationContext()).mConnected)
                    break;
                try {
                    // An interrupted sleep is ignored and the loop moves on to the next check.
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
            // start reports whether the link came up, and that value decides in onPostExecute
            // whether the activity finishes.
            mConnected = SmartConnection.getInstance(mActivity).start(address[0]);
            Log.i("ROBOTIS", "### DeviceListActivity doInBackground : " + mConnected);
            return null;
        }
    }
}
