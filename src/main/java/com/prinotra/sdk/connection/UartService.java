/*
 * Android bound service that keeps one BluetoothGatt per address in mGatts and is the byte source
 * and sink BTConnection falls back to. Use it in this order: initialize to get the adapter, then
 * connect, where the first address becomes the write target unless setAddress chose one. Wait for
 * the services-discovered broadcast, then call enableTXNotification so notified TX values are
 * appended to mReceived. writeRXCharacteristic sends only to the mAddress GATT, while read and
 * available drain mReceived under its lock because GATT callbacks add to it from another thread.
 */
package com.prinotra.sdk.connection;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.UUID;

/**
 * BLE UART (Nordic UART service): connects to one or more addresses, reports its state through
 * local com.prinotra.ble.* broadcasts, writes to the RX characteristic and buffers what the TX
 * characteristic notifies.
 */
public class UartService extends Service {

	public static final String ACTION_GATT_CONNECTED = "com.prinotra.ble.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.prinotra.ble.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.prinotra.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.prinotra.ble.ACTION_DATA_AVAILABLE";
	public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.prinotra.ble.DEVICE_DOES_NOT_SUPPORT_UART";
	public static final String EXTRA_ADDRESS = "com.prinotra.ble.EXTRA_ADDRESS";
	public static final String EXTRA_DATA = "com.prinotra.ble.EXTRA_DATA";

	public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mAdapter;
	/**
	 * Write target; set by setAddress, or by the first connect while it is still null.
	 */
	private String mAddress;
	/**
	 * Keyed by address; connecting again to an address overwrites its entry.
	 */
	private final HashMap<String, BluetoothGatt> mGatts = new HashMap<String, BluetoothGatt>();
	/**
	 * TX bytes notified but not yet read; guarded by synchronizing on the stream itself.
	 */
	private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Releases every GATT once clients unbind.
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		return mAdapter != null;
	}

	/** The address that writes go to. */
	public void setAddress(String address) {
		mAddress = address;
	}

	private void broadcast(String action, String address, byte[] data) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_ADDRESS, address);
		if (data != null)
			intent.putExtra(EXTRA_DATA, data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			// Discovery starts on every connect; its result comes to onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast(ACTION_GATT_CONNECTED, address, null);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcast(ACTION_GATT_DISCONNECTED, address, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only a successful discovery is broadcast; a failure sends nothing.
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcast(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress(), null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
				byte[] value = characteristic.getValue();
				synchronized (mReceived) {
					// Appended under the same lock read uses, since this runs on the GATT callback
					// thread.
					mReceived.write(value, 0, value.length);
				}
				broadcast(ACTION_DATA_AVAILABLE, gatt.getDevice().getAddress(), value);
			}
		}
	};

	public boolean connect(String address) {
		if (mAdapter == null || address == null)
			return false;
		if (mAddress == null)
			mAddress = address;
		// autoConnect false asks for a direct connection now instead of waiting for the device to
		// appear.
		BluetoothGatt gatt = mAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		if (gatt == null)
			return false;
		mGatts.put(address, gatt);
		return true;
	}

	public void disconnect() {
		for (BluetoothGatt gatt : mGatts.values())
			gatt.disconnect();
	}

	public void close(String address) {
		BluetoothGatt gatt = mGatts.remove(address);
		if (gatt != null)
			gatt.close();
	}

	public void close() {
		for (BluetoothGatt gatt : mGatts.values())
			gatt.close();
		mGatts.clear();
	}

	public void enableTXNotification(String address) {
		BluetoothGatt gatt = mGatts.get(address);
		// Any missing link, whether no GATT for the address, no UART service or no TX
		// characteristic, is reported as DEVICE_DOES_NOT_SUPPORT_UART.
		BluetoothGattService service = gatt == null ? null : gatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(TX_CHAR_UUID);
		if (tx == null) {
			broadcast(DEVICE_DOES_NOT_SUPPORT_UART, address, null);
			return;
		}
		// Enabling locally alone does not start notifications; writing the CCCD tells the
		// peripheral to send them.
		gatt.setCharacteristicNotification(tx, true);
		BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}

	public void writeRXCharacteristic(byte[] value) {
		// Only mAddress receives writes; other connected addresses get nothing.
		BluetoothGatt gatt = mGatts.get(mAddress);
		BluetoothGattService service = gatt == null ? null : gatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(RX_CHAR_UUID);
		if (rx == null) {
			broadcast(DEVICE_DOES_NOT_SUPPORT_UART, mAddress, null);
			return;
		}
		rx.setValue(value);
		gatt.writeCharacteristic(rx);
	}

	public int available() {
		synchronized (mReceived) {
			return mReceived.size();
		}
	}

	public int read(byte[] buffer) {
		synchronized (mReceived) {
			// Takes up to buffer.length bytes from the front and keeps the rest in order: with 30
			// buffered and a 20-byte buffer, 20 are returned and 10 stay.
			byte[] all = mReceived.toByteArray();
			int n = Math.min(all.length, buffer.length);
			System.arraycopy(all, 0, buffer, 0, n);
			mReceived.reset();
			mReceived.write(all, n, all.length - n);
			return n;
		}
	}
}
