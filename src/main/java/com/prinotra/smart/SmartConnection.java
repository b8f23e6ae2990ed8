/*
 * Opens a Bluetooth connection to a MAC address, stores it in the application object, and starts a
 * daemon thread that feeds incoming bytes to a SmartHandler. The application's mConnection field
 * acts as the reader's ownership marker. Once it points at a different connection, the old reader
 * stops and its errors are no longer reported. Success, failure and a later drop are each
 * announced as a broadcast.
 */
package com.prinotra.smart;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.sdk.connection.Connection;

/**
 * Opens the Bluetooth connection to the controller, keeps it in ApplicationROBOTIS and feeds what
 * arrives to the SmartHandler. Broadcasts ACTION_ACL_CONNECTED or ACTION_ACL_NOT_CONNECTED.
 */
public class SmartConnection {

	private static SmartConnection sInstance;

	private final Context mContext;
	private final SmartHandler mHandler;

	SmartConnection(Context context, SmartHandler handler) {
		// The application context is kept because start casts it to ApplicationROBOTIS.
		mContext = context.getApplicationContext();
		mHandler = handler;
	}

	public static synchronized SmartConnection getInstance(Context context) {
		if (sInstance == null)
			sInstance = new SmartConnection(context, SmartHandler.getInstance(context));
		return sInstance;
	}

	/** Connects off the main thread. */
	public void connectToAccessory(final String mac) {
		// start blocks while connecting, so it runs on a fresh thread here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				start(mac);
			}
		}).start();
	}

	/** Connects to mac and starts reading; blocks until connected or failed. */
	public boolean start(String mac) {
		final ApplicationROBOTIS app = (ApplicationROBOTIS) mContext;
		try {
			final Connection connection = new BTConnection(mac);
			app.mConnection = connection;
			app.mConnected = true;
			// Drops any partial packet buffered from an earlier link.
			mHandler.clearData();
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] buffer = new byte[1024];
					try {
						while (app.mConnection == connection) {
							// While the handler disallows communication, nothing is read and the
							// loop sleeps 5 ms. This leaves the incoming bytes on the connection
							// for other readers.
							int n = mHandler.isAllowed() ? connection.read(buffer) : 0;
							if (n > 0)
								mHandler.onReceive(buffer, n);
							else
								Thread.sleep(5);
						}
					} catch (Exception e) {
						// Only the connection still stored in the application reports a drop, so a
						// replaced link fails silently.
						if (app.mConnection == connection) {
							app.mConnected = false;
							mContext.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED));
						}
					}
				}
			});
			reader.setDaemon(true);
			reader.start();
			mContext.sendBroadcast(new Intent("ACTION_ACL_CONNECTED"));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			app.mConnected = false;
			mContext.sendBroadcast(new Intent("ACTION_ACL_NOT_CONNECTED"));
			// The toast is posted to the main looper because start may run on a background thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		}
	}

	static void disconnect(Context context) {
		((ApplicationROBOTIS) context.getApplicationContext()).onTerminate();
	}
}
