/*
 * Shows up to four offset images from the app's system directory, lets the user page through them,
 * and on Download drives a controller over the application's shared connection. The download
 * queries a model number, reads eight present positions, sends text commands to enter a download
 * mode, streams a 512-byte offset block plus a one-byte checksum, and reports the reply in a
 * toast. On creation the activity also opens Bluetooth, either classic (one address, built in an
 * AsyncTask) or LE (a bound UART service whose broadcast events set mConnected). mConnected,
 * mAddress, mAddressIndex and mConnectionMap are shared by the task, the service callback and the
 * receiver.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.sdk.connection.UartService;
import com.prinotra.smart.util.Offset;
import com.prinotra.ui.connection.BTConnectionDialog;
import com.prinotra.ui.connection.DeviceListActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class MotionOffsetActivity extends AppCompatActivity {

	public final static String PROJECT = "project";
	
	Activity mActivity;
	
	ImageView mIvOffset;
	ImageView mIvPrev;
	ImageView mIvNext;
	
	TextView mDescription;
	
	/**
	 * Holds absolute paths filled from slot 0 upward; the first missing file stops the filling, so
	 * the non-null entries always form a prefix, which the Next and Prev logic relies on.
	 */
	String[] mOffsetImages;
	/**
	 * The slot currently shown in mIvOffset; Next and Prev keep it inside the filled prefix by
	 * hiding themselves at the ends.
	 */
	int mIndex = 0;

	//Download
	Dynamixel mDxl;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Bluetooth Variable
	//////////////////////////////////////////////////////////////////////////////////////////////
	String[] mAddress = null;
	/**
	 * Chooses the branch doInBackground takes, "type_bt_20" or "type_bt_ble"; each connect
	 * overload sets it before starting the task.
	 */
	private String mTypeBT = null;
	/**
	 * Volatile because it is written on the main thread and in doInBackground, and polled by the
	 * busy-wait in sleep(int) on the task's thread.
	 */
	private volatile boolean mConnected = false;
	private Handler mHandler = null;
	/**
	 * Maps each address to whether its last reported state was connected; recreated for each
	 * connection attempt, and getConnectionCount counts its true values.
	 */
	private HashMap<String, Boolean> mConnectionMap;
	/**
	 * Index of the next entry in mAddress to connect on the LE path; advanced by the service
	 * callback and by each GATT connected event.
	 */
	int mAddressIndex = 0;


	////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.motion_offset);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mActivity = this;
		mHandler = new Handler();
		mDxl = new Dynamixel();
		// The download runnable checks this again before use, because connecting below replaces
		// the application's connection object.
		if( mDxl.getConnection() == null ){
			mDxl.setConnection(((ApplicationROBOTIS)getApplication()).mConnection);
		}
		
		mOffsetImages = new String[4];
		String project = ApplicationROBOTIS.SYSTEM_DIR
			+ "/" + ApplicationROBOTIS.PROJECT_NAME;

		// Looks for project + "_01.offset" through "_04.offset". For example, with _01 and _02
		// present and _03 missing, slots 0 and 1 get paths, the loop stops, and slots 2 and 3 stay
		// null.
		for( int i = 0; i < mOffsetImages.length; i++ )
		{
			String zeroPointPath = project + "_0" + (i+1) + ".offset";
			File file = new File(zeroPointPath);
			if ( !file.exists() ){
				break;
			}

			mOffsetImages[i] = file.getAbsolutePath();
		}

		mDescription = (TextView)findViewById(R.id.tvDescription);
		mDescription.setTextColor(Color.WHITE);

		// With no _01 file only the custom description is shown, and mIvOffset, mIvNext and
		// mIvPrev stay unassigned; onDestroy's catch absorbs the missing image view.
		if ( mOffsetImages == null || mOffsetImages[mIndex] == null ) {
			mDescription.setText( getString(R.string.motion_offset_desc_custom) );
		}else {
			mIvOffset = (ImageView) findViewById(R.id.ivOffset);
			mIvOffset.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(mOffsetImages[mIndex])));

			mIvNext = (ImageView) findViewById(R.id.ivNext);
			// Next appears only when a second image exists.
			mIvNext.setVisibility(mOffsetImages[1] != null ? View.VISIBLE : View.GONE);
			mIvNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Example with three images in slots 0 to 2: pressing Next from slot 1 makes
					// mIndex 2, slot 3 is null, so Next hides.
					mIndex++;
					// Next hides at the last image found: the last slot, index 3, or one before an
					// empty slot.
					if (mIndex >= mOffsetImages.length - 1 || mOffsetImages[mIndex + 1] == null) {
						mIvNext.setVisibility(View.GONE);
					}

					mIvPrev.setVisibility(View.VISIBLE);

					// The old bitmap is recycled before the next one is decoded; if an earlier
					// decode returned null, getBitmap gives null and the exception is only logged.
					try {
						BitmapDrawable bd = (BitmapDrawable) mIvOffset.getDrawable();
						bd.getBitmap().recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mIvOffset.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(mOffsetImages[mIndex])));
				}
			});

			mIvPrev = (ImageView) findViewById(R.id.ivPrev);
			mIvPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mIndex--;
					// Prev hides on reaching slot 0; Next is shown again because stepping back
					// always leaves a later image.
					if (mIndex <= 0) {
						mIvPrev.setVisibility(View.GONE);
					}

					mIvNext.setVisibility(View.VISIBLE);

					try {
						BitmapDrawable bd = (BitmapDrawable) mIvOffset.getDrawable();
						bd.getBitmap().recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}

					mIvOffset.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(mOffsetImages[mIndex])));
				}
			});
		}

		Button btnDownload = (Button)findViewById(R.id.btnMotionOffsetDownload);
		btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(getApplicationContext(), R.string.motion_offset_download_start, Toast.LENGTH_SHORT).show();
				// This Handler is created on the main thread inside the click listener, so the
				// whole download runnable, including its one-second waits, runs on the main thread
				// 500 ms after the toast.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// A reconnect may have replaced the application's connection since
							// onCreate, so mDxl is pointed at the current one.
							if( mDxl.getConnection() != ((ApplicationROBOTIS)getApplication()).mConnection ) {
								mDxl.setConnection(((ApplicationROBOTIS)getApplication()).mConnection);
							}
						
							byte[] MODEL = new byte[]{ (byte)0xFFFFFFFF, (byte)0xFFFFFFFF, (byte)0xFFFFFFFD, (byte)0x00, (byte)0xC8,
								(byte)0x03, (byte)0x00, (byte)0x01, (byte)0x3B, (byte)0xFA };
							// The query is sent twice, each time after clearing input and followed
							// by a wait of up to one second; the second clear discards the first
							// reply, so only input arriving after it is read.
							for( int i = 0; i < 2; i++ ) {
								mDxl.clearInputStream();
								mDxl.write(MODEL);
								sleep();
							}
							
							int[] data = mDxl.readInputStream();
							int model = 0;
							try {
								// The model is built little-endian from entries 9 and 10; for
								// example 0x72 and 0x01 give 0x172. A null or short reply throws
								// here and leaves model at 0.
								model = data[9] | (data[10] << 8);
							}catch( Exception ignore ) { }
							
							Log.i("ROBOTIS", "model data " + Arrays.toString(data));   
							Log.i("ROBOTIS", "model " + model);
							
							// Model 0 leaves edit mode but keeps the screen open; any other model
							// than 0x172 also closes the activity.
							if (model == 0 ) {
								Toast.makeText(getApplicationContext(), R.string.motion_offset_download_error_unknown_controller, Toast.LENGTH_SHORT).show();
								exitEditMode();
								return;
							}
							
							if (model != 0x172) {
								Toast.makeText(getApplicationContext(), R.string.motion_offset_download_error_invalid_controller, Toast.LENGTH_SHORT).show();
								exitEditMode();
								finish();
								return;
							}
							
							int[] presentPosition = new int[8];
							// The call is read with 156 and 16, tried up to three times and
							// stopping at the first non-null result; data stays null only if all
							// three attempts fail.
							for( int i = 0; i < 3; i++ ) {
								data = mDxl.read(SmartHandler.CONTROLLER_ID, 156, 16); 

								if( data != null ) break;
							}
							
							if( data == null ) {
								Toast.makeText(getApplicationContext(), R.string.motion_offset_read_present_position_error, Toast.LENGTH_SHORT).show();
								exitEditMode();
								return;
							}
							
							// Each position comes from two little-endian entries; for example
							// data[0]=0x00 and data[1]=0x02 give 0x200. A reply shorter than 16
							// entries throws into the outer catch.
							for (int i = 0; i < presentPosition.length; i++) {
								presentPosition[i] = data[2 * i] | (data[2 * i + 1] << 8);
							}
							
							// Three text commands go out in this order, each as clear, write, wait
							// and read; only the third reply is checked, and it must contain
							// "Ready" before the binary block is sent.
							mDxl.clearInputStream();
							mDxl.write("vE".getBytes());
							sleep();							
							mDxl.readInputStream();
							
							mDxl.clearInputStream();
							mDxl.write("Download\r".getBytes());
							sleep();
							mDxl.readInputStream();
							
							mDxl.clearInputStream();
							// "%x" formats 0x200 as "200", giving the line "ld 800D000 200\r";
							// 0x200 matches the 512 bytes written below.
							mDxl.write(String.format("ld 800D000 %x\r", 0x200).getBytes());
							sleep();
							data = mDxl.readInputStream();
							String response = getDataString(data);

							if( response == null ) {
								Toast.makeText(getApplicationContext(), R.string.motion_offset_ready_error, Toast.LENGTH_SHORT).show();
								exitEditMode();
								return;
							}else if( response.indexOf("Ready") < 0 )	{
								Toast.makeText(getApplicationContext(), R.string.motion_offset_ready_error, Toast.LENGTH_SHORT).show();
								exitEditMode();
								return;
							}
							
							mDxl.clearInputStream();
							
							// Only slots 3 to 10 of the 26 are filled, each with position minus
							// 0x200, and the rest stay 0. For example 0x220 gives 32 and 0x1F0
							// gives -16.
							int[] zeroPoint = new int[26];
							for (int i = 0; i < presentPosition.length; i++) {
								try {
									zeroPoint[3 + i] = presentPosition[i] - 0x200;
								} catch (Exception ignore) {
									zeroPoint[i] = 0;
								}
							}
							
							// Offset.makeOffsetStream must return at least 0x200 bytes, because
							// exactly two 256-byte blocks are copied out. A shorter array makes
							// arraycopy throw, which the outer catch reports as broken pipe.
							byte[] offsets = Offset.makeOffsetStream(zeroPoint);
							byte[] buffer = new byte[256];
							
							// The bytes are summed as signed values over the whole array, and only
							// the low eight bits are sent. For example 0x01 plus 0xFF (-1) sums to
							// 0 and is sent as 0x00.
							long sum = 0;
							for (int i = 0, length = offsets.length; i < length; i++) {
								sum += offsets[i];
							}

							// mDxl's delay is 0 while the two blocks and the checksum are written
							// back to back, then 500 before waiting for the reply.
							mDxl.setDelay(0);
							System.arraycopy(offsets, 0x00, buffer, 0, 0x100);
							mDxl.write(buffer);
							System.arraycopy(offsets, 0x100, buffer, 0, 0x100);
							mDxl.write(buffer);
							mDxl.write(new byte[] { (byte) (sum & 0xFF) });
							
							mDxl.setDelay(500);
							sleep();
							data = mDxl.readInputStream();
							
							response = getDataString(data);

							// Only a reply containing "Success" counts as done; with no reply at
							// all the method still leaves edit mode before returning.
							if( response == null ) {
								Toast.makeText(getApplicationContext(), R.string.motion_offset_download_error, Toast.LENGTH_SHORT).show();
								exitEditMode();
								return;
							} else if (response.indexOf("Success") >= 0) {
								Toast.makeText(getApplicationContext(), R.string.motion_offset_download_ok, Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(getApplicationContext(), R.string.motion_offset_download_error, Toast.LENGTH_SHORT).show();
							}
							
							// Edit mode is left after a Success reply, a failure reply or none.
							exitEditMode();
						} catch (Exception ignore) {
							// An IOException, or any runtime error from a short reply or short
							// offset array, ends up here: a toast is shown and the activity closes
							// without sending go and exit.
							Toast.makeText(getApplicationContext(), R.string.motion_offset_download_error_broken_pipe, Toast.LENGTH_SHORT).show();
							ignore.printStackTrace();
							finish();
						}
					}
					
					// Sends "go\r" then "exit\r" without waiting for replies; every handled
					// failure after the controller was addressed calls it.
					private void exitEditMode() throws IOException {
						mDxl.write("go\r".getBytes());
						mDxl.write("exit\r".getBytes());
					}

					// Waits up to one second for incoming data
					private void sleep() throws IOException  {
						// The loop returns as soon as one byte is available, so the following read
						// may see only part of a longer reply; while mDxl or its connection is
						// null it just spins until the second ends.
						long time = System.currentTimeMillis();							
						while( System.currentTimeMillis() - time < 1000 ) {
							if(mDxl == null ){
								continue;
							}

							if(mDxl.getConnection() == null ){
								continue;
							}
							
							if(mDxl.getConnection().available() > 0 ){
								break;
							}
						}
					}
					
					// Each int is truncated to its low eight bits and the bytes are decoded with
					// the platform default charset; null input gives null, which is logged as "=>
					// null".
					private String getDataString(int[] data) {
						byte[] buffer = null;
						if( data == null ) {
							Log.i("ROBOTIS", "=> " + buffer );
						}else {
							buffer = new byte[data.length];
							for (int i = 0; i < buffer.length; i++) {
								buffer[i] = (byte) data[i];
							}
						}

						return buffer == null ? null : new String(buffer);
					}
					
				}, 500);
			}
		});

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		//Connect BT
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The last chosen device address is stored in the default shared preferences under
		// "extra_device_address".
		String address = prefs.getString("extra_device_address", null);
		try{
			connectToAccessory(address);
		}catch( Exception e){
			e.printStackTrace();
		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow only closes the activity.
		switch( item.getItemId() ){
			case android.R.id.home :  
				finish();
				return true; 
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The address is read again from preferences whatever resultCode is, so a cancelled pick
		// retries the previously stored address.
		if( requestCode == DeviceListActivity.REQ_CODE ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String address = prefs.getString("extra_device_address", null);
			try{
				connectToAccessory(address);
			}catch( Exception e){
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			BitmapDrawable bd = (BitmapDrawable) mIvOffset.getDrawable();
			bd.getBitmap().recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Each cleanup step before the Bluetooth teardown is guarded, so a missing image view or a
		// failing close does not skip the unbinding and unregistering below.
		if( mDxl != null ) {
			try {
				mDxl.close();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}

		//////////////////////////////////////////////////////////////////////////////////////////////
		// Bluetooth LE
		//////////////////////////////////////////////////////////////////////////////////////////////
		((ApplicationROBOTIS) mActivity.getApplication()).unbindService();
		((ApplicationROBOTIS) mActivity.getApplication()).onTerminate();

		try {
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mUARTStatusChangeReceiver);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}

	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Bluetooth
	//////////////////////////////////////////////////////////////////////////////////////////////
	private void connectToAccessory(String address ) throws Exception{
		// "bluetooth_type" defaults to "type_bt_20"; only "type_bt_ble" takes the LE path, with a
		// one-element address array.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		String connectionType = prefs.getString("bluetooth_type", "type_bt_20");

		if( connectionType.equals("type_bt_ble") ) {
			connect(new String[]{address});
		}else{
			connect(address);
		}
	}

	/**
	 * Counts the addresses whose last event was a connect, and returns 0 before the map exists.
	 * For example {A:true, B:false} gives 1.
	 */
	private int getConnectionCount(){
		if( mConnectionMap == null ){
			return 0;
		}

		int count = 0;
		Iterator<String> keys = mConnectionMap.keySet().iterator();
		while( keys.hasNext() ){
			String key = keys.next();
			if( mConnectionMap.get(key) ){
				count++;
			}
		}

		return count;
	}


	//async task
	private class AsyncTaskConnect extends AsyncTask<String, Void, Void> {
		/**
		 * Created in onPreExecute for each run of the task.
		 */
		private BTConnectionDialog dialog;

		@Override
		protected void onPostExecute(Void result) {
			// Acts only while the dialog is still showing, so after Retry or Device dismissed it
			// nothing is updated. On failure the buttons are re-enabled and the spinner stops; on
			// success the dialog is dismissed and a toast is shown.
			if(dialog.isShowing() == true) {
				if(mConnected == false) {
					dialog.setMessage(getString(R.string.cant_connect));
					dialog.setButtonsEnable(true);
					dialog.stopSpin();
				}else {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
					try{ 
						dialog.dismiss(); 
					}catch(Exception e){ 
						e.printStackTrace(); 
					}

					Toast.makeText(getApplicationContext(), getString(R.string.connected), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			if( mAddress == null ) {  
				return;
			}

			// Reset before each attempt so that sleep(int) and onPostExecute see only the result
			// of this attempt.
			mConnected = false;
			dialog = new BTConnectionDialog( mActivity );
			dialog.setMessage( getString(R.string.connecting) );
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnClickListener(new BTConnectionDialog.OnButtonClickListener() {
				@Override
				public void onRetryClick(View view) {
					try{ dialog.dismiss(); }catch(Exception e){ e.printStackTrace(); }

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// Retry starts a new task with the same mAddress and mTypeBT;
						// doInBackground does not read the string parameters.
						new AsyncTaskConnect().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", null, null});
					}else {
						new AsyncTaskConnect().execute(new String[]{"", null, null});
					}
				}

				@Override
				public void onDeviceClick(View view) {
					Intent i = new Intent( getApplicationContext() , DeviceListActivity.class );
					// A device picked here comes back through onActivityResult, which starts a
					// fresh connection.
					startActivityForResult( i, DeviceListActivity.REQ_CODE );
					try{ dialog.dismiss(); }catch(Exception e){ e.printStackTrace(); }
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the dialog, for example with the back key, closes the activity.
					finish();
				}
			});
			try{
				dialog.show();
				dialog.setButtonsEnable(false);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Runs off the main thread: it ends the application's current connection, then builds a
		 * new one. On the classic path, a BTConnection built from the address counts as connected
		 * unless construction throws. On the LE path an address-less BTConnection is stored, and
		 * the thread waits for the broadcast receiver to set mConnected.
		 */
		@Override
		protected Void doInBackground(String... params) {
			//Clear current connection
			if( ((ApplicationROBOTIS)mActivity.getApplication()).mConnection != null ){
				try{
					((ApplicationROBOTIS)mActivity.getApplication()).onTerminate();
				}catch( Exception e ){
					e.printStackTrace();
				}
			}
			((ApplicationROBOTIS)mActivity.getApplication()).mConnection = null;

			//Create a new connection
			if( "type_bt_20".equals(mTypeBT) ){
				try{
					mConnectionMap = new HashMap<String, Boolean>();
					((ApplicationROBOTIS)mActivity.getApplication()).mConnection = new BTConnection( mAddress[0] );
					if( ((ApplicationROBOTIS)mActivity.getApplication()).mConnection != null ){
						mConnected = true;
						mConnectionMap.put(mAddress[0], true);
					}
				}catch(Exception e){
					e.printStackTrace();
				}

			}else if( "type_bt_ble".equals(mTypeBT) ){
				((ApplicationROBOTIS)mActivity.getApplication()).mConnection = new BTConnection();
				//Wait up to 5 seconds for the connection
				sleep(5000);
			}

			return null;
		}
	}

	//Connect
	public void connect(String address) {
		// Classic path: a single address and no service binding; the task creates the connection
		// directly.
		mTypeBT = "type_bt_20";
		mAddress = new String[] { address };

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new AsyncTaskConnect().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", null, null});
		}else {
			new AsyncTaskConnect().execute(new String[]{"", null, null});
		}
	}

	//Connect
	public void connect(String[] addresses) {
		// LE path: the index is reset and the service is bound before the task starts, so the
		// service callback connects mAddress[0] first.
		mTypeBT = "type_bt_ble";
		mAddressIndex = 0;
		mAddress = addresses;
		initBLEService();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new AsyncTaskConnect().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", null, null});
		}else {
			new AsyncTaskConnect().execute(new String[]{"", null, null});
		}
	}

	private void sleep(int time) {
		long l = System.currentTimeMillis();
		// Polls the volatile mConnected and exits on true or once time milliseconds have passed.
		while (System.currentTimeMillis() - l < time) {    
			if(mConnected == true) break;
		}    
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Bluetooth LE
	//////////////////////////////////////////////////////////////////////////////////////////////
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		// Stores the bound service on the application and, if initialize succeeds, connects the
		// first address and advances mAddressIndex to 1. The map is created here; the receiver's
		// posted runnables run later on the same main thread.
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			((ApplicationROBOTIS)mActivity.getApplication()).mUartService = ((UartService.LocalBinder) rawBinder).getService();
			// If initialize fails nothing is connected, mConnected stays false, and the task's
			// 5-second wait ends in the failure message.
			if ( ((ApplicationROBOTIS)mActivity.getApplication()).mUartService.initialize() ) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
				((ApplicationROBOTIS)mActivity.getApplication()).mUartService.setAddress(prefs.getString("extra_device_address", null));
				((ApplicationROBOTIS)mActivity.getApplication()).initService();
				((ApplicationROBOTIS)mActivity.getApplication()).mUartService.connect(mAddress[mAddressIndex++]);

				//Initialize connection map
				mConnectionMap = new HashMap<String, Boolean>();
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			((ApplicationROBOTIS)mActivity.getApplication()).mUartService = null;
		}
	};

	private final BroadcastReceiver mUARTStatusChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String address = intent.getStringExtra("com.prinotra.ble.EXTRA_ADDRESS");

			// Marks the address connected, then connects the next address if one remains. Once
			// every address has reported and at least one is up, it sets mConnected; with one
			// address the index is already 1 and the map size is 1, so mConnected becomes true.
			if( action.equals("com.prinotra.ble.ACTION_GATT_CONNECTED") ) {
				mHandler.post(new Runnable() {
					public void run() {
						Log.d("ROBOTIS", "ACTION_GATT_CONNECTED : " + getConnectionCount());
						mConnectionMap.put(address, true);

						//Connect the next address, or finish when all are done
						if( mAddressIndex < mAddress.length ){
							((ApplicationROBOTIS)mActivity.getApplication()).mUartService.connect(mAddress[mAddressIndex++]);
						}else if( mConnectionMap.size() == mAddress.length && getConnectionCount() > 0 ){
							mConnected = true;
						}
					}
				});
			}

			// Marks the address disconnected and closes it. Once every address has reported,
			// mConnected shows whether any is still up, and when none is the whole service is
			// closed.
			if( action.equals("com.prinotra.ble.ACTION_GATT_DISCONNECTED") ) {
				mHandler.post(new Runnable() {
					public void run() {
						Log.d("ROBOTIS", "ACTION_GATT_DISCONNECTED");
						mConnectionMap.put(address, false);
						((ApplicationROBOTIS)mActivity.getApplication()).mUartService.close(address);

						if( mConnectionMap.size() == mAddress.length ){
							if( getConnectionCount() > 0 ){
								mConnected = true;
							}else{
								mConnected = false;
							}
						}

						if( !mConnected ){
							((ApplicationROBOTIS)mActivity.getApplication()).mUartService.close();
						}
					}
				});
			}

			// Enables TX notification for that address directly in onReceive, not through
			// mHandler.
			if( action.equals("com.prinotra.ble.ACTION_GATT_SERVICES_DISCOVERED") ) {
				((ApplicationROBOTIS)mActivity.getApplication()).mUartService.enableTXNotification(address);
			}

			// Data and unsupported-device events are not handled here
			action.equals("com.prinotra.ble.ACTION_DATA_AVAILABLE");
			action.equals("com.prinotra.ble.DEVICE_DOES_NOT_SUPPORT_UART");
		}
	};

	/**
	 * Drops any earlier binding and receiver before installing this activity's ServiceConnection
	 * on the application and registering, so a repeated connect(String[]) does not register the
	 * receiver twice.
	 */
	private void initBLEService(){
		cleanBLEService();

		((ApplicationROBOTIS)mActivity.getApplication()).mServiceConnection = mServiceConnection;
		((ApplicationROBOTIS)mActivity.getApplication()).bindService();
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mUARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}

	private void cleanBLEService(){
		if( ((ApplicationROBOTIS)mActivity.getApplication()).mUartService != null ){
			((ApplicationROBOTIS)mActivity.getApplication()).mUartService.disconnect();
			((ApplicationROBOTIS)mActivity.getApplication()).mUartService.close();
		}
		((ApplicationROBOTIS)mActivity.getApplication()).unbindService();

		try {
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mUARTStatusChangeReceiver);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
	}

	/**
	 * Registers five actions, though the receiver acts on only three of them.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.prinotra.ble.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.prinotra.ble.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.prinotra.ble.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.prinotra.ble.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.prinotra.ble.DEVICE_DOES_NOT_SUPPORT_UART");
		return intentFilter;
	}
}
