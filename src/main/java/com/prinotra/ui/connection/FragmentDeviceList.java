/*
 * Lists Bluetooth devices while the screen is resumed: the bonded ones first, then each one a
 * discovery scan reports through the ACTION_FOUND broadcast. addDevice fills the rows and mDevices
 * together, so a row's position is the index of its device. Tapping a row stores the device's
 * address, name and link type in the default preferences, then asks the hosting DeviceListActivity
 * to connect.
 */
package com.prinotra.ui.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The paired Bluetooth devices and those that discovery finds. A choice is saved as the device to
 * connect to and handed to DeviceListActivity.connect.
 */
public class FragmentDeviceList extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Kept in the same order as the adapter's rows; onItemClick maps a position to a device by
	 * that order.
	 */
	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mAdapter;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starting empty on each resume keeps both lists aligned and drops devices from an earlier
		// scan.
		mDevices.clear();
		mAdapter.clear();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter or Bluetooth off, neither the receiver nor discovery starts, the same
		// check that onPause makes before undoing them.
		if (adapter == null || !adapter.isEnabled())
			return;
		for (BluetoothDevice device : adapter.getBondedDevices())
			addDevice(device);
		getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		adapter.startDiscovery();
	}

	@Override
	public void onPause() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			adapter.cancelDiscovery();
			getActivity().unregisterReceiver(mReceiver);
		}
		super.onPause();
	}

	private void addDevice(BluetoothDevice device) {
		// BluetoothDevice equality is by address, so a bonded device that discovery finds again is
		// not listed twice.
		if (device == null || mDevices.contains(device))
			return;
		mDevices.add(device);
		// A device's name can be null before it is resolved; its row then shows an empty line
		// above the address.
		mAdapter.add((device.getName() == null ? "" : device.getName()) + "\n" + device.getAddress());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BluetoothDevice device = mDevices.get(position);
		// Only an LE-only device is stored as BLE; classic, dual-mode and unknown types are stored
		// as TYPE_BT_20. commit writes synchronously, so the values are saved before connect runs.
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit()
				.putString(DeviceListActivity.PREF_EXTRA_DEVICE_ADDRESS, device.getAddress())
				.putString(DeviceListActivity.PREF_EXTRA_DEVICE_NAME, device.getName())
				.putString(DeviceListActivity.PREF_BLUETOOTH_TYPE, device.getType() == BluetoothDevice.DEVICE_TYPE_LE
						? DeviceListActivity.TYPE_BT_BLE : DeviceListActivity.TYPE_BT_20)
				.commit();
		((DeviceListActivity) getActivity()).connect(device.getAddress());
	}
}
