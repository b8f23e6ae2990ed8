/*
 * Shows a loading image, then after one second or on Back opens HomeActivity and finishes, and
 * starts Bluetooth discovery on launch. Message 0 on mHandler drives the switch: initialize queues
 * it delayed, onBackPressed sends it at once, onDestroy drops it.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class SplashActivity extends Activity
{
	ImageView mImageView;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.splash);

		mImageView = (ImageView)findViewById(R.id.lodingPage);
		// The decoded bitmap is recycled in onDestroy.
		mImageView.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.loading_page)));

		initialize();
		// Discovery started here is cancelled in onDestroy. A phone without Bluetooth has no adapter.
		if (BluetoothAdapter.getDefaultAdapter() != null)
			BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}

	private void initialize()
	{
		mHandler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	public void onBackPressed()
	{
		// Back skips the one-second wait: the delayed message is dropped so that HomeActivity
		// opens once.
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessage(0);
	}

	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Finishing here means Back from HomeActivity does not return to the splash.
			startActivity(new Intent(SplashActivity.this, HomeActivity.class));
			finish();
		}
	};

	@Override
	protected void onDestroy()
	{  
		// Removes a still-pending switch so HomeActivity is not started after the splash is
		// destroyed.
		mHandler.removeMessages(0);
		if (BluetoothAdapter.getDefaultAdapter() != null)
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		((BitmapDrawable)mImageView.getDrawable()).getBitmap().recycle();
		super.onDestroy();
	}
}
