/*
 * Carries controller bytes over one of two transports, chosen by the constructor. The MAC
 * constructor opens an RFCOMM socket to the serial-port-profile UUID, blocks in connect until it
 * succeeds or throws IOException, and keeps the socket's streams. The no-argument constructor
 * leaves the streams null, so I/O goes to a UartService given later through setUartService. Each
 * I/O method tries the socket streams first, then the UART service.
 */
package com.prinotra.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth connection to the controller: a serial-port-profile socket for a MAC address, or the
 * BLE UART of UartService when made without one.
 */
public class BTConnection extends Connection {

	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothSocket mSocket;
	private InputStream mInput;
	private OutputStream mOutput;
	private UartService mUartService;

	public static boolean isEnableBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public BTConnection(String mac) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery is cancelled first because an ongoing discovery slows down an RFCOMM connect.
		adapter.cancelDiscovery();
		mSocket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
		mSocket.connect();
		mInput = mSocket.getInputStream();
		mOutput = mSocket.getOutputStream();
	}

	public BTConnection() {
	}

	@Override
	public void setUartService(UartService service) {
		mUartService = service;
	}

	@Override
	public void write(byte[] data) throws IOException {
		if (mOutput != null) {
			mOutput.write(data);
			mOutput.flush();
		} else if (mUartService != null) {
			mUartService.writeRXCharacteristic(data);
		} else {
			throw new IOException("not connected");
		}
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		if (mInput != null) {
			// Reads only what available() reports, so the call does not block; with nothing
			// waiting it returns 0 rather than -1.
			int n = Math.min(mInput.available(), buffer.length);
			return n > 0 ? mInput.read(buffer, 0, n) : 0;
		}
		return mUartService != null ? mUartService.read(buffer) : 0;
	}

	@Override
	public int available() throws IOException {
		if (mInput != null)
			return mInput.available();
		return mUartService != null ? mUartService.available() : 0;
	}

	@Override
	public void close() throws IOException {
		if (mSocket != null)
			mSocket.close();
		// Only the socket is closed here; a UART service stays set, so later calls go through it.
		mSocket = null;
		mInput = null;
		mOutput = null;
	}
}
