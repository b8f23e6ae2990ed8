/*
 * Settings screen for the board reached through mDxl at ID_RPI. It writes the Wi-Fi name and
 * password that the board's access point should use, shows the board's camera stream in a WebView
 * and rotates that camera. It also runs a version check and program update, and offers a raw
 * read/write panel for any ID and address. Every board access goes through the single mDxl built
 * over the application's connection. loadWebview ties the stream parts together: it reads the
 * saved board address into mIp, switches the camera to stream mode, then loads an HTML page
 * pointing at port 8090 on mIp. Start-up, refresh and rotation all end by calling it.
 */
package com.prinotra.smart;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.smart.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements View.OnClickListener only for the read and write buttons of the raw panel; every
 * other control gets an anonymous listener in onCreate.
 */
public class RPiSettingActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Keys into the default SharedPreferences. The image and program pair here holds what
	 * updateProgramOfRPi last read from the board, and onCreate compares it with the server pair
	 * below to choose the update hint.
	 */
	public static final String PREF_IMG_VERSION_OF_RPI = "imgVersionOfRpi";
	public static final String PREF_PROGRAM_VERSION_OF_RPI = "programVersionOfRpi";
	public static final String PREF_UPDATE_CHECKED_DATE_OF_RPI = "updateCheckedDateOfRpi";

	/**
	 * Server version keys, read in onCreate with a default of 1 when nothing is stored.
	 */
	public static final String PREF_IMG_VERSION_OF_SERVER = "imgVersionOfServer";
	public static final String PREF_PROGRAM_VERSION_OF_SERVER = "programVersionOfServer";
	public static final String PREF_UPDATE_CHECKED_DATE_OF_SERVER = "updateCheckedDateOfServer";

	/**
	 * Saved board address. The Read IP button writes it, loadWebview reads it into mIp and writes
	 * it back, and it becomes the stream host.
	 */
	public static final String PREF_RPI_IP = "rpiIp";

	/**
	 * Last name and password accepted by the connect button; onCreate fills the two fields from
	 * them on the next visit.
	 */
	final String PREF_RPI_AP_SSID = "rpiApSsid";
	final String PREF_RPI_AP_PASS = "rpiApPass";

	/**
	 * Device IDs on the mDxl bus: ID_RPI is the board this screen configures, and ID_CM is the raw
	 * panel's target when its ID field does not parse.
	 */
	final int ID_RPI = 201;
	final int ID_CM = 200;

	/**
	 * Control-table addresses on ID_RPI. The SSID and password areas are written as zero-padded
	 * 32- and 64-byte blocks. The camera mode takes 3 to start streaming and 0 to stop it, as the
	 * writes below use them.
	 */
	final int ADDRESS_RPI_IP_1 = 34;
	final int ADDRESS_RPI_CAMERA_CONNECTED = 30;
	final int ADDRESS_RPI_CAMERA_MODE = 11;
	final int ADDRESS_RPI_AP_SSID = 200;
	final int ADDRESS_RPI_AP_PASS = 232;
	final int ADDRESS_RPI_AP_RESET = 296;
	final int ADDRESS_RPI_CAMERA_DIRECTION = 46;

	/**
	 * Makes getWIFIScanResult choose between building the Wi-Fi dialog and only refreshing its
	 * list; it is cleared once a dialog is shown and on each touch of the name field.
	 */
	boolean mWaitingWifiList = true;

	LinearLayout mLayout;

	EditText mEtNetworkNameDirect;
	EditText mEtNetworkName;
	EditText mEtNetworkPw;
	ListView mWifiListView;
	ArrayAdapter mWifiListAdapter;
	MaterialStyledDialog mWifiListDialog;
	Button mBtnConnect;
	Button mBtnRefresh;
	Button mBtnUpdateCheck;

	TextView mTvSsid;

	TextView mTvCamera;
	TextView mTvCameraError;
	WebView mWvCamera;
	Button mBtnRotate0;
	Button mBtnRotate1;
	Button mBtnRotate2;
	Button mBtnRotate3;

	TextView mTvUpdateCheck;

	TextView mTvInstructionPacket;
	TextView mTvStatusPacket;

	EditText mEtId;
	EditText mEtAddress;
	EditText mEtLength;
	EditText mEtValue;

	Button mBtn1;
	Button mBtn2;
	Button mBtn3;
	Button mBtn4;
	Button mBtn5;
	Button mBtn6;
	Button mBtn7;
	Button mBtn8;

	Dynamixel mDxl;
	// Runs the delayed stream loads; what is still pending is dropped at destroy.
	private Handler mHandler = new Handler();

	/**
	 * mWifiList is the deduplicated SSID list behind the dialog. Entries are only appended, so the
	 * name field's touch handler clears it before a fresh listing.
	 */
	private List<ScanResult> mScanResult;
	private ArrayList<String> mWifiList;
	private WifiManager mWifiManager;

	String mIp = "10.168.0.1";

	/**
	 * Retry state for the stream page. mWebViewErrorBoolean is set by onReceivedError and consumed
	 * by the next onPageFinished. mWebViewErrorInt counts failed loads and is reset by a clean
	 * load, by refresh and by connect.
	 */
	private boolean mWebViewLoading = false;
	private int mWebViewErrorInt = 0;
	private boolean mWebViewErrorBoolean = false;

	/**
	 * Copies the current scan results into mWifiList, skipping SSIDs already present. It then
	 * either builds the Wi-Fi dialog (when mWaitingWifiList is set) or swaps a fresh adapter into
	 * the existing list view. An exception while building is swallowed before mWaitingWifiList is
	 * cleared, so the next call tries to build again.
	 */
	public void getWIFIScanResult() {
		mScanResult = mWifiManager.getScanResults();

		for (int i = 0; i < mScanResult.size(); i++) {
			ScanResult result = mScanResult.get(i);
			String ssid = result.SSID;

			if(!mWifiList.contains(ssid)) {
				mWifiList.add(ssid);
				Log.i("ROBOTIS", "### mWifiList.contains(ssid) : "+mWifiList.contains(ssid) + " / "+ssid);
			}
		}


		// The adapter gets an array snapshot, so later appends to mWifiList appear only after a
		// new adapter is set.
		String[] wifiList = new String[mWifiList.size()];
		mWifiList.toArray(wifiList);

        if(mWaitingWifiList) {
			try {
				mWifiListDialog.dismiss();

				LinearLayout layout = new LinearLayout(getApplicationContext());
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				mEtNetworkNameDirect = new EditText(getApplicationContext());
				mEtNetworkNameDirect.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				mEtNetworkNameDirect.setHint(getString(R.string.network_name));
				mEtNetworkNameDirect.setText(mEtNetworkName.getText());
				layout.addView(mEtNetworkNameDirect);

				mWifiListView = new ListView(getApplicationContext());
				mWifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        				// Positions line up with mWifiList because the adapter array was copied
        				// from it in the same call.
        				mEtNetworkNameDirect.setText(mWifiList.get(position));
					}
				});
				layout.addView(mWifiListView);

				mWifiListAdapter = new ArrayAdapter(getApplicationContext(), R.layout.simple_list_item_1, wifiList);
				mWifiListView.setAdapter(mWifiListAdapter);
				Utils.setListViewHeightBasedOnChildren(mWifiListView, 5);

				mWifiListDialog = new MaterialStyledDialog.Builder(RPiSettingActivity.this)
						.setTitle("WiFi list")
						.setStyle(Style.HEADER_WITH_TITLE)
						.setCancelable(true)
						.setScrollable(true, 15)
						.setCustomView(layout, 10, 20, 10, 0)
						.setPositiveText("ok")
						.setNegativeText("cancel")
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								// Only OK copies the typed or picked name back to the main name
								// field; cancel leaves that field as it was.
								mEtNetworkName.setText(mEtNetworkNameDirect.getText());
							}
						})
						.show();

				mWaitingWifiList = false;
			} catch(Exception ex) {}

		} else {
			try {
				mWifiListAdapter = new ArrayAdapter(getApplicationContext(), R.layout.simple_list_item_1, wifiList);
				mWifiListView.setAdapter(mWifiListAdapter);
			} catch(Exception ex) {}
		}
	}

	/**
	 * Builds and shows the Wi-Fi picker from the scan results the system already holds; no call
	 * here starts a new scan. The dialog holds an editable name field seeded from mEtNetworkName
	 * above the SSID list. Picking a row copies its SSID into that field, OK copies the field back
	 * to mEtNetworkName, and refresh reruns this method.
	 */
	public void getWifiList() {
		mScanResult = mWifiManager.getScanResults();

		for (int i = 0; i < mScanResult.size(); i++) {
			ScanResult result = mScanResult.get(i);
			String ssid = result.SSID;

			if(!mWifiList.contains(ssid)) {
				mWifiList.add(ssid);
				Log.i("ROBOTIS", "### mWifiList.contains(ssid) : "+mWifiList.contains(ssid) + " / "+ssid);
			}
		}

		// An empty scan still gives the list one blank row, and picking that row empties the name
		// field.
		if(mWifiList.size()<1) {
			mWifiList.add("");
		}
		String[] wifiList = new String[mWifiList.size()];
		mWifiList.toArray(wifiList);

		try {
			LinearLayout layout = new LinearLayout(getApplicationContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			mEtNetworkNameDirect = new EditText(getApplicationContext());
			mEtNetworkNameDirect.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			mEtNetworkNameDirect.setHint(getString(R.string.network_name));
			mEtNetworkNameDirect.setText(mEtNetworkName.getText());
			layout.addView(mEtNetworkNameDirect);

			mWifiListView = new ListView(getApplicationContext());
			mWifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mEtNetworkNameDirect.setText(mWifiList.get(position));
				}
			});
			layout.addView(mWifiListView);

			mWifiListAdapter = new ArrayAdapter(getApplicationContext(), R.layout.simple_list_item_1, wifiList);
			mWifiListView.setAdapter(mWifiListAdapter);
			Utils.setListViewHeightBasedOnChildren(mWifiListView, 5);

			mWifiListDialog = new MaterialStyledDialog.Builder(RPiSettingActivity.this)
					.setTitle("WiFi list")
					.setStyle(Style.HEADER_WITH_TITLE)
					.setCancelable(true)
					.setScrollable(true, 15)
					.setCustomView(layout, 10, 20, 10, 0)
					.setPositiveText("ok")
					.setNegativeText("refresh")
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							mEtNetworkName.setText(mEtNetworkNameDirect.getText());
						}
					})
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							// Refresh does not clear mWifiList, so SSIDs from the new scan are
							// appended after the ones already listed.
							getWifiList();
						}
					})
					.show();

			mWaitingWifiList = false;
		} catch(Exception ex) {}
	}


	/**
	 * Must run before either Wi-Fi list method, since both call mWifiManager directly; onCreate
	 * calls it right after creating mWifiList.
	 */
	public void initWIFIScan() {
		mWifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Wires every control, sets the update hint from stored versions, pre-fills the Wi-Fi fields
	 * from saved values and schedules the first stream load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rpi_setting);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

		// remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mWifiList = new ArrayList<String>();
		initWIFIScan();

		mLayout = (LinearLayout) findViewById(R.id.root);

		mEtNetworkName = (EditText) findViewById(R.id.networkName);
		mEtNetworkPw = (EditText) findViewById(R.id.networkPw);

		mBtnConnect = (Button) findViewById(R.id.btnConnet);
		mTvCameraError = (TextView) findViewById(R.id.tvCameraError);
		mTvCamera = (TextView) findViewById(R.id.tvCamera);
		mTvSsid = (TextView) findViewById(R.id.tvSsid);
		mWvCamera = (WebView) findViewById(R.id.wvCamera);
		mBtnRefresh = (Button) findViewById(R.id.btnRefresh);
		mBtnRefresh.setTextColor(Color.parseColor("#000000"));

		mBtn1 = (Button) findViewById(R.id.btn1);
		mBtn2 = (Button) findViewById(R.id.btn2);
		mBtn3 = (Button) findViewById(R.id.btn3);
		mBtn4 = (Button) findViewById(R.id.btn4);
		mBtn5 = (Button) findViewById(R.id.btn5);
		mBtn6 = (Button) findViewById(R.id.btn6);
		mBtn7 = (Button) findViewById(R.id.btn7);
		mBtn8 = (Button) findViewById(R.id.btn8);

		// The eight numbered test buttons are hidden, so the listeners attached to them below only
		// run if they are made visible again.
		mBtn1.setVisibility(View.GONE);
		mBtn2.setVisibility(View.GONE);
		mBtn3.setVisibility(View.GONE);
		mBtn4.setVisibility(View.GONE);
		mBtn5.setVisibility(View.GONE);
		mBtn6.setVisibility(View.GONE);
		mBtn7.setVisibility(View.GONE);
		mBtn8.setVisibility(View.GONE);

		Button btnW = (Button) findViewById(R.id.btn_w);
		Button btnR = (Button) findViewById(R.id.btn_r);
		btnW.setOnClickListener(this);
		btnR.setOnClickListener(this);

		mTvInstructionPacket = (TextView) findViewById(R.id.tv_instruction_packet);
		mTvStatusPacket = (TextView) findViewById(R.id.tv_status_packet);

		mEtId = (EditText) findViewById(R.id.et_id);
		mEtAddress = (EditText) findViewById(R.id.et_address);
		mEtLength = (EditText) findViewById(R.id.et_length);
		mEtValue = (EditText) findViewById(R.id.et_value);

		mBtnUpdateCheck = (Button) findViewById(R.id.btn_update_check);
		mBtnUpdateCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// updateProgramOfRPi blocks on bus reads and sleeps, so it runs off the UI thread
				// and reports through displayUpdateLog, which posts to the UI thread. The params
				// array passed in is not read.
				AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
					@Override
					protected String doInBackground(String... params) {
						updateProgramOfRPi();
						return null;
					}
				};

				// From API 11, plain execute() runs tasks one at a time on a shared serial
				// executor; the thread pool lets this task run alongside other tasks.
				if(Build.VERSION.SDK_INT >= 11) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ApplicationROBOTIS.PRODUCT_NAME, null, null});
				} else {
					task.execute(new String[]{ApplicationROBOTIS.PRODUCT_NAME, null, null});
				}
			}
		});
		mTvUpdateCheck = (TextView) findViewById(R.id.tv_update_check);

		// Each version defaults to 1, so with nothing stored all four are equal and the
		// newest-version text is shown. Example: server image 3 equal to board image 3, with
		// server program 5 over board program 4, enables the button and shows can-update. Server
		// image 4 over board image 3 shows the new-image message, whatever the program numbers
		// are.
		int imgServer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(RPiSettingActivity.PREF_IMG_VERSION_OF_SERVER, 1);
		int prgServer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(RPiSettingActivity.PREF_PROGRAM_VERSION_OF_SERVER, 1);
		int imgRpi = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(RPiSettingActivity.PREF_IMG_VERSION_OF_RPI, 1);
		int prgRpi = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(RPiSettingActivity.PREF_PROGRAM_VERSION_OF_RPI, 1);

		if((imgServer==imgRpi) && (prgServer>prgRpi)) {
			mBtnUpdateCheck.setEnabled(true);
			mBtnUpdateCheck.setTextColor(Color.parseColor("#000000"));
			displayUpdateLog(getString(R.string.update_info_can_update));
		} else if(imgServer>imgRpi) {
			mBtnUpdateCheck.setEnabled(false);
			mBtnUpdateCheck.setTextColor(Color.parseColor("#777777"));
			displayUpdateLog(getString(R.string.update_info_new_image_emanual));
		} else {
			mBtnUpdateCheck.setEnabled(false);
			mBtnUpdateCheck.setTextColor(Color.parseColor("#777777"));
			displayUpdateLog(getString(R.string.update_info_newest));
		}

		final ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				Toast.makeText(getApplicationContext(), "C", Toast.LENGTH_SHORT).show();
			}
		};

		// Link movement lets the clickable line that updateProgramOfRPi adds to this text receive
		// taps.
		mTvUpdateCheck.setMovementMethod(LinkMovementMethod.getInstance());
		// This enables the button whichever branch above ran, while the grey or black text colour
		// that branch chose stays.
		mBtnUpdateCheck.setEnabled(true);

		mBtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Writes 1 to the access point reset address, the same first write the connect
					// button makes.
					mDxl.write(ID_RPI, ADDRESS_RPI_AP_RESET, 1);
				} catch(Exception ex) {}
			}
		});

		mBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Packs the trimmed name into a zeroed 32-byte block; a 3-byte name fills bytes 0
				// to 2 and leaves 29 zero bytes.
				byte[] buff = mEtNetworkName.getText().toString().trim().getBytes();
				byte[] data = new byte[32];
				Arrays.fill(data, (byte)0);
				for(int i=0; i<buff.length; i++) {
					data[i] = buff[i];
				}
				try {
					mDxl.write(ID_RPI, ADDRESS_RPI_AP_SSID, data);
				} catch(Exception ex) {}
			}
		});

		mBtn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same packing as the name, but into the 64-byte password block.
				byte[] buff = mEtNetworkPw.getText().toString().trim().getBytes();
				byte[] data = new byte[64];
				Arrays.fill(data, (byte)0);
				for(int i=0; i<buff.length; i++) {
					data[i] = buff[i];
				}
				try {
					mDxl.write(ID_RPI, ADDRESS_RPI_AP_PASS, data);
				} catch(Exception ex) {}
			}
		});

		mBtn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Reads four bytes from ADDRESS_RPI_IP_1 and joins them with dots, so values
					// a, b, c, d become "a.b.c.d". An all-zero result is shown in the toast but
					// not saved, so the stored address keeps its last good value.
					int[] values = mDxl.read(ID_RPI, ADDRESS_RPI_IP_1, 4);

					mIp = values[0]+"."+values[1]+"."+values[2]+"."+values[3];
					if(!"0.0.0.0".equals(mIp)) {
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(PREF_RPI_IP, mIp).commit();
					}
					Toast.makeText(getApplicationContext(), "### RPi mIp : " + mIp, Toast.LENGTH_SHORT).show();
				} catch(Exception ex) {
					Toast.makeText(getApplicationContext(), "### RPi mIp : "+ex.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		mBtn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String ssid = null;
				int[] values = null;

				try {
					// Reads the 32-byte SSID block and keeps the bytes before the first zero, so
					// values 5, 6, 7, 0, … give a 3-byte buffer holding 5, 6, 7. A zero first byte
					// is reported as no stored name.
					values = mDxl.read(ID_RPI, ADDRESS_RPI_AP_SSID, 32);

					if(values != null) {

						byte[] buff = null;

						if(values==null || values[0]==0) {
							buff = null;
						} else {
							for(int i=0; i<values.length; i++) {
								if(values[i] == 0) {
									buff = new byte[i];
									break;
								}
							}

							for(int j=0; j<buff.length; j++) {
								buff[j] = (byte)values[j];
							}
						}

						if(buff!=null) {
							ssid = new String(buff);
							Toast.makeText(getApplicationContext(), "### ssid is not null : ["+ssid+"]", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "### ssid is NULL 1", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), "### ssid is NULL 2", Toast.LENGTH_SHORT).show();
					}
				} catch(Exception ex) {
					Log.i("ROBOTIS", "### exception : " + ex.toString());
				}
			}
		});

		mBtn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					int isCameraConnected = mDxl.readByte(ID_RPI, ADDRESS_RPI_CAMERA_CONNECTED);
					Toast.makeText(getApplicationContext(), "### isCameraConnected : " + isCameraConnected, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mBtn7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Writes 3 to the camera mode, the same start-stream write that loadWebview
					// makes before loading the page.
					mDxl.write(ID_RPI, ADDRESS_RPI_CAMERA_MODE, 3);

					Toast.makeText(getApplicationContext(), "Set Stream Mode", Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					e.printStackTrace();

					Toast.makeText(getApplicationContext(), "### can't start stream mode. 02", Toast.LENGTH_SHORT).show();
				}
			}
		});

		mBtn8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String html = "<html>\n"
						+ "<head>\n"
						+ "</head>\n"
						+ "<body>\n"
						+ "<body style=\"margin: 0px; background: #0e0e0e;\">\n"
						+ "<img style=\"-webkit-user-select: none;\" src=\"" // http://10.168.0.1:8090/?action=stream
						+ "http://" + mIp + ":8090/?action=stream"
						+ "\" width=\"100%\" height=\"100%\">\n"
						+ "</body>\n"
						+ "</body>\n"
						+ "</html>";

				// A zero delay still defers the load until this click handler has returned; the
				// load then runs on the main thread.
				new Handler().postDelayed(new Runnable(){
					public void run() {
						mWvCamera.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
					}
				}, 0);
			}
		});

		mWvCamera.setBackgroundColor(Color.LTGRAY);
		mWvCamera.getSettings().setJavaScriptEnabled(true);
		// onReceivedError only flags a failure, and onPageFinished then decides what happens next.
		// A clean finish resets the counter. A flagged finish increments it and reloads after one
		// second while the counter is below 5 and mIp is not all zeros. So failures 1 to 4 each
		// schedule a reload, and the fifth stops retrying until refresh resets the counter.
		mWvCamera.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				Log.i("ROBOTIS", "### onPageFinished mWebViewErrorBoolean : " + mWebViewErrorBoolean+" / "+url);
				if(!mWebViewErrorBoolean) {
					mWebViewErrorInt = 0;
					mWebViewLoading = false;
					mWebViewErrorBoolean = false;
				} else {
					mWebViewErrorInt++;

					mWebViewLoading = true;
					mWebViewErrorBoolean = false;
					if(mWebViewErrorInt<5 && !"0.0.0.0".equals(mIp)) {
						new Handler().postDelayed(new Runnable(){
							public void run() {
								loadRpiCameraView();
							}
						}, 1000);
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// This overload reports errors for any resource on the page, so a failing image
				// stream sets the flag even though the HTML itself comes from a string; the
				// platform calls it from API 23.
				super.onReceivedError(view, request, error);

				mWebViewErrorBoolean = true;
				Log.i("ROBOTIS", "### onReceivedError : ");
			}
		});

		mBtnRotate0 = (Button) findViewById(R.id.btnRotate0);
		mBtnRotate1 = (Button) findViewById(R.id.btnRotate1);
		mBtnRotate2 = (Button) findViewById(R.id.btnRotate2);
		mBtnRotate3 = (Button) findViewById(R.id.btnRotate3);
		// Rotation stays disabled until a stream load finishes with an address other than all
		// zeros.
		mBtnRotate0.setEnabled(false);
		mBtnRotate0.setTextColor(Color.parseColor("#777777"));
		mBtnRotate1.setEnabled(false);
		mBtnRotate1.setTextColor(Color.parseColor("#777777"));
		mBtnRotate2.setEnabled(false);
		mBtnRotate2.setTextColor(Color.parseColor("#777777"));
		mBtnRotate3.setEnabled(false);
		mBtnRotate3.setTextColor(Color.parseColor("#777777"));


		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();

		// getSSID returns a readable name wrapped in double quotes, which are stripped here.
		// Without a completed association the default is empty, and a saved name takes precedence
		// over this default either way.
		final String SSID = (info.getSupplicantState()==SupplicantState.COMPLETED)?info.getSSID().replaceAll("\"", ""):"";
		mEtNetworkName.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_RPI_AP_SSID, SSID));
		mEtNetworkPw.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_RPI_AP_PASS, ""));		

		// The one mDxl over the application's shared connection; every board read and write on
		// this screen goes through it.
		mDxl = new Dynamixel(((ApplicationROBOTIS)getApplication()).mConnection);

		try {
			// A failure of this write is ignored; updateProgramOfRPi sends the same write twice
			// before it talks to the board.
			mDxl.writeByte(ID_CM, 21, 2);
		} catch (Exception e) {}

		// The first stream load waits five seconds after the screen opens.
		mHandler.postDelayed(new Runnable(){
			public void run() {
				loadWebview(false);
			}
		}, 5000);

		mEtNetworkName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Each touch-down clears the list so the picker shows only the latest scan
				// results. Returning false lets the field still handle the touch normally.
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					mWaitingWifiList = false;
					mWifiList.clear();
					getWifiList();
				}
				return false;
			}
		});

		mBtnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					mWebViewErrorInt = 0;
					byte[] buff = mEtNetworkName.getText().toString().trim().getBytes();

					// An empty name, or a name or password longer than its field (32 and 64 bytes),
					// sends and saves nothing. Otherwise both values are saved before any board
					// write, so they persist even if the writes fail.
					if(buff.length>0 && buff.length<=32 && mEtNetworkPw.getText().toString().trim().getBytes().length<=64) {
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(PREF_RPI_AP_SSID, mEtNetworkName.getText().toString().trim()).commit();
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(PREF_RPI_AP_PASS, mEtNetworkPw.getText().toString().trim()).commit();

						// The board writes go reset, then name, then password. An exception in any
						// of them skips the rest and the saved toast, and is only printed.
						mDxl.write(ID_RPI, ADDRESS_RPI_AP_RESET, 1);

						byte[] data = new byte[32];
						Arrays.fill(data, (byte)0);
						for(int i=0; i<buff.length; i++) {
							data[i] = buff[i];
						}
						mDxl.write(ID_RPI, ADDRESS_RPI_AP_SSID, data);

						buff = mEtNetworkPw.getText().toString().trim().getBytes();
						data = new byte[64];
						Arrays.fill(data, (byte)0);
						for(int i=0; i<buff.length; i++) {
							data[i] = buff[i];
						}
						mDxl.write(ID_RPI, ADDRESS_RPI_AP_PASS, data);

						Toast.makeText(getApplicationContext(), R.string.msg_save, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Resetting the counter lets a retry loop that stopped after five failures run
				// again.
				mWebViewErrorInt = 0;
				loadWebview(false);
			}
		});

		mBtnRotate0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rotateCamera(0);
			}
		});

		mBtnRotate1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rotateCamera(1);
			}
		});

		mBtnRotate2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rotateCamera(2);
			}
		});

		mBtnRotate3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rotateCamera(3);
			}
		});
	}

	/**
	 * Greys out refresh and the rotate buttons, then stops streaming right after this call
	 * returns. Five seconds later it writes the direction (0 to 3, one per button) and calls
	 * loadWebview, which turns the buttons back on. Refresh is only recoloured here and stays
	 * clickable until loadWebview disables it.
	 */
	private void rotateCamera(final int direction) {
		mBtnRefresh.setTextColor(Color.parseColor("#777777"));
		mBtnRotate0.setEnabled(false);
		mBtnRotate0.setTextColor(Color.parseColor("#777777"));
		mBtnRotate1.setEnabled(false);
		mBtnRotate1.setTextColor(Color.parseColor("#777777"));
		mBtnRotate2.setEnabled(false);
		mBtnRotate2.setTextColor(Color.parseColor("#777777"));
		mBtnRotate3.setEnabled(false);
		mBtnRotate3.setTextColor(Color.parseColor("#777777"));

		new Handler().postDelayed(new Runnable(){
			public void run() {
				try {
					mDxl.write(ID_RPI, ADDRESS_RPI_CAMERA_MODE, 0);
				} catch (IOException e) {
					e.printStackTrace();

					Log.i("ROBOTIS", "### can't stop stream mode.");
				}
			}
		}, 0);

		mHandler.postDelayed(new Runnable(){
			public void run() {
				try {
					mDxl.write(ID_RPI, ADDRESS_RPI_CAMERA_DIRECTION, direction);
				} catch (IOException e) {
					e.printStackTrace();

					Log.i("ROBOTIS", "### can't start stream mode. 01");
				}

				loadWebview(false);
			}
		}, 5000);
	}

	/**
	 * Shared by start-up, refresh and rotation. It reads the saved address into mIp, turns stream
	 * mode on, and three seconds later loads the page and sets the rotate buttons. They are
	 * disabled for an all-zero mIp and enabled otherwise, with a toast for either case when
	 * showToast is set. Refresh stays disabled for the whole span, and bus failures are printed
	 * without stopping the load.
	 */
	private void loadWebview(final boolean showToast) {
		mBtnRefresh.setEnabled(false);
		mBtnRefresh.setTextColor(Color.parseColor("#777777"));

		try {
			// The board's address is a setting (Read IP stores it), 10.168.0.1 until then.
			mIp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_RPI_IP, "10.168.0.1");
			// Writing back the value just read stores the default address on first use, so the
			// preference exists from then on.
			if(!"0.0.0.0".equals(mIp)) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(PREF_RPI_IP, mIp).commit();
			}
			Log.i("ROBOTIS", "### RPi mIp : " + mIp);
		} catch(Exception ex) {
			Log.i("ROBOTIS", "### RPi mIp : "+ex.toString());

			mBtnRotate0.setEnabled(false);
			mBtnRotate0.setTextColor(Color.parseColor("#777777"));
			mBtnRotate1.setEnabled(false);
			mBtnRotate1.setTextColor(Color.parseColor("#777777"));
			mBtnRotate2.setEnabled(false);
			mBtnRotate2.setTextColor(Color.parseColor("#777777"));
			mBtnRotate3.setEnabled(false);
			mBtnRotate3.setTextColor(Color.parseColor("#777777"));

			if(showToast) {
				Toast.makeText(getApplicationContext(), R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
			}
		}

		try {
			// The camera-connected byte is only logged; it does not stop the load.
			int isCameraConnected = mDxl.readByte(ID_RPI, ADDRESS_RPI_CAMERA_CONNECTED);
			Log.i("ROBOTIS", "### isCameraConnected : " + isCameraConnected);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mDxl.write(ID_RPI, ADDRESS_RPI_CAMERA_MODE, 3);
		} catch (IOException e) {
			e.printStackTrace();

			Log.i("ROBOTIS", "### can't start stream mode. 02");
		}

		final String html = "<html>\n"
				+ "<head>\n"
				+ "</head>\n"
				+ "<body>\n"
				+ "<body style=\"margin: 0px; background: #0e0e0e;\">\n"
				+ "<img style=\"-webkit-user-select: none;\" src=\"" // http://10.168.0.1:8090/?action=stream
				+ "http://" + mIp + ":8090/?action=stream"
				+ "\" width=\"100%\" height=\"100%\">\n"
				+ "</body>\n"
				+ "</body>\n"
				+ "</html>";

		// The page load and the button states run three seconds after the stream-mode write, on
		// the main thread.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				mWvCamera.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

				if("0.0.0.0".equals(mIp)) {
					// disable
					mBtnRotate0.setEnabled(false);
					mBtnRotate0.setTextColor(Color.parseColor("#777777"));
					mBtnRotate1.setEnabled(false);
					mBtnRotate1.setTextColor(Color.parseColor("#777777"));
					mBtnRotate2.setEnabled(false);
					mBtnRotate2.setTextColor(Color.parseColor("#777777"));
					mBtnRotate3.setEnabled(false);
					mBtnRotate3.setTextColor(Color.parseColor("#777777"));

					if(showToast) {
						Toast.makeText(getApplicationContext(), R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
					}
				} else {
					// enable
					mBtnRotate0.setEnabled(true);
					mBtnRotate0.setTextColor(Color.parseColor("#000000"));
					mBtnRotate1.setEnabled(true);
					mBtnRotate1.setTextColor(Color.parseColor("#000000"));
					mBtnRotate2.setEnabled(true);
					mBtnRotate2.setTextColor(Color.parseColor("#000000"));
					mBtnRotate3.setEnabled(true);
					mBtnRotate3.setTextColor(Color.parseColor("#000000"));

					if(showToast) {
						Toast.makeText(getApplicationContext(), R.string.connected, Toast.LENGTH_SHORT).show();
					}
				}

				mBtnRefresh.setEnabled(true);
				mBtnRefresh.setTextColor(Color.parseColor("#000000"));
			}
		}, 3000);
	}

	/**
	 * Reloads the same stream page from mIp without touching the board or the buttons; the error
	 * retry loop uses it. runOnUiThread keeps the WebView call on the main thread from any caller.
	 */
	private void loadRpiCameraView() {
		final String html = "<html>\n"
				+ "<head>\n"
				+ "</head>\n"
				+ "<body>\n"
				+ "<body style=\"margin: 0px; background: #0e0e0e;\">\n"
				+ "<img style=\"-webkit-user-select: none;\" src=\"" // http://10.168.0.1:8090/?action=stream
				+ "http://" + mIp + ":8090/?action=stream"
				+ "\" width=\"100%\" height=\"100%\">\n"
				+ "</body>\n"
				+ "</body>\n"
				+ "</html>";

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mWvCamera.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow leaves through destroy, so streaming is switched off before the
		// screen closes.
		switch(item.getItemId()) {
		case android.R.id.home:
			destroy();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onBackPressed() {
		// Back also goes through destroy first, so stream mode is set to 0 before the activity is
		// left.
		destroy();
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();;
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Writes 0 to the camera mode and then finishes; a failed write is logged and the screen still
	 * closes.
	 */
	public void destroy() {
		try {
			Log.i("ROBOTIS", "### RPi Setting destroy");
			mDxl.write(ID_RPI, ADDRESS_RPI_CAMERA_MODE, 0);
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("ROBOTIS", "### RPi Setting destroy : "+e.toString());
		}

		finish();
	}

	/**
	 * Handles the raw panel's read and write buttons. Blank or unparsable fields fall back to
	 * ID_CM, length 1, address 0 and value 0. Read builds its packet only for display, then reads
	 * through mDxl and shows the returned values. Write needs an address above 0 and a length of
	 * 1, 2 or 4, which picks the byte, word or double-word packet; otherwise nothing is sent. Any
	 * failure clears the instruction text and shows the exception as the status.
	 */
	@Override
	public void onClick(View v) {
		int id = ID_CM;
		try {
			id = Integer.parseInt(mEtId.getText().toString().trim());
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {}

		int length = 1;
		try {
			length = Integer.parseInt(mEtLength.getText().toString().trim());
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {}

		int value = 0;
		int address = 0;
		try {
			address = Integer.parseInt(mEtAddress.getText().toString().trim());
		} catch (Exception ex) {}

		byte[] packet = null;

		try {
			value = Integer.parseInt(mEtValue.getText().toString().trim());
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {}

		mTvInstructionPacket.setText("");
		mTvStatusPacket.setText("");

		switch(v.getId()) {
		case R.id.btn_r:
			packet = Dynamixel.readPacket(id, address, length); // data length
			break;
		case R.id.btn_w:
			// Address 0 is accepted for reads but makes the write button do nothing.
			if(address<=0) break;

			if(length == 1) {
				packet = Dynamixel.writeBytePacket(id, address, value);
			} else if(length == 2) {
				packet = Dynamixel.writeWordPacket(id, address, value);
			} else if(length == 4) {
				packet = Dynamixel.writeDWordPacket(id, address, value);
			}
			break;
		}

		if(packet != null) {
			try {
				mTvInstructionPacket.setText(Dynamixel.packetToString(packet));

				switch(v.getId()) {
				case R.id.btn_r:
					int[] values = mDxl.read(id, address, length);
					mTvStatusPacket.setText(Dynamixel.packetToString(values));
					break;
				case R.id.btn_w:
					mDxl.write(packet);
					break;
				}
			} catch (Exception ex) {
				mTvInstructionPacket.setText("");
				mTvStatusPacket.setText(ex.toString());
			}
		}
	}

	/**
	 * Adds str as a new line and marks only that line as a link in the update colour. Example:
	 * existing text "abc" plus str "de" gives "abc\nde", with both spans on offsets 4 to 6. A null
	 * or blank str clears the view.
	 */
	private void displayUpdateLog(final String str, final ClickableSpan CLICKABLE_SPAN) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(str!=null && !"".equals(str.toString().trim())) {
					if("".equals(mTvUpdateCheck.getText().toString())) {
						SpannableString spannableString = new SpannableString(str);
						spannableString.setSpan(CLICKABLE_SPAN, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#3B6EB6")), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mTvUpdateCheck.setText(spannableString);
					} else {
						SpannableString item = new SpannableString(mTvUpdateCheck.getText()+"\n"+str);
						int start = (mTvUpdateCheck.getText()+"\n").length();
						int end = start+str.length();
						item.setSpan(CLICKABLE_SPAN, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						item.setSpan(new ForegroundColorSpan(Color.parseColor("#3B6EB6")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mTvUpdateCheck.setText(item);
					}
				} else {
					mTvUpdateCheck.setText("");
				}
			}
		});
	}

	/**
	 * Plain-text form: appends str on a new line, or clears the view for null or blank input.
	 * Posting to the UI thread lets the background update task call it, and its calls are applied
	 * in order.
	 */
	private void displayUpdateLog(final String str) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(str!=null && !"".equals(str.trim())) {
					if("".equals(mTvUpdateCheck.getText().toString())) {
						mTvUpdateCheck.setText(str);
					} else {
						mTvUpdateCheck.setText(mTvUpdateCheck.getText()+"\n"+str);
					}
				} else {
					mTvUpdateCheck.setText("");
				}
			}
		});
	}

	/**
	 * Runs on a background thread. It reads the board's program version, a status byte and the
	 * image version, and stores the two versions. It then asks the board about its IP and internet
	 * state and, when online, has the board fetch the server's versions. A newer server image only
	 * shows the manual-image message, while a newer server program adds a clickable line that
	 * starts the update. Every path returns false.
	 */
	private boolean updateProgramOfRPi() {
		// Clearing first gives each check an empty log, since displayUpdateLog otherwise appends.
		displayUpdateLog("");

		if(mDxl == null) mDxl = new Dynamixel(((ApplicationROBOTIS)getApplication()).mConnection);

		try {
			mDxl.writeByte(ID_CM, 21, 2);
			// Each bus access is followed by a 100 ms pause, or one second after the
			// internet-check and server-check requests.
			Thread.sleep(100);
			mDxl.writeByte(ID_CM, 21, 2);
			Thread.sleep(100);

			mDxl.writeByte(201, 11, 0); // stop stream mode
			Thread.sleep(100);

			int programVersionRpi = mDxl.readByte(201, 6); // program version
			Thread.sleep(100);
			int statusRpi = mDxl.readByte(201, 7);
			Thread.sleep(100);
			int imgVersionRpi = mDxl.readByte(201, 9); // IMG version
			Thread.sleep(100);
			displayUpdateLog(getString(R.string.update_info_img_prg_version)+""+imgVersionRpi + " / "+programVersionRpi);

			// A negative result from any of the three reads abandons the check with the
			// cannot-check message and stores nothing.
			if(programVersionRpi>=0 && statusRpi>=0 && imgVersionRpi>=0) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(PREF_IMG_VERSION_OF_RPI, imgVersionRpi).commit();
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(PREF_PROGRAM_VERSION_OF_RPI, programVersionRpi).commit();

				int isConnectedIp = mDxl.readByte(201, 34); // 0:not connected, others:connected
				displayUpdateLog(getString(R.string.update_info_ip_status)+""+((isConnectedIp>0)?getString(R.string.update_info_yes):getString(R.string.update_info_no)));

				// Only a negative IP reading skips the internet check; 0, shown as no, still goes
				// on to it.
				if(isConnectedIp>=0) {
					mDxl.writeByte(201, 38, 1); // request internet connection check
					Thread.sleep(1000);

					int isConnectedInternet = mDxl.readByte(201, 38); // 1:connected
					Thread.sleep(100);
					displayUpdateLog(getString(R.string.update_info_internet_status)+""+((isConnectedInternet==1)?getString(R.string.update_info_yes):(getString(R.string.update_info_no)+". "+getString(R.string.update_info_check_internet))));

					if(isConnectedInternet>0) {
						// The 2000 setting covers only the server-check write; it is set back to
						// 500 before the results are read.
						mDxl.setDelay(2000);
						mDxl.writeByte(201, 26, 1); // check new version of image and program on server
						Thread.sleep(1000);
						mDxl.setDelay(500);

						int imgVersionOnServer = mDxl.readByte(201, 25); // Image version of server
						displayUpdateLog(getString(R.string.update_info_img_version_server)+""+imgVersionOnServer);

						if(imgVersionOnServer>=0) {
							if(imgVersionOnServer>imgVersionRpi) {
								displayUpdateLog(getString(R.string.update_info_new_image_emanual));
							} else {
								final int programVersionOnServer = mDxl.readByte(201, 27); // Program version of server
								displayUpdateLog(getString(R.string.update_info_prg_version_server)+""+programVersionOnServer);

								// Example: board program 4 and server program 5 offer the update,
								// while equal numbers or a negative server reading show the
								// failure message.
								if(programVersionOnServer>=0 && programVersionOnServer>programVersionRpi) {
									final ClickableSpan UPDATE_NOW = new ClickableSpan() {
										@Override
										public void onClick(final View textView) {
											// The click runs the update on its own task: one start
											// write, then up to five reads of the result one
											// second apart. A result of 1 logs success and the
											// reboot notice and saves the server program number as
											// the board's. Any other result logs a failure line,
											// so a slow update can log up to five of them.
											AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
												@Override
												protected String doInBackground(String... params) {
													try {
														displayUpdateLog(getString(R.string.update_info_updating));
														mDxl.writeByte(201, 20, 1); // start update
														for(int i=0; i<5; i++) {
															int updateResult = mDxl.readByte(201, 21);
															if(updateResult==1) {
																displayUpdateLog(getString(R.string.update_info_update_success));
																displayUpdateLog(getString(R.string.update_info_rpi_reboot));
																PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(PREF_PROGRAM_VERSION_OF_RPI, programVersionOnServer).commit();
																break;
															} else {
																displayUpdateLog(getString(R.string.update_info_update_failure));
															}
															Thread.sleep(1000);
														}
													} catch(Exception ex) {
														displayUpdateLog(getString(R.string.update_info_error)+ex.toString());
														ex.printStackTrace();
													}

													return null;
												}
											};

											if(Build.VERSION.SDK_INT >= 11) {
												task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ApplicationROBOTIS.PRODUCT_NAME, null, null});
											} else {
												task.execute(new String[]{ApplicationROBOTIS.PRODUCT_NAME, null, null});
											}
										}
									};

									displayUpdateLog(getString(R.string.update_info_click_to_update), UPDATE_NOW);
								} else {
									displayUpdateLog(getString(R.string.update_info_update_failure));
								}
							}

						} else {
							displayUpdateLog(getString(R.string.update_info_rpi_cant_check_img_version_server));
						}
					}
				}
			} else {
				displayUpdateLog(getString(R.string.update_info_cant_check_img_prg_version));
			}
		} catch(Exception ex) {
			displayUpdateLog(getString(R.string.update_info_error)+ex.toString());
			ex.printStackTrace();
		}

		return false;
	}
}
