/*
 * Turns the phone into a device on a packet link. Smart delivers each read and write packet to
 * handleReadInstruction or handleWriteInstruction, which look up the control-table entry by
 * address. A write acts on the phone (display items, camera, media, speech, vibration,
 * orientation, mail, user data) and then stores the new value. A read refreshes some live values
 * and answers with a status packet. Sensor, microphone, touch and gesture callbacks keep writing
 * measurements into the same table, while DisplayView keeps redrawing from maps that the write
 * handler fills. Setup runs in onCreate, the connection starts 500 ms later, and teardown runs in
 * doDestroy once onPause sees the activity finishing.
 */
package com.prinotra.smart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.gestures.IGestureRecognitionListener;
import com.prinotra.gestures.IGestureRecognitionService;
import com.prinotra.gestures.classifier.Distribution;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.smart.Smart.OnPacketListener;
import com.prinotra.smart.db.ControlTable;
import com.prinotra.smart.db.DBHelper;
import com.prinotra.smart.util.Mail;
import com.prinotra.smart.util.MicrophoneInput;
import com.prinotra.smart.util.MicrophoneInputListener;
import com.prinotra.smart.util.MidiMaker;
import com.prinotra.smart.util.Utils;
import com.prinotra.ui.connection.BTConnectionDialog;
import com.prinotra.ui.connection.BTConnectionDialog.OnButtonClickListener;
import com.prinotra.ui.connection.DeviceListActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as touch, sensor and microphone listener and as the Handler.Callback for both mMainHandler
 * and mGmailHandler. handleMessage only consumes messages whose target is mGmailHandler, so
 * runnables posted to mMainHandler run unaffected.
 */
public class SmartActivity extends AppCompatActivity implements OnTouchListener,SensorEventListener, MicrophoneInputListener, Handler.Callback {

    /**
     * Set to this in onCreate so anonymous listeners and the delayed camera runnable can reach the
     * activity without a qualified this.
     */
    private Activity mActivity;
    // Layout View
    private WebView mWebView;

    /**
     * Replaced by a new instance on every showBTConnectionDialog call; ConnectToDevice checks
     * isShowing on whichever instance is current before touching it.
     */
    private BTConnectionDialog mBTConnectionDialog;
    /**
     * Shown by a CT_VOICE_INPUT write; its dismiss listener matches the recognized phrases against
     * mTextList and writes CT_VOICE_INPUT_RESULT.
     */
    private CustomRecognizerDialog mRecognizerDialog;

    /**
     * Holds the control table keyed by address. Every handler reads it through getData and changes
     * it only through setValue and resetValue, so a later read packet returns what was last
     * stored.
     */
    private Smart mSmart;

    /**
     * Carries utterance id "1" with every speak call; without an utterance id the completion
     * listener would not fire, and CT_TTS would stay set after speech ends.
     */
    private HashMap<String, String> mTtsParams;
    private TextToSpeech mTts;

    private RelativeLayout mRootLayout;
    private LinearLayout mDebugLayout;
    private ScrollView mPrintScrollView;
    private TextView mDebugView, mPrintView;
    /**
     * mPrintValue accumulates print and println output; mPrintValuePrev is the text last pushed to
     * mPrintView, so onDraw calls setText only when the buffer changed.
     */
    private String mPrintValue, mPrintValuePrev;

    private DisplayView mDisplayView;
    private CameraView mCameraView;
    private VideoView mVideoView;

    /**
     * Each player has a completion listener that resets its control-table entries, so a read after
     * playback ends sees the reset value instead of the item number.
     */
    private MediaPlayer mPlayerAudio1, mPlayerAudio2, mPlayerMusicalInstrument;

    /**
     * Filled once in onCreate from the database in item_no order and searched linearly by item
     * number in the get*Model helpers; writes refer to rows only by item number.
     */
    private ArrayList<MediaRowModel> mBgList, mFgList, mAudioList, mVideoList;
    private ArrayList<TextRowModel> mTextList, mPhoneNumberList;
    private ArrayList<AppRowModel> mAppList;
    private ArrayList<TextRowModel> mUserDataList;

    /**
     * Bitmap of the mBgList row chosen by CT_DISPLAY_BG; onDraw stretches it over the computed
     * screen rectangle, and null means no background.
     */
    private Bitmap mBackgroundBitmap;
    /**
     * Foreground image chosen by CT_DISPLAY_FG_AUTO; onDraw places it around the object midpoint
     * that CameraDataView reports and scales it by the eye distance.
     */
    private Bitmap mFgAuto;

    /**
     * Deadline set by a CT_TIMER write; a CT_TIMER read turns it into whole seconds remaining, or
     * resets the entry once the deadline has passed.
     */
    private Calendar mTimer;

    /**
     * Reschedules itself every mHeartBeatDelay ms and stops, showing a notice, once no packet has
     * arrived for more than mHeartBeatDelayLimit ms. It is started only for products listed in
     * SUPPORT_HEART_BEAT_PRODUCT.
     */
    private Handler mHeartBeat;
    private Handler mMainHandler;
    /**
     * In milliseconds: the link is checked once a second and reported dead after 10 seconds of
     * silence.
     */
    private int mHeartBeatDelay = 1000;
    private int mHeartBeatDelayLimit = 10000;

    private Handler mGmailHandler;
    /**
     * Most recent mail task; a CT_SEND_GMAIL write of any value other than 1 or 2 cancels it.
     */
    private ProcessGmailTask mProcessGmailTask;
    /**
     * Holds every mail task still running so doDestroy can cancel them; each task removes itself
     * in onPostExecute.
     */
    private ArrayList<ProcessGmailTask> mProcessGmailTaskList;
    /**
     * Path of the file last handed to a mail task. A request whose newest file matches it is
     * ignored, so the same capture is not mailed twice. It is cleared on failure or cancel so the
     * file can be sent again.
     */
    private String mGmailAttachedFilePath = "";

    private BroadcastReceiver mBluetoothReceiver;
    private Vibrator mVibrator;

    /**
     * Updated by the system UI visibility listener; setScreenWidthHeight subtracts the navigation
     * bar height only while this is true.
     */
    private boolean mIsVisibleNavigationBar = false;
    /**
     * False while a finger is on the screen, so new print output does not yank the print view to
     * the bottom while the user is scrolling it.
     */
    private boolean mCanScroll = true;
    /**
     * Cleared when the camera cannot be opened; every camera-related write then returns at once,
     * and video and flash code skip the camera view.
     */
    private boolean mCanCamera = true;
    /**
     * Set in the delayed camera setup from hasFlash; CT_FLASH writes return at once while it is
     * false.
     */
    private boolean mCanFlashOn = false;
    /**
     * Color index that line detection uses; a CT_SET_DETECT_COLOR write sets it, and selecting
     * FUNCTION_LINE_DETECT passes it to the camera view.
     */
    private int mCameraColorIndex = ControlTable.COLORS.UNKNOWN.index;
    /**
     * Ids that CT_CAMERA_DIRECTION values 1 and 2 open; the delayed setup swaps them when camera 0
     * does not report back-facing, so 1 still means the rear lens.
     */
    private int mCameraFacingBackId = 0;    //Camera.CameraInfo.CAMERA_FACING_BACK
    private int mCameraFacingFrontId = 1;   //Camera.CameraInfo.CAMERA_FACING_FRONT

    /**
     * Bit i enables the i-th debug line that onDraw writes; it is rebuilt from the four CT_DEBUG
     * bytes whenever any of them changes.
     */
    private BitSet mBitSet;


    /**
     * True while the microphone was stopped on purpose (pause, recording, voice input);
     * handleReadInstruction restarts a silent meter only while this is false.
     */
    private boolean mSoundMeterStopped = false;
    /**
     * Set when the link goes down or a connection attempt fails; back and home then close the
     * activity without the confirm dialog.
     */
    private boolean mIsDisconnected = false;
    private int mScreenWidth, mScreenHeight;
    /**
     * Total device memory, read once in onCreate and passed to MediaRowModel.setBitmap when a
     * background image is loaded.
     */
    private long mMemSize = 0;

    /**
     * Current connection attempt; replaced by a new task on every retry, device choice or first
     * start, since an AsyncTask can run only once.
     */
    private ConnectToDevice mConnectToDevice;

    /**
     * Builds the screen in a fixed order: Smart and its packet listener, heartbeat, players,
     * speech, disconnect receiver, sensors and microphone, gesture service binding, database
     * lists, user data values, overlay views, recognizer dialog and model loading. It then shows
     * the connection dialog. Camera opening and the first connection attempt wait 500 ms in a
     * posted runnable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i("ROBOTIS", "### SmartActivity");

        super.onCreate(savedInstanceState);

        mActivity = this;

        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);

        // Created before the layout and listeners because the media, speech and sensor callbacks
        // set up below all write into it.
        mSmart = new Smart(this);

        setContentView(R.layout.smart);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Uses the app's own menu icon for the toolbar overflow button.
        myToolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
        // Hides the status bar; ConnectToDevice sets the same flag again after a successful
        // connection.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mRootLayout = (RelativeLayout)findViewById(R.id.root);

        // Read once; background bitmaps are sized with it in the CT_DISPLAY_BG write.
        mMemSize = getAvailableMemory().totalMem;

        // Main-thread handler the write handler uses to post layout changes, dialog changes and
        // invalidates.
        mMainHandler = new Handler(this);

        // Routes each decoded write packet to handleWriteInstruction and each read packet to
        // handleReadInstruction; those handlers post view changes through mMainHandler rather than
        // laying out views inline.
        OnPacketListener mPacketListener = new OnPacketListener() {
            @Override
            public void onWritePacket(final int[] packet) {
                handleWriteInstruction(packet);
            }
            @Override
            public void onReadPacket(final int[] packet) {
                handleReadInstruction(packet);
            }
        };

        mSmart.setOnWritePacketListener(mPacketListener);

        // Shares this activity's handleMessage with mMainHandler; messages are told apart by their
        // target, and the mail task reports progress here.
        mGmailHandler = new Handler(this);

        // Heartbeat <e
        mHeartBeat = new Handler(){
            // Runs once per mHeartBeatDelay. It reschedules itself while packets keep arriving,
            // and otherwise shows the termination notice and stops.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // These times appear only in the notice text, formatted to milliseconds so the gap
                // can be read off the dialog.
                long mLastTime = mSmart.getRecvPacketTime();
                long mCurrTime = Calendar.getInstance().getTimeInMillis();
                SimpleDateFormat timeformat_last = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                SimpleDateFormat timeformat_curr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String last_time = timeformat_last.format(new Date(mLastTime));
                String curr_time = timeformat_curr.format(new Date(mCurrTime));

                // A zero packet time means none has been received yet, and the loop keeps waiting.
                // Example: last packet at t and now t+10001 ms gives 10001 > 10000, so the notice
                // is shown and no new message is queued. At t+9000 ms the check runs again in 1000
                // ms.
                if (0 < mSmart.getRecvPacketTime() && mHeartBeatDelayLimit < Calendar.getInstance().getTimeInMillis() - mSmart.getRecvPacketTime()) {
                    new MaterialStyledDialog.Builder(SmartActivity.this)
                            .setTitle(R.string.notice)
                            .setDescription(getString(R.string.task_terminated) + "\nLast : " + last_time + "\nCurr : " + curr_time)
                            .setStyle(Style.HEADER_WITH_TITLE)
                            .setCancelable(true)
                            .setPositiveText("Ok")
                            .show();
                } else {
                    mHeartBeat.sendEmptyMessageDelayed(0, mHeartBeatDelay);
                }
            }
        };
        // Heartbeat e>

        mPlayerAudio1 = new MediaPlayer();
        // Clears CT_PLAY_AUDIO_1 when the clip ends, so a read tells the controller playback is
        // over.
        mPlayerAudio1.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mSmart.resetValue(ControlTable.CT_PLAY_AUDIO_1);
            }
        });

        // Second independent audio channel; the same audio list feeds both players.
        mPlayerAudio2 = new MediaPlayer();
        mPlayerAudio2.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mSmart.resetValue(ControlTable.CT_PLAY_AUDIO_2);
            }
        });

        // Plays the generated MIDI file; on completion the scale, octave and item entries are all
        // reset, because a write stores values in all three.
        mPlayerMusicalInstrument = new MediaPlayer();
        mPlayerMusicalInstrument.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE);
                mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE);
                mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_ITEM);
            }
        });

        // The utterance id is required for the completion callback below to be called.
        mTtsParams = new HashMap<String, String>();
        mTtsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");

        // Init runs asynchronously. On success it installs the completion listener, picks a
        // language and only then calls mSmart.setReady(true). On failure it shows a toast and does
        // not mark Smart ready here.
        mTts = new TextToSpeech(getApplicationContext(), new OnInitListener() {
            public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                mTts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {
                    public void onUtteranceCompleted(String utteranceId) {
                        mSmart.resetValue(ControlTable.CT_TTS);
                        }
                    });
                    // Falls back to US English when the device locale has no voice data or is
                    // unsupported.
                    int support= mTts.setLanguage(Locale.getDefault());
                    if (support == TextToSpeech.LANG_MISSING_DATA || support == TextToSpeech.LANG_NOT_SUPPORTED)
                        mTts.setLanguage(Locale.US);
                    // ready start
                    mSmart.setReady(true);
                    // ready end
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.tts_not_supported), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Used by CT_VIBRATION writes; cancel is called for a write of 0.
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        // Bluetooth
        intentFilter = new IntentFilter();
        // Only link-level disconnects are registered; onReceive still checks the action before
        // reacting.
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // On disconnect shows a notice and sets mIsDisconnected, so back and home leave without
        // asking.
        mBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(intent.getAction())) {
                    new MaterialStyledDialog.Builder(SmartActivity.this)
                            .setTitle(R.string.notice)
                            .setDescription(R.string.disconnected)
                            .setStyle(Style.HEADER_WITH_TITLE)
                            .setCancelable(true)
                            .setPositiveText("Ok")
                            .show();
                    mIsDisconnected = true;
                }
            }
        };
        // Unregistered in doDestroy; that is the only place that undoes this registration.
        registerReceiver(mBluetoothReceiver, intentFilter);

        // Listeners for these sensors are registered further down, once views and lists exist,
        // since onSensorChanged writes into mSmart.
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mSensorLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // The meter is configured here but started in onResume; processAudioFrame receives its
        // frames and turns them into CT_SENSOR_DECIBEL.
        mSoundMeter = new MicrophoneInput(this);
        mSoundMeter.setSampleRate(mSampleRate);
        mSoundMeter.setAudioSource(mAudioSource);

        // The explicit package keeps the implicit action bound to this app's own gesture service;
        // serviceConnection registers the listener once it connects.
        Intent intent = new Intent("com.prinotra.smart.gestures.GESTURE_RECOGNIZER");
        intent.setPackage(getPackageName());
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        mBgList = new ArrayList<MediaRowModel>();
        mFgList = new ArrayList<MediaRowModel>();
        mAudioList = new ArrayList<MediaRowModel>();
        mVideoList = new ArrayList<MediaRowModel>();
        mTextList = new ArrayList<TextRowModel>();
        mPhoneNumberList = new ArrayList<TextRowModel>();
        mAppList = new ArrayList<AppRowModel>();
        mUserDataList = new ArrayList<TextRowModel>();

        // Each loader shows a toast and finishes the activity on any database error; the remaining
        // loaders still run in this pass.
        initMediaRowModelList(mBgList, MediaListActivity.MEDIA_TYPE_BG_IMAGE);
        initMediaRowModelList(mFgList, MediaListActivity.MEDIA_TYPE_FG_IMAGE);
        initMediaRowModelList(mAudioList, MediaListActivity.MEDIA_TYPE_AUDIO);
        initMediaRowModelList(mVideoList, MediaListActivity.MEDIA_TYPE_VIDEO);
        initTextRowModelList(mTextList, "text");
        initTextRowModelList(mPhoneNumberList, "phone");
        initAppRowModelList(mAppList, "app");
        initUserDataRowModelList(mUserDataList, "user_data");

        // User data row n is mirrored to address 20000 + n. Example: item_no 3 with text "42"
        // becomes setValue(20003, 42). Rows whose text is not an integer throw, are printed and
        // skipped.
        for (int i = 0; i < mUserDataList.size();i++) {
            try {
                this.mSmart.setValue(20000 + mUserDataList.get(i).itemNo,
                        Integer.parseInt(mUserDataList.get(i).text));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Full-size, centered params shared by the display view and the touch layer.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;

        mVideoView = (VideoView) findViewById(R.id.video);
        // When a video ends it is hidden and its entry reset, and the camera preview is shown
        // again if there is a camera.
        mVideoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoView.stopPlayback();
                mVideoView.setVisibility(View.GONE);
                mSmart.resetValue(ControlTable.CT_PLAY_VIDEO);
                if (mCanCamera) {
                    mCameraView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Views stack in insertion order over the layout's video view: display view, then debug
        // and print text, then the touch layer. The camera preview is later inserted at index 0,
        // beneath everything.
        mDisplayView = new DisplayView(getApplicationContext());
        mDisplayView.setLayoutParams(layoutParams);
        mRootLayout.addView(mDisplayView);


        // Holds the debug line view above the scrollable print output.
        mDebugLayout = new LinearLayout(getApplicationContext());
        mDebugLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mDebugLayout.setOrientation(LinearLayout.VERTICAL);
        mRootLayout.addView(mDebugLayout);

        mDebugView = new TextView(getApplicationContext());
        mDebugView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mDebugView.setBackgroundColor(Color.TRANSPARENT);
        mDebugView.setTextColor(Color.rgb(187, 69, 19));
        mDebugLayout.addView(mDebugView);

        // Both start empty so onDraw's equals check has a non-null value on the first frame.
        mPrintValue = "";
        mPrintValuePrev = "";
        mPrintView= new TextView(getApplicationContext());
        mPrintView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPrintView.setBackgroundColor(Color.TRANSPARENT);
        mPrintView.setTextColor(Color.LTGRAY);

        mPrintScrollView = new ScrollView(getApplicationContext());
        mPrintScrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPrintScrollView.setBackgroundColor(Color.TRANSPARENT);
        // The print view scrolls only through touches forwarded from onTouch, so its scrollbar is
        // hidden.
        mPrintScrollView.setVerticalScrollBarEnabled(false);
        mPrintScrollView.addView(mPrintView);

        mDebugLayout.addView(mPrintScrollView);

        // Added last, so it lies on top and receives every touch; onTouch turns touches into touch
        // entries and forwards them to the print scroll view.
        final LinearLayout layoutTouch = new LinearLayout(getApplicationContext());
        layoutTouch.setLayoutParams(layoutParams);
        layoutTouch.setOrientation(LinearLayout.VERTICAL);
        layoutTouch.setBackgroundColor(Color.TRANSPARENT);
        layoutTouch.setOnTouchListener(this);
        mRootLayout.addView(layoutTouch);

        // Voice input result handling runs when the recognizer closes, whether it closed by itself
        // or through a CT_VOICE_INPUT write of 0.
        mRecognizerDialog = new CustomRecognizerDialog(this);
        mRecognizerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // First pass: each recognized phrase, in order, is compared with every text row
                // ignoring spaces and case. The first equal pair writes that row's item number.
                // The outer loop stops as soon as one match is found.
                ArrayList<String> list = mRecognizerDialog.getResultList();
                boolean b = false;
                for (String str : list) {
                    for (int i = 0; i < mTextList.size(); i++) {
                        if (str.trim().replace(" ", "").equalsIgnoreCase(mTextList.get(i).text.trim().replace(" ", ""))) {
                            mSmart.setValue(ControlTable.CT_VOICE_INPUT_RESULT, mTextList.get(i).itemNo);
                            b = true;
                            break;
                        }
                    }
                    if (b) {
                        break;
                    }
                }
                // Second pass, only when the first found nothing: the row's etc column is read as
                // comma-separated alternatives. Example: etc "hi, hello" becomes ",hi,hello," and
                // phrase "hello" becomes ",hello,", so indexOf finds it. This pass is
                // case-sensitive.
                if (!b) {
                    for (String str : list) {
                        for (int i = 0; i < mTextList.size(); i++) {
                            if (mTextList.get(i).etc != null && (","+mTextList.get(i).etc.trim().replace(" ", "")+",").indexOf(","+str.trim().replace(" ", "")+",") >= 0) {
                                mSmart.setValue(ControlTable.CT_VOICE_INPUT_RESULT, mTextList.get(i).itemNo);
                                b = true;
                                break;
                            }
                        }
                        if (b) {
                            break;
                        }
                    }
                }
                // No match clears the result, so a stale item number from an earlier command is
                // not read back.
                if (!b) {
                    mSmart.resetValue(ControlTable.CT_VOICE_INPUT_RESULT);
                }
                // The voice input entry is reset, and the microphone stopped when the dialog
                // opened is restarted and marked running.
                mSmart.resetValue(ControlTable.CT_VOICE_INPUT);
                mSoundMeter.start();
                mSoundMeterStopped = false;
            }
        });

        // Loads the classifier model off the main thread. The Smart_OC path is passed only when
        // both the .pb and .txt files exist; otherwise init receives null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File pb = new File(ApplicationROBOTIS.DB_DIR + "/Smart_OC.pb");
                File txt = new File(ApplicationROBOTIS.DB_DIR + "/Smart_OC.txt");
                if (pb.exists() && txt.exists()) {
                    CameraDataView.init(getApplicationContext(), ApplicationROBOTIS.DB_DIR + "/Smart_OC");
                } else {
                    CameraDataView.init(getApplicationContext(), null);
                }
            }
        }).start();

        // All three sensors report to onSensorChanged at game rate; doDestroy unregisters them.
        mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mSensorMagnetometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mSensorLight, SensorManager.SENSOR_DELAY_GAME);

        mProcessGmailTaskList = new ArrayList<ProcessGmailTask>();

        // Shown before the connection task exists; ConnectToDevice.onPreExecute opens another
        // dialog only when none is showing.
        showBTConnectionDialog();


        // Created now but opened in the delayed runnable below, after the window is up.
        mCameraView = new CameraView(mActivity , true);

        // The 500 ms delay runs camera setup and then the first connection attempt on the main
        // thread after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCameraView != null) {
                    // Same lock doDestroy takes before releasing the camera, so opening and
                    // releasing do not interleave.
                    synchronized (mCameraView) {
                        try {
                            // If the back camera cannot be opened, the activity is finished;
                            // camera features stay disabled through mCanCamera.
                            if (!mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
                                mCanCamera = false;
                                finish();
                            }
                            // If id CAMERA_FACING_BACK reports back-facing, ids are used as they
                            // are. Otherwise they are swapped, so direction 1 opens whichever id
                            // reports the rear lens.
                            if (CameraView.getCameraInfoFacing(Camera.CameraInfo.CAMERA_FACING_BACK) == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                mCameraFacingBackId = Camera.CameraInfo.CAMERA_FACING_BACK;
                                mCameraFacingFrontId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                            } else {
                                mCameraFacingBackId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                                mCameraFacingFrontId = Camera.CameraInfo.CAMERA_FACING_BACK;
                            }
                        } catch (Exception e) {
                            mCanCamera = false;
                            e.printStackTrace();
                        }
                        // Flash and view insertion happen only when the camera opened without
                        // error.
                        if (mCanCamera) {
                            if (mCameraView.hasFlash()) {
                                mCanFlashOn = true;
                            } else {
                                mCanFlashOn = false;
                            }
                            // A 1x1 preview keeps the camera running while it covers nothing;
                            // CT_CAMERA_DIRECTION 1 or 2 enlarges it to full screen, and other
                            // values shrink it again.
                            mCameraView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
                            mRootLayout.addView(mCameraView, 0);
                        }
                    }
                }

                // Started after camera setup. The empty argument skips the Bluetooth power cycle
                // that only "retry" triggers.
                mConnectToDevice = new ConnectToDevice();
                Log.i("ROBOTIS", "### mConnectToDevice");
                // On API 11 and later the pool executor lets this task run alongside other
                // AsyncTasks instead of queuing behind them on the serial executor.
                if (Build.VERSION.SDK_INT >= 11) {
                    mConnectToDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", null, null);
                } else {
                    mConnectToDevice.execute("", null, null);
                }
            }
        }, 500);

        // Tracks whether the navigation bar is shown, for setScreenWidthHeight.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    mIsVisibleNavigationBar = true; // 네비게이션바가 보여짐
                } else {
                    mIsVisibleNavigationBar = false;// 네비게이션바가 사라짐(풀모드)
                }
            }
        });
    }

    /**
     * Home asks for confirmation while the link is up; once disconnected it finishes at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            if (mIsDisconnected) {
                finish();
            } else {
                new MaterialStyledDialog.Builder(this)
                        .setTitle(R.string.exit_smart_activity_title)
                        .setDescription(R.string.exit_smart_activity_description)
                        .setStyle(Style.HEADER_WITH_TITLE)
                        .setCancelable(true)
                        .setNegativeText("Cancel")
                        .setPositiveText("Ok")
                        .onPositive(new SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                finish();
                            }
                        })
                        .show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Computes the drawable area from the screen size saved in preferences. The current display
     * only tells which orientation is active. In landscape the bar height comes off the width and
     * the title height off the height; in portrait both come off the height. Example: display
     * 1920x1080, saved 1080x1920, title 100, bar hidden gives width 1920 and height 980. Results
     * go into CT_SCREEN_WIDTH and CT_SCREEN_HEIGHT.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setScreenWidthHeight() {
        // The navigation bar counts only while it is visible; in immersive mode it takes no space.
        int barHeight = 0;
        Context mContext = getApplicationContext();
        Resources resources = mContext.getResources();

        // Height of the navigation bar, counted only while it is visible
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            barHeight = resources.getDimensionPixelSize(id);
        } else {
            barHeight = 0;
        }
        if (!mIsVisibleNavigationBar) {
            barHeight = 0;
        }

        // Display size is read only to decide orientation; both values are overwritten below from
        // saved sizes.
        mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();

        // Missing preferences give 0 for the saved sizes, and then the computed size is 0 or
        // negative.
        int title_height = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.PREF_TITLEBAR_HEIGHT, HomeActivity.TITLEBAR_HEIGHT_VALUE);
        int saved_width = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.PREF_SCREEN_WIDTH, 0);
        int saved_height = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.PREF_SCREEN_HEIGHT, 0);

        // Landscape now: the larger saved side becomes the width, whichever way round it was
        // saved.
        if (mScreenWidth > mScreenHeight) {
            if (saved_width > saved_height) {
                mScreenWidth = saved_width - barHeight;
                mScreenHeight = saved_height - title_height;
            } else {
                mScreenWidth = saved_height - barHeight;
                mScreenHeight = saved_width - title_height;
            }
        } else {
            // Portrait now: the smaller saved side becomes the width, and title and bar both
            // reduce the height.
            if (saved_width > saved_height) {
                mScreenWidth = saved_height;
                mScreenHeight = saved_width - title_height - barHeight;
            } else {
                mScreenWidth = saved_width;
                mScreenHeight = saved_height - title_height - barHeight;
            }
        }
        // Published so the controller can read the screen size and so the grid helpers use the
        // same numbers.
        mSmart.setValue(ControlTable.CT_SCREEN_WIDTH, mScreenWidth);
        mSmart.setValue(ControlTable.CT_SCREEN_HEIGHT, mScreenHeight);
    }

    /**
     * Refreshes the screen size, clears CT_RUN_APP because the launched app has been left,
     * restarts the microphone and reopens the camera that onPause released.
     */
    @Override
    protected void onResume() {
        setScreenWidthHeight();
        mSmart.resetValue(ControlTable.CT_RUN_APP);
        mSoundMeter.start();
        mSoundMeterStopped = false;
        // Reopens only when a camera object still exists and the camera is usable, using the id
        // that was last open.
        if (mCameraView != null && mCanCamera && mCameraView.mCamera != null) {
            mCameraView.openCamera(mCameraView.mCameraId);
        }
        super.onResume();
    }

    /**
     * Redoes everything tied to screen size: size entries, classifier model, root and video size,
     * requested orientation from the table, camera reopen with stored zoom, and the centers of
     * area-anchored display items.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setScreenWidthHeight();

        // Reloads the model with the same file check as onCreate, here on the main thread.
        File pb = new File(ApplicationROBOTIS.DB_DIR + "/Smart_OC.pb");
        File txt = new File(ApplicationROBOTIS.DB_DIR + "/Smart_OC.txt");
        if (pb.exists() && txt.exists()) {
            CameraDataView.init(getApplicationContext(), ApplicationROBOTIS.DB_DIR + "/Smart_OC");
        } else {
            CameraDataView.init(getApplicationContext(), null);
        }
        // Root layout and video surface take the computed drawable size rather than the raw
        // display size.
        mRootLayout.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight));
        mVideoView.getHolder().setFixedSize(mScreenWidth, mScreenHeight);
        mVideoView.requestLayout();

        // 1 locks portrait. 2 locks landscape, picking reverse landscape when the display is
        // rotated 180 or 270 degrees. Any other value unlocks the orientation.
        int screenOrientation = mSmart.getData(ControlTable.CT_PHONE_ORIENTATION).currentValue;
        if (screenOrientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (screenOrientation == 2) {
            if (Build.VERSION.SDK_INT < 8) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                // Rotation 0 or 90 maps to normal landscape, 180 or 270 to reverse landscape, so
                // the lock keeps the current side.
                switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    default:
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                }
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Reopening applies the new orientation to the preview; the zoom is then restored from the
        // table because opening resets it.
        if (mCanCamera && mCameraView != null) {
            mCameraView.openCamera(mCameraView.mCameraId);
            mCameraView.setZoom(mSmart.getData(ControlTable.CT_CAMERA_ZOOM).currentValue);
        }

        // Area-anchored items need new centers because grid cell sizes follow the screen size.
        mDisplayView.rePos();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops the microphone and releases the camera. When the activity is finishing, the full
     * teardown runs here rather than in onDestroy.
     */
    @Override
    protected void onPause() {
        // mSoundMeterStopped is set only if the meter was running, so the read-side restart check
        // stays accurate.
        if(mSoundMeter.isRunning()) {
            mSoundMeter.stop();
            mSoundMeterStopped = true;
        }

        if (mCameraView != null) {
            mCameraView.releaseCamera();
        }

        super.onPause();
        // Teardown is tied to finishing so a plain pause, such as launching an app through
        // CT_RUN_APP, keeps the link and players alive.
        if (this.isFinishing()) {
            doDestroy();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Same rule as home: confirm while connected, leave at once when disconnected.
     */
    @Override
    public void onBackPressed() {
        if (mIsDisconnected) {
            super.onBackPressed();
        } else {
            new MaterialStyledDialog.Builder(this)
                    .setTitle(R.string.exit_smart_activity_title)
                    .setDescription(R.string.exit_smart_activity_description)
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setCancelable(true)
                    .setNegativeText("Cancel")
                    .setPositiveText("Ok")
                    .onPositive(new SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Answers a read packet. The address comes from two little-endian bytes and the length from
     * the third byte. An address with no table entry, or one whose lookup throws, gets no reply.
     * Listed entries are sent as stored, a few are refreshed first, and user data addresses are
     * answered from the default branch.
     */
    private void handleReadInstruction(final int[] mInstruction) {
        // Example: parameter bytes 0x10 and 0x27 give 0x10 | 0x27 << 8 = 0x2710 = 10000.
        int address = mInstruction[Dynamixel.PKT.PARAMETER.idx] | (mInstruction[Dynamixel.PKT.PARAMETER.idx + 1] << 8);
        // Passed through unchanged to sendStatusPacket, so the reply has the size the controller
        // asked for.
        int length = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
        ControlTable.Data data = null;
        try {
            data = mSmart.getData(address);
        } catch (Exception e) {
            return;
        }

        if (data == null) {
            return;
        }

        // A zero decibel reading while the meter should be running restarts it; the stop and start
        // pair reinitialises the input.
        if (mSmart.getData(ControlTable.CT_SENSOR_DECIBEL).currentValue == 0 && !mSoundMeterStopped) {
            mSoundMeter.stop();
            mSoundMeter.start();
        }

        // These entries are kept current by writes, sensors, touches and callbacks elsewhere, so
        // they are replied with their stored value.
        switch (data.address) {
            case ControlTable.CT_PHONE_ORIENTATION:
            case ControlTable.CT_CAMERA_DIRECTION:
            case ControlTable.CT_CAMERA_ZOOM:
            case ControlTable.CT_CAMERA_FUNCTION:
            case ControlTable.CT_SET_DETECT_COLOR:
            case ControlTable.CT_CAMERA_RECORD:
            case ControlTable.CT_CAMERA_CAPTURE:
            case ControlTable.CT_DISPLAY_BG:
            case ControlTable.CT_DISPLAY_FG_ITEM:
            case ControlTable.CT_DISPLAY_FG_AREA:
            case ControlTable.CT_DISPLAY_FG_AUTO:
            case ControlTable.CT_DISPLAY_SHAPE_ITEM:
            case ControlTable.CT_DISPLAY_SHAPE_AREA:
            case ControlTable.CT_DISPLAY_SHAPE_SIZE:
            case ControlTable.CT_DISPLAY_SHAPE_COLOR:
            case ControlTable.CT_DISPLAY_TEXT_ITEM:
            case ControlTable.CT_DISPLAY_TEXT_AREA:
            case ControlTable.CT_DISPLAY_TEXT_SIZE:
            case ControlTable.CT_DISPLAY_TEXT_COLOR:
            case ControlTable.CT_DISPLAY_NUMBER_ITEM:
            case ControlTable.CT_DISPLAY_NUMBER_AREA:
            case ControlTable.CT_DISPLAY_NUMBER_SIZE:
            case ControlTable.CT_DISPLAY_NUMBER_COLOR:
            case ControlTable.CT_TTS:
            case ControlTable.CT_MUSICAL_INSTRUMENT_SCALE:
            case ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE:
            case ControlTable.CT_MUSICAL_INSTRUMENT_ITEM:
            case ControlTable.CT_PLAY_AUDIO_1:
            case ControlTable.CT_PLAY_VIDEO:
            case ControlTable.CT_VOICE_INPUT:
            case ControlTable.CT_VOICE_INPUT_RESULT:
            case ControlTable.CT_SENSOR_SHAKE:
            case ControlTable.CT_SENSOR_SLOPE_L:
            case ControlTable.CT_SENSOR_SLOPE_R:
            case ControlTable.CT_SENSOR_SLOPE_U:
            case ControlTable.CT_SENSOR_SLOPE_D:
            case ControlTable.CT_SENSOR_LIGHT:
            case ControlTable.CT_SENSOR_MAGNETIC_FIELD:
            case ControlTable.CT_SENSOR_ORIENTATION:
            case ControlTable.CT_SENSOR_DECIBEL:
            case ControlTable.CT_TOUCH_AREA_1:
            case ControlTable.CT_SMS_NUMBER:
            case ControlTable.CT_SMS_CONTEXT:
            case ControlTable.CT_STATUSBAR_CONTEXT:
            case ControlTable.CT_VIBRATION:
            case ControlTable.CT_FLASH:
            case ControlTable.CT_RUN_APP:
            case ControlTable.CT_PLAY_AUDIO_2:
            case ControlTable.CT_TOUCH_AREA_2:
            case ControlTable.CT_PLAY_VIDEO_PAUSE:
            case ControlTable.CT_SEND_GMAIL:
            case ControlTable.CT_GESTURE:
            case ControlTable.CT_TOUCH_X_1:
            case ControlTable.CT_TOUCH_Y_1:
            case ControlTable.CT_TOUCH_X_2:
            case ControlTable.CT_TOUCH_Y_2:
                mSmart.sendStatusPacket(address, length, data, false);
                break;
            // Vision results live in CameraDataView statics and are copied into the table only
            // when read.
            case ControlTable.CT_FACE_DETECT_AREA:
            case ControlTable.CT_MOVEMENT_DETECT_AREA:
            case ControlTable.CT_LINE_DETECT_AREA:
                mSmart.setValue(data.address, CameraDataView.mDetectedArea);
                mSmart.sendStatusPacket(address, length, data, false);
                break;
            // Same copy-on-read for the detected color index.
            case ControlTable.CT_DETECTED_COLOR:
                mSmart.setValue(data.address, CameraDataView.mDetectedColorIndex);
                mSmart.sendStatusPacket(address, length, data, false);
                break;
            // Classifier result id copied into the table at read time.
            case ControlTable.CT_OBJECT_CLASSIFY_ID:
                Log.i("ROBOTIS", "### CameraDataView.mClassifierId : " + CameraDataView.mClassifierId);
                mSmart.setValue(data.address, CameraDataView.mClassifierId);
                mSmart.sendStatusPacket(address, length, data, false);
                break;
            // Eye distance is a float in CameraDataView; the cast truncates toward zero before
            // storing.
            case ControlTable.CT_FACE_EYES_DISTANCE:
                mSmart.setValue(data.address, (int) CameraDataView.mEyesDistance);
                mSmart.sendStatusPacket(address, length, data, false);
                break;
            // Reads the live music stream volume so changes made with the hardware keys are
            // reported too.
            case ControlTable.CT_VOLUME:
                AudioManager audioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);
                int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mSmart.setValue(data.address, vol);
                mSmart.sendStatusPacket(address, length, data, false);
                break;
            // Whole seconds left until mTimer, or 0 when no deadline is set or it has passed.
            // Example: 90400 ms left gives 90400 / 1000 = 90.
            case ControlTable.CT_TIMER:
                if (mTimer == null) {
                    mSmart.resetValue(data.address);
                } else {
                    if (mTimer.before(Calendar.getInstance())) {
                        mSmart.resetValue(data.address);
                    } else {
                        int value = (int) ((mTimer.getTimeInMillis() - (Calendar.getInstance().getTimeInMillis())) / 1000);
                        mSmart.setValue(ControlTable.CT_TIMER, value);
                    }
                }
                mSmart.sendStatusPacket(address, length, data, false);
                break;
            // Minutes since midnight. Example: 14:35 gives 14 * 60 + 35 = 875.
            case ControlTable.CT_CURRENT_TIME:
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                mSmart.setValue(ControlTable.CT_CURRENT_TIME, hour * 60 + minute);
                mSmart.sendStatusPacket(address, length, data, false);
                break;
            // Recomputed on every read so orientation or navigation bar changes are reflected.
            case ControlTable.CT_SCREEN_WIDTH:
            case ControlTable.CT_SCREEN_HEIGHT:
                setScreenWidthHeight();
                if (data.address == ControlTable.CT_SCREEN_WIDTH) {
                    Log.i("ROBOTIS", "#### CT_SCREEN_WIDTH : " + mSmart.getData(ControlTable.CT_SCREEN_WIDTH).currentValue);
                } else if (data.address == ControlTable.CT_SCREEN_HEIGHT) {
                    Log.i("ROBOTIS", "#### CT_SCREEN_HEIGHT : " + mSmart.getData(ControlTable.CT_SCREEN_HEIGHT).currentValue);
                }
                mSmart.sendStatusPacket(address, length, data, false);
                break;
            // Unlisted addresses get a reply only when they fall in the user data range, from
            // CT_USER_DATA up to 20199.
            default:
                if (data.address >= ControlTable.CT_USER_DATA && data.address < 20200) {
                    mSmart.sendStatusPacket(address, length, data, false);
                }
                break;
        }
    }

    /**
     * Used once in onCreate for totalMem.
     */
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Packet array lengths: above 13 the second data byte is present, and above 14 the third and
     * fourth are too. Handlers read bytes from PARAMETER.idx + 2 and fill absent ones with 0 or
     * the entry's default.
     */
    private int WRITE_BYTE_LENGTH = 13;
    private int WRITE_WORD_LENGTH = 14;
    /**
     * Applies a write packet. Most cases compare the new byte with the stored value and return
     * when equal, so repeated writes do nothing. Otherwise they act on the phone and store the
     * value. Exceptions inside a case are caught and printed.
     */
    private void handleWriteInstruction(final int[] mInstruction) {
        // Same little-endian address decoding as handleReadInstruction.
        int address = mInstruction[Dynamixel.PKT.PARAMETER.idx] | (mInstruction[Dynamixel.PKT.PARAMETER.idx + 1] << 8);
        ControlTable.Data data = null;
        try {
            data = mSmart.getData(address);
        } catch (Exception e) {
            return;
        }

        if (data == null) {
            return;
        }

        // Dispatches on the entry's own address, which matches the decoded address for every case
        // here.
        switch (data.address) {
            // Up to four bytes form a 32-bit mask, with byte k weighted by 256^k. Example: bytes
            // 1, 2, 0, 0 give 1 + 2 * 256 = 513. The mask goes through Utils.convert into mBitSet,
            // and the four bytes are stored in the debug entries.
            case ControlTable.CT_DEBUG:
                try {
                    int[] values = { mInstruction[Dynamixel.PKT.PARAMETER.idx + 2],
                            (mInstruction.length > WRITE_BYTE_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 3] : 0),
                            (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 4] : 0),
                            (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 5] : 0) };

                    // Rebuilds the mask only when one of the four stored bytes differs.
                    if (mSmart.getData(address).currentValue != values[0]
                            || mSmart.getData(address + 1).currentValue != values[1]
                            || mSmart.getData(address + 2).currentValue != values[2]
                            || mSmart.getData(address + 3).currentValue != values[3]) {
                        long val = 0 + values[0] + values[1] * 0x100L + values[2] * 0x10000L + values[3] * 0x1000000L;
                        mBitSet = Utils.convert(val);
                        mSmart.setValue(ControlTable.CT_DEBUG, values[0]);
                        mSmart.setValue(ControlTable.CT_DEBUG_EXP_1, values[1]);
                        mSmart.setValue(ControlTable.CT_DEBUG_EXP_2, values[2]);
                        mSmart.setValue(ControlTable.CT_DEBUG_EXP_3, values[3]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Orientation lock: 1 portrait, 2 landscape on the current side, anything else
            // unlocked and stored as 0.
            case ControlTable.CT_PHONE_ORIENTATION:
                try {
                    // Orientation cannot change while the camera is recording.
                    if (mSmart.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 1) {
                        return;
                    }
                    int value = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == value) {
                        return;
                    }
                    if (value == 1) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mSmart.setValue(ControlTable.CT_PHONE_ORIENTATION, 1);
                    } else if (value == 2) {
                        if (Build.VERSION.SDK_INT < 8) {
                            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
                                case Surface.ROTATION_0:
                                case Surface.ROTATION_90:
                                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    break;
                                default:
                                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                    break;
                            }
                        }
                        mSmart.setValue(ControlTable.CT_PHONE_ORIENTATION, 2);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        mSmart.setValue(ControlTable.CT_PHONE_ORIENTATION, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 1 opens the rear id and 2 the front id, then the preview is enlarged to full screen.
            // Other values shrink it back to 1x1. Ignored while recording or without a camera.
            case ControlTable.CT_CAMERA_DIRECTION:
                if (!mCanCamera) {
                    return;
                }
                try {
                    if (mSmart.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 1) {
                        return;
                    }
                    int value = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == value) {
                        return;
                    }
                    // Zoom is reset because a newly opened camera starts unzoomed.
                    mSmart.resetValue(ControlTable.CT_CAMERA_ZOOM);
                    if (value == 1 || value == 2) {
                        if (value == 1) {
                            if (mCameraView.mCameraId != mCameraFacingBackId) {
                                mCameraView.openCamera(mCameraFacingBackId);
                            }
                        } else {
                            if (mCameraView.mCameraId != mCameraFacingFrontId) {
                                mCameraView.openCamera(mCameraFacingFrontId);
                            }
                        }
                        // The resize is posted only when the view is not already full size,
                        // avoiding needless relayouts.
                        if (mCameraView.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT
                                && mCameraView.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCameraView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                }
                            });
                        }
                    } else {
                        // Shrinks to 1x1 only when not already that size.
                        if (mCameraView.getLayoutParams().height != 1
                                && mCameraView.getLayoutParams().width != 1) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCameraView.setLayoutParams(new LayoutParams(1, 1));
                                }
                            });
                        }
                    }
                    // Stored after the camera change so a read reflects the requested direction.
                    mSmart.setValue(ControlTable.CT_CAMERA_DIRECTION, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Passed straight to the camera view; the meaning of the value is left to setZoom.
            case ControlTable.CT_CAMERA_ZOOM:
                if (!mCanCamera) {
                    return;
                }
                try {
                    if (mCameraView != null) {
                        int value = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                        if (mSmart.getData(address).currentValue == value) {
                            return;
                        }
                        mSmart.setValue(ControlTable.CT_CAMERA_ZOOM, value);
                        mCameraView.setZoom(value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Selects the camera analysis mode and the color index it runs on. Every mode except
            // line detection uses RGB, while line detection uses the chosen detect color. Values
            // that match no function leave the mode unchanged but are still stored.
            case ControlTable.CT_CAMERA_FUNCTION:
                if (!mCanCamera) {
                    return;
                }
                try {
                    int value = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == value) {
                        return;
                    }
                    if (value == CameraDataView.FUNCTION_NULL) {
                        mCameraView.setColorIndex(ControlTable.COLORS.UNKNOWN.index);
                        CameraDataView.setFunction(CameraDataView.FUNCTION_NULL);
                    } else if (value == CameraDataView.FUNCTION_FACE_DETECT) {
                        mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
                        CameraDataView.setFunction(CameraDataView.FUNCTION_FACE_DETECT);
                    } else if (value == CameraDataView.FUNCTION_MOVEMENT_DETECT) {
                        mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
                        CameraDataView.setFunction(CameraDataView.FUNCTION_MOVEMENT_DETECT);
                    } else if (value == CameraDataView.FUNCTION_COLOR_DETECT) {
                        mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
                        CameraDataView.setFunction(CameraDataView.FUNCTION_COLOR_DETECT);
                    } else if (value == CameraDataView.FUNCTION_LINE_DETECT) {
                        // Line detection reuses the color stored by CT_SET_DETECT_COLOR.
                        mCameraView.setColorIndex(mCameraColorIndex);
                        CameraDataView.setFunction(CameraDataView.FUNCTION_LINE_DETECT);
                    } else if (value == CameraDataView.FUNCTION_OBJECT_CLASSIFIER) {
                        mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
                        CameraDataView.setFunction(CameraDataView.FUNCTION_OBJECT_CLASSIFIER);
                    }
                    mSmart.setValue(ControlTable.CT_CAMERA_FUNCTION, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Only 2 to 5 become the line detection color; any other value falls back to UNKNOWN,
            // though the raw value is still stored.
            case ControlTable.CT_SET_DETECT_COLOR:
                if (!mCanCamera) {
                    return;
                }
                try {
                    if (mCameraView != null) {
                        int value = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                        if (mSmart.getData(address).currentValue == value) {
                            return;
                        }
                        if (value == 2
                                || value == 3
                                || value == 4
                                || value == 5) {
                            mCameraColorIndex = value;
                        } else {
                            mCameraColorIndex = ControlTable.COLORS.UNKNOWN.index;
                        }
                        mCameraView.setColorIndex(mCameraColorIndex);
                        mSmart.setValue(ControlTable.CT_SET_DETECT_COLOR, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 1 starts recording and 0 or any other value stops it. Each branch checks the stored
            // state so a start or stop is never repeated.
            case ControlTable.CT_CAMERA_RECORD:
                if (!mCanCamera) {
                    return;
                }
                try {
                    if (mCameraView != null) {
                        int value = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                        if (mSmart.getData(address).currentValue == value) {
                            return;
                        }
                        // The microphone is stopped and marked stopped before recording starts.
                        if (value == 1) {
                            if (mSmart.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 0) {
                                mSoundMeter.stop();
                                mSoundMeterStopped = true;
                                mCameraView.record(true);
                                mSmart.setValue(ControlTable.CT_CAMERA_RECORD, value);
                            }
                        } else {
                            if (mSmart.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 1) {
                                // The microphone restarts only if stopping the recording
                                // succeeded, but the entry is reset either way.
                                if(mCameraView.record(false)) {
                                    mSoundMeter.start();
                                    mSoundMeterStopped = false;
                                }
                                mSmart.setValue(ControlTable.CT_CAMERA_RECORD, 0);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 1 captures a picture and stores 1 only if capture reports success; other values just
            // reset the entry so another capture can be triggered.
            case ControlTable.CT_CAMERA_CAPTURE:
                if (!mCanCamera) {
                    return;
                }
                try {
                    if (mCameraView != null) {
                        int value = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                        if (mSmart.getData(address).currentValue == value) {
                            return;
                        }
                        if (value == 1) {
                            // Passes whether debug output is on and the Smart instance to the
                            // capture call.
                            if (mCameraView.capture(isShowDebugView() ? true : false, mSmart)) {
                                mSmart.setValue(ControlTable.CT_CAMERA_CAPTURE, value);
                            }
                        } else {
                            mSmart.setValue(ControlTable.CT_CAMERA_CAPTURE, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Sets the background from the mBgList row with that item number. The bitmap is
            // decoded on first use at screen size, and an unknown item clears the background. The
            // redraw is posted to the main thread.
            case ControlTable.CT_DISPLAY_BG:
                try {
                    int value = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == value) {
                        return;
                    }
                    MediaRowModel model = getMediaModel(value, mBgList);
                    if (model != null) {
                        if (value != mSmart.getData(ControlTable.CT_DISPLAY_BG).currentValue) {
                            if (model.bitmap == null) {
                                // Decoded lazily and kept on the row, so switching back to a
                                // background costs nothing; doDestroy recycles these bitmaps.
                                model.setBitmap(mScreenWidth, mScreenHeight, mMemSize);
                            }
                            mBackgroundBitmap = model.bitmap;
                            mSmart.setValue(ControlTable.CT_DISPLAY_BG, value);
                        }
                    } else {
                        mBackgroundBitmap = null;
                        mSmart.resetValue(ControlTable.CT_DISPLAY_BG);
                    }
                    // Invalidates the root on the main thread because this handler does not run
                    // there.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mRootLayout.invalidate();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Three bytes: area, item and size. Area > 0 anchors at that grid cell's center. Area
            // 0 uses the stored display position X and Y. The item is re-added unless it was
            // anchored and all three bytes match the stored ones.
            case ControlTable.CT_DISPLAY_FG_ITEM:
                try {
                    int include_no = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    // A one-byte write has no item byte, so the item is 0; addItem then only
                    // removes what is at that place.
                    int item_no = (mInstruction.length > WRITE_BYTE_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 3] : 0);
                    // Without a third byte the entry's default size is used.
                    int items_display = (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 4] : mSmart.getData(address + 2).defaultValue);
                    Position position = new Position();
                    position.pos = include_no;
                    if (include_no == 0) {
                        position.point.x = mSmart.getData(ControlTable.CT_DISPLAY_POSITION_X).currentValue;
                        position.point.y = mSmart.getData(ControlTable.CT_DISPLAY_POSITION_Y).currentValue;
                    }
                    // Writes with area 0 or below always go through, since free positions are not
                    // kept in these entries.
                    if (include_no <= 0 || (
                            mSmart.getData(address).currentValue != include_no
                            || mSmart.getData(address+1).currentValue != item_no
                            || mSmart.getData(address+2).currentValue != items_display
                            )) {
                        MediaRowModel model = getMediaModel(item_no, mFgList);
                        if (model != null) {
                            if (model.bitmap == null) {
                                DisplayMetrics dm = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(dm);
                                // The foreground bitmap is decoded on first use for the current
                                // display.
                                model.setBitmap(getWindowManager().getDefaultDisplay());
                            }
                        }
                        // addItem removes what was at the same place, stores the new item and
                        // fills the four entries.
                        mDisplayView.addMediaItem(MediaListActivity.MEDIA_TYPE_FG_IMAGE, item_no, position, items_display);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDisplayView.invalidate();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Chooses the image that follows the detected face; an unknown item number turns the
            // overlay off.
            case ControlTable.CT_DISPLAY_FG_AUTO:
                try {
                    int value = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == value) {
                        return;
                    }
                    MediaRowModel model = getMediaModel(value, mFgList);
                    if (model != null) {
                        // Decoded again on every change of this value.
                        model.setBitmap();
                        mFgAuto = model.bitmap;
                    } else {
                        mFgAuto = null;
                    }
                    mSmart.setValue(address, value);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDisplayView.invalidate();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Four bytes: area, shape item, size and color, with defaults from the table when
            // absent. The shape name is taken from SHAPE_TYPE_ARRAY[item_no], and an index outside
            // the array throws and is caught, so nothing is drawn.
            case ControlTable.CT_DISPLAY_SHAPE_ITEM:
                try {
                    int include_no = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    int item_no = (mInstruction.length > WRITE_BYTE_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 3] : 0);
                    int size = (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 4] : mSmart.getData(address + 2).defaultValue);
                    int color = (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 5] : mSmart.getData(address + 3).defaultValue);
                    Position position = new Position();
                    position.pos = include_no;
                    if (include_no == 0) {
                        position.point.x = mSmart.getData(ControlTable.CT_DISPLAY_POSITION_X).currentValue;
                        position.point.y = mSmart.getData(ControlTable.CT_DISPLAY_POSITION_Y).currentValue;
                    }
                    if (include_no <= 0 || (
                            mSmart.getData(address).currentValue != include_no
                            || mSmart.getData(address+1).currentValue != item_no
                            || mSmart.getData(address+2).currentValue != size
                            || mSmart.getData(address+3).currentValue != color)) {
                        Paint paint = new Paint();
                        // Each shape gets its own Paint, which addShapeItem colours from the color
                        // index.
                        mDisplayView.addShapeItem(ShapeListActivity.SHAPE_TYPE, item_no, position, paint, size, color, ShapeListActivity.SHAPE_TYPE_ARRAY[item_no]);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDisplayView.invalidate();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Same layout as shapes, but the text comes from the mTextList row. Item 200 always
            // refreshes even when all four bytes match. A missing row stores a null text, which
            // onDraw skips.
            case ControlTable.CT_DISPLAY_TEXT_ITEM:
                try {
                    int include_no = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    int item_no = (mInstruction.length > WRITE_BYTE_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 3] : 0);
                    int size = (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 4] : mSmart.getData(address + 2).defaultValue);
                    int color = (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 5] : mSmart.getData(address + 3).defaultValue);
                    Position position = new Position();
                    position.pos = include_no;
                    if (include_no == 0) {
                        position.point.x = mSmart.getData(ControlTable.CT_DISPLAY_POSITION_X).currentValue;
                        position.point.y = mSmart.getData(ControlTable.CT_DISPLAY_POSITION_Y).currentValue;
                    }
                    if (item_no == 200 || (include_no <= 0 || (
                            mSmart.getData(address).currentValue != include_no
                            || mSmart.getData(address+1).currentValue != item_no
                            || mSmart.getData(address+2).currentValue != size
                            || mSmart.getData(address+3).currentValue != color))) {
                        Paint paint = new Paint();
                        // The looked-up text is captured now; editing the row later does not
                        // change an item already shown.
                        TextRowModel model = getTextModel(item_no, mTextList);
                        if (model != null) {
                            mDisplayView.addTextItem(TextListActivity.TEXT_TYPE, item_no, position, paint, size, color, model.text);
                        } else {
                            mDisplayView.addTextItem(TextListActivity.TEXT_TYPE, item_no, position, paint, size, color, null);
                        }
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDisplayView.invalidate();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Shows the item byte itself as a number. Example: item 7 is drawn as "7". addItem
            // stores number items only when size is above 0.
            case ControlTable.CT_DISPLAY_NUMBER_ITEM:
                try {
                    int include_no = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    int item_no = (mInstruction.length > WRITE_BYTE_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 3] : 0);
                    int size = (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 4] : mSmart.getData(address + 2).defaultValue);
                    int color = (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 5] : mSmart.getData(address + 3).defaultValue);
                    Position position = new Position();
                    position.pos = include_no;
                    if (include_no == 0) {
                        position.point.x = mSmart.getData(ControlTable.CT_DISPLAY_POSITION_X).currentValue;
                        position.point.y = mSmart.getData(ControlTable.CT_DISPLAY_POSITION_Y).currentValue;
                    }
                    if (include_no <= 0 || (
                            mSmart.getData(address).currentValue != include_no
                            || mSmart.getData(address+1).currentValue != item_no
                            || mSmart.getData(address+2).currentValue != size
                            || mSmart.getData(address+3).currentValue != color)) {
                        Paint paint = new Paint();
                        mDisplayView.addTextItem(TextListActivity.NUMBER_TYPE, item_no, position, paint, size, color, Integer.toString(item_no));
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDisplayView.invalidate();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Any write stops current speech first. 0 resets the entry, and a positive value
            // speaks that text row and stores it. A missing row throws and is caught after the
            // stop.
            case ControlTable.CT_TTS:
                try {
                    int tts = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    mTts.stop();
                    if (tts == 0) {
                        mSmart.resetValue(ControlTable.CT_TTS);
                        // This break leaves the switch, skipping the speak branch.
                        break;
                    }
                    if (tts > 0) {
                        mTts.speak(getTextModel(tts, mTextList).text, TextToSpeech.QUEUE_FLUSH, mTtsParams);
                        mSmart.setValue(ControlTable.CT_TTS, tts);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Three bytes: item, volume and speed. MidiMaker builds MIDI bytes, which are written
            // to a cache file and played. Speed 0 stops playback and resets all three entries. The
            // stored order is item, volume, speed into scale, octave and item.
            case ControlTable.CT_MUSICAL_INSTRUMENT_SCALE:
                try {
                    int item_no = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    // Absent bytes fall back to the defaults of the next two entries.
                    int volume = (mInstruction.length > WRITE_BYTE_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 3] : mSmart.getData(address + 1).defaultValue);
                    int speed = (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 4] : mSmart.getData(address + 2).defaultValue);
                    mPlayerMusicalInstrument.reset();
                    if (speed == 0) {
                        mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE);
                        mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE);
                        mSmart.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_ITEM);
                        break;
                    }
                    if (speed > 0) {
                        // A new temporary file per note; deleteOnExit removes it when the process
                        // exits normally.
                        File midi = java.io.File.createTempFile("tmp", "mid", getCacheDir());
                        midi.deleteOnExit();
                        FileOutputStream output = new FileOutputStream(midi);
                        output.write(MidiMaker.createMidiByte(speed, volume, item_no));
                        output.close();
                        // The player is given the file descriptor, and the stream is then closed;
                        // prepare has read what it needs by the time start runs.
                        FileInputStream input = new FileInputStream(midi);
                        mPlayerMusicalInstrument.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayerMusicalInstrument.setDataSource(input.getFD());
                        input.close();
                        mPlayerMusicalInstrument.prepare();
                        mPlayerMusicalInstrument.start();
                        mSmart.setValue(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE, item_no);
                        mSmart.setValue(ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE, volume);
                        mSmart.setValue(ControlTable.CT_MUSICAL_INSTRUMENT_ITEM, speed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 0 stops and resets; a positive item plays that audio row through player 1. Reset
            // comes first so a new clip replaces the one still playing.
            case ControlTable.CT_PLAY_AUDIO_1:
                try {
                    int tts = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    mPlayerAudio1.reset();
                    if (tts == 0) {
                        mSmart.resetValue(ControlTable.CT_PLAY_AUDIO_1);
                        break;
                    }
                    if (tts > 0) {
                        mPlayerAudio1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // A missing audio row throws here and is caught, so the player is left
                        // reset and nothing plays.
                        mPlayerAudio1.setDataSource(getMediaModel(tts, mAudioList).path);
                        mPlayerAudio1.prepare();
                        mPlayerAudio1.start();
                        mSmart.setValue(ControlTable.CT_PLAY_AUDIO_1, tts);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Same as channel 1 on the second player, so two clips can overlap.
            case ControlTable.CT_PLAY_AUDIO_2:
                try {
                    int tts = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    mPlayerAudio2.reset();
                    if (tts == 0) {
                        mSmart.resetValue(ControlTable.CT_PLAY_AUDIO_2);
                        break;
                    }
                    if (tts > 0) {
                        mPlayerAudio2.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayerAudio2.setDataSource(getMediaModel(tts, mAudioList).path);
                        mPlayerAudio2.prepare();
                        mPlayerAudio2.start();
                        mSmart.setValue(ControlTable.CT_PLAY_AUDIO_2, tts);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Stops any current video first. 0 hides video and shows the camera again. A positive
            // item hides the camera and plays that video row at full screen.
            case ControlTable.CT_PLAY_VIDEO:
                try {
                    int video = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == video) {
                        return;
                    }
                    // Stopping before the zero check guarantees only one video plays.
                    mVideoView.stopPlayback();
                    mVideoView.setVisibility(View.GONE);
                    if (video == 0) {
                        if (mCanCamera) {
                            mCameraView.setVisibility(View.VISIBLE);
                        }
                        mSmart.resetValue(ControlTable.CT_PLAY_VIDEO);
                    } else if (video > 0) {
                        if (mCanCamera) {
                            mCameraView.setVisibility(View.GONE);
                        }
                        mVideoView.setVisibility(View.VISIBLE);
                        mVideoView.setVideoPath(getMediaModel(video, mVideoList).path);
                        mVideoView.start();
                        mSmart.setValue(ControlTable.CT_PLAY_VIDEO, video);
                    }
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mVideoView.invalidate();
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 0 resumes playback and any positive value pauses it; the value has no other meaning.
            case ControlTable.CT_PLAY_VIDEO_PAUSE:
                try {
                    int start = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == start) {
                        return;
                    }
                    if (start == 0) {
                        mVideoView.start();
                        mSmart.resetValue(ControlTable.CT_PLAY_VIDEO_PAUSE);
                    } else if (start > 0) {
                        mVideoView.pause();
                        mSmart.setValue(ControlTable.CT_PLAY_VIDEO_PAUSE, start);
                    }
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mVideoView.invalidate();
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Nonzero opens the recognizer on the main thread, stopping and marking the microphone
            // first, and stores 1 whatever the value was. 0 closes an open recognizer and restarts
            // the microphone.
            case ControlTable.CT_VOICE_INPUT:
                try {
                    int start = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == start) {
                        return;
                    }
                    if (start == 0) {
                        // Posted because dialogs must be shown and dismissed on the main thread.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mRecognizerDialog.isShowing()) {
                                    mRecognizerDialog.dismiss();
                                    mSoundMeter.start();
                                    mSoundMeterStopped = false;
                                }
                                mSmart.resetValue(ControlTable.CT_VOICE_INPUT);
                            }
                        });
                    } else {
                        // The microphone is stopped before showing; the dialog's dismiss listener
                        // restarts it.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mRecognizerDialog.isShowing()) {
                                    mSoundMeter.stop();
                                    mSoundMeterStopped = true;
                                    mRecognizerDialog.show();
                                }
                                mSmart.setValue(ControlTable.CT_VOICE_INPUT, 1);
                            }
                        });
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The controller can overwrite the recognition result; negative values are ignored.
            case ControlTable.CT_VOICE_INPUT_RESULT:
                try {
                    int stt = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == stt || stt < 0) {
                        return;
                    }
                    mSmart.setValue(ControlTable.CT_VOICE_INPUT_RESULT, stt);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Sets the music stream volume, showing the system volume panel only in debug mode;
            // the value is stored without checking its range.
            case ControlTable.CT_VOLUME:
                try {
                    int volume = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    AudioManager audioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, isShowDebugView() ? AudioManager.FLAG_SHOW_UI : 0);
                    mSmart.setValue(ControlTable.CT_VOLUME, volume);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Up to two bytes: number item and message item, each stored only when not negative.
            // Nothing is sent here; the values only sit in the table.
            case ControlTable.CT_SMS_NUMBER:
                try {
                    int item_no = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    int item_no_2 = (mInstruction.length > WRITE_BYTE_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 3] : mSmart.getData(address + 1).defaultValue);
                    if (mSmart.getData(address).currentValue == item_no
                            && mSmart.getData(address + 1).currentValue == item_no_2) {
                        return;
                    }
                    // Each byte is checked on its own, so one can be negative while the other is
                    // stored.
                    if (item_no >= 0) {
                        mSmart.setValue(ControlTable.CT_SMS_NUMBER, item_no);
                    }
                    if (item_no_2 >= 0) {
                        mSmart.setValue(ControlTable.CT_SMS_CONTEXT, item_no_2);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Single-byte form of the message item write.
            case ControlTable.CT_SMS_CONTEXT:
                try {
                    int item_no = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == item_no || item_no < 0) {
                        return;
                    }
                    mSmart.setValue(ControlTable.CT_SMS_CONTEXT, item_no);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Only stores the value; this handler posts nothing to the status bar.
            case ControlTable.CT_STATUSBAR_CONTEXT:
                try {
                    int sound = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == sound || sound < 0) {
                        return;
                    }
                    mSmart.setValue(ControlTable.CT_STATUSBAR_CONTEXT, sound);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Lets the controller overwrite or preset the gesture result that the recognition
            // listener writes.
            case ControlTable.CT_GESTURE:
                try {
                    int snapshot = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == snapshot || snapshot < 0) {
                        return;
                    }
                    mSmart.setValue(ControlTable.CT_GESTURE, snapshot);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Two bytes give seconds until the deadline. The table value is not set here; reads
            // compute the remaining time from mTimer.
            case ControlTable.CT_TIMER:
                try {
                    int low = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    int high = mInstruction[Dynamixel.PKT.PARAMETER.idx + 3];
                    // Little-endian. Example: low 0x2C and high 0x01 give 0x12C = 300 seconds.
                    int value = high << 8 | low;
                    if (mSmart.getData(address).currentValue == value) {
                        return;
                    }
                    // Nonzero starts a fresh deadline counted from now.
                    if (value == 0) {
                        mSmart.resetValue(ControlTable.CT_TIMER);
                    } else {
                        mTimer = Calendar.getInstance();
                        mTimer.add(Calendar.SECOND, value);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 0 cancels vibration. Any other value vibrates for value * 10 ms, stores it and
            // resets it when the time is up.
            case ControlTable.CT_VIBRATION:
                try {
                    int vibration = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (vibration == 0) {
                        mVibrator.cancel();
                        mSmart.resetValue(ControlTable.CT_VIBRATION);
                    } else {
                        // Example: 50 gives 500 ms.
                        long time = vibration * 10;
                        mVibrator.vibrate(time);
                        mSmart.setValue(ControlTable.CT_VIBRATION, vibration);
                        // Interval equal to the duration gives a single onFinish after the
                        // vibration, which clears the entry.
                        new CountDownTimer(time, time) {
                            public void onFinish() {
                                mSmart.resetValue(ControlTable.CT_VIBRATION);
                            }
                            public void onTick(long millisUntilFinished) {}
                        }.start();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Ignored on devices without flash; 1 turns the torch on and anything else off.
            case ControlTable.CT_FLASH:
                if (!mCanFlashOn) {
                    return;
                }
                try {
                    int value = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == value) {
                        return;
                    }
                    if(value == 1) {
                        if (mCanCamera) {
                            mCameraView.setFlash(true);
                        }
                        mSmart.setValue(ControlTable.CT_FLASH, 1);
                    } else {
                        if (mCanCamera) {
                            mCameraView.setFlash(false);
                        }
                        mSmart.resetValue(ControlTable.CT_FLASH);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Launching another app pauses this activity; onResume resets the entry on return.
            case ControlTable.CT_RUN_APP:
                try {
                    int value = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmart.getData(address).currentValue == value) {
                        return;
                    }
                    // 0 sends the "com.prinotra.smart.SmartActivity" broadcast and resets. Other
                    // values launch that app row's package in a new task. A missing row or launch
                    // intent ends in the inner catch with a toast, leaving 10370 unchanged.
                    if (value == 0) {
                        sendBroadcast(new Intent("com.prinotra.smart.SmartActivity"));
                        mSmart.resetValue(ControlTable.CT_RUN_APP);
                    } else {
                        try {
                            AppRowModel model = getAppModel(value, mAppList);
                            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(model.packageName);
                            LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(LaunchIntent);
                            mSmart.setValue(ControlTable.CT_RUN_APP, value);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.activity_can_not_be_run), Toast.LENGTH_SHORT).show();
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 1 mails the newest file in the captured directory and 2 the newest in the recorded
            // directory. The newest is the last name after sorting. Other values cancel the
            // running task and store 0. The task reports progress into this entry through
            // mGmailHandler.
            case ControlTable.CT_SEND_GMAIL:
                try {
                    int value = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2];
                    // Cancelling removes the task from the list and forgets the attached path, so
                    // the same file can be sent later.
                    if (value != 1 && value != 2) {
                        mSmart.setValue(ControlTable.CT_SEND_GMAIL, 0);
                        if (mProcessGmailTask != null && mProcessGmailTask.cancel(true)) {
                            try {
                                mProcessGmailTaskList.remove(mProcessGmailTaskList.indexOf(mProcessGmailTask));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mGmailAttachedFilePath = "";
                        }
                    } else {
                        File file = null;
                        // Each value maps to one directory; the chosen directory must exist and
                        // hold at least one file.
                        if (value == 1) {
                            file = new File(((ApplicationROBOTIS) getApplicationContext()).CAPTURED_DIR);
                        } else if (value == 2) {
                            file = new File(((ApplicationROBOTIS) getApplicationContext()).RECORDED_DIR);
                        }
                        if (file != null) {
                            // Names are compared as strings, so the last name is taken to be the
                            // latest file.
                            String[] str = file.list();
                            Arrays.sort(str);
                            if (str != null && str.length > 0) {
                                // The full path is sent as the attachment, and the bare name is
                                // used as its display name.
                                String attachedFileName = str[str.length - 1];
                                String attachedFilePath = file.getAbsolutePath() + "/" + attachedFileName;
                                // Skips a request for the file already sent or being sent.
                                if (!attachedFilePath.equals(mGmailAttachedFilePath)) {
                                    mGmailAttachedFilePath = attachedFilePath;
                                    mSmart.setValue(ControlTable.CT_SEND_GMAIL, 1);
                                    mProcessGmailTask = new ProcessGmailTask();
                                    if (Build.VERSION.SDK_INT >= 11) {
                                        mProcessGmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attachedFilePath, attachedFileName, null);
                                    } else {
                                        mProcessGmailTask.execute(attachedFilePath, attachedFileName, null);
                                    }
                                    mProcessGmailTaskList.add(mProcessGmailTask);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    mSmart.setValue(ControlTable.CT_SEND_GMAIL, 0);
                    e.printStackTrace();
                }
                break;
            // Up to four bytes form one unsigned value appended to the print buffer; print adds
            // four spaces after it and println a newline. The bytes are stored under the println
            // entries for both addresses.
            case ControlTable.CT_PRINT:
            case ControlTable.CT_PRINTLN:
                try {
                    int[] values = { mInstruction[Dynamixel.PKT.PARAMETER.idx + 2],
                            (mInstruction.length > WRITE_BYTE_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 3] : 0),
                            (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 4] : 0),
                            (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 5] : 0) };
                    // Example: bytes 0xE8, 0x03, 0, 0 give 232 + 3 * 256 = 1000.
                    long val = 0 + values[0] + values[1] * 0x100L + values[2] * 0x10000L + values[3] * 0x1000000L;
                    // The buffer is emptied once it passes 300 lines or 5000 characters, keeping
                    // setText cost bounded.
                    if (mPrintValue.split("\n").length > 300 || mPrintValue.length() > 5000) {
                        mPrintValue = "";
                    }
                    // onDraw sees the changed buffer and updates the print view on its next frame.
                    mPrintValue += val + (address == ControlTable.CT_PRINT ? "    " : "\n");
                    mSmart.setValue(ControlTable.CT_PRINTLN, values[0]);
                    mSmart.setValue(ControlTable.CT_PRINTLN_EXP_1, values[1]);
                    mSmart.setValue(ControlTable.CT_PRINTLN_EXP_2, values[2]);
                    mSmart.setValue(ControlTable.CT_PRINTLN_EXP_3, values[3]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Two bytes set X; a four-byte write also sets Y from bytes three and four. Example:
            // 100, 0, 50, 0 gives x 100 and y 50. Items placed with area 0 use these coordinates.
            case ControlTable.CT_DISPLAY_POSITION_X:
                try {
                    int[] values = { mInstruction[Dynamixel.PKT.PARAMETER.idx + 2],
                            (mInstruction.length > WRITE_BYTE_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 3] : 0),
                            (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 4] : 0),
                            (mInstruction.length > WRITE_WORD_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 5] : 0) };
                    long x = 0 + values[0] + values[1] * 0x100L;
                    long y = 0 + values[2] + values[3] * 0x100L;
                    // A two-byte write leaves Y unchanged.
                    if (mInstruction.length <= WRITE_WORD_LENGTH) {
                        mSmart.setValue(ControlTable.CT_DISPLAY_POSITION_X, (int) x);
                    } else {
                        mSmart.setValue(ControlTable.CT_DISPLAY_POSITION_X, (int) x);
                        mSmart.setValue(ControlTable.CT_DISPLAY_POSITION_Y, (int) y);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Two bytes, little-endian; a single byte gives a Y below 256.
            case ControlTable.CT_DISPLAY_POSITION_Y:
                try {
                    int[] values = { mInstruction[Dynamixel.PKT.PARAMETER.idx + 2],
                            (mInstruction.length > WRITE_BYTE_LENGTH ? mInstruction[Dynamixel.PKT.PARAMETER.idx + 3] : 0) };
                    long y = 0 + values[0] + values[1] * 0x100L;
                    mSmart.setValue(ControlTable.CT_DISPLAY_POSITION_Y, (int) y);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // User data addresses from CT_USER_DATA up to 20199 store 1, 2 or 4 bytes depending on
            // packet length. Each byte in turn is written to this address and persisted as row
            // address - 20000. Example: one byte 42 at 20003 gives the table value 42 and a row
            // with item_no 3 and text 42.
            default:
                if (data.address >= ControlTable.CT_USER_DATA && data.address < 20200) {
                    // Byte count follows packet length: above 14 gives 4, above 13 gives 2,
                    // otherwise 1.
                    int[] mByte = new int[ (mInstruction.length > WRITE_WORD_LENGTH ? 4 : (mInstruction.length > WRITE_BYTE_LENGTH ? 2 : 1)) ];
                    for (int i = 0; i < mByte.length; i++) {
                        mByte[i] = mInstruction[Dynamixel.PKT.PARAMETER.idx + 2 + i];
                        mSmart.setValue(data.address, mByte[i]);
                        // Inverse of the 20000 + item_no mapping used when onCreate loads user
                        // data.
                        int item_no = data.address - 20000;
                        try {
                            DBHelper dbhelper = new DBHelper(getApplicationContext(),
                                    ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-"+ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext()));
                            SQLiteDatabase db = dbhelper.getWritableDB();
                            db.beginTransaction();
                            // The old row is deleted first, so only one row per item number
                            // remains; a negative byte leaves the item with no row.
                            db.delete("user_data", "item_no=" + item_no, null);
                            db.setTransactionSuccessful();
                            db.endTransaction();

                            // 값을 Update
                            if (mByte[i] >= 0) {
                                // Stored as text, matching the Integer.parseInt done on load.
                                ContentValues values = new ContentValues();
                                values.put("item_no", item_no);
                                values.put("text", mByte[i]);
                                db.beginTransaction();
                                db.insert("user_data", null, values);
                                db.setTransactionSuccessful();
                                db.endTransaction();
                            }
                            db.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returns instead of breaking; the switch is the last statement, so the effect is
                // the same.
                return;
        }
    }

    /**
     * First row whose itemNo matches, or null. Callers treat null as "clear" or let the resulting
     * exception be caught.
     */
    public MediaRowModel getMediaModel(int itemNo, ArrayList<MediaRowModel> list) {
        MediaRowModel model = null;
        for (MediaRowModel e : list) {
            if (e.itemNo == itemNo) {
                model = e;
                break;
            }
        }
        return model;
    }

    /**
     * Same linear search for text and phone rows.
     */
    public TextRowModel getTextModel(int itemNo, ArrayList<TextRowModel> list) {
        TextRowModel model = null;
        for (TextRowModel e : list) {
            if (e.itemNo == itemNo) {
                model = e;
                break;
            }
        }
        return model;
    }

    /**
     * Same linear search for app rows; the CT_RUN_APP handler turns a null result into a toast.
     */
    public AppRowModel getAppModel(int itemNo, ArrayList<AppRowModel> list) {
        AppRowModel model = null;
        for (AppRowModel e : list) {
            if (e.itemNo == itemNo) {
                model = e;
                break;
            }
        }
        return model;
    }

    /**
     * Only marks Smart not ready; the rest of the cleanup already ran in doDestroy from onPause.
     */
    @Override
    public void onDestroy() {
        mSmart.setReady(false);
        super.onDestroy();
    }

    /**
     * Releases everything onCreate acquired: link, heartbeat, players, speech, receiver, camera,
     * cached bitmaps, mail tasks, sensors, gesture listener and service binding. It runs once,
     * from onPause when finishing.
     */
    private void doDestroy() {
        mSmart.stop();
        mHeartBeat.removeMessages(0);
        if (mPlayerAudio1 != null) {
            mPlayerAudio1.release();
        }
        if (mPlayerAudio2 != null) {
            mPlayerAudio2.release();
        }
        if (mPlayerMusicalInstrument != null) {
            mPlayerMusicalInstrument.release();
        }
        if (mTts != null) {
            mTts.shutdown();
        }
        if (mBluetoothReceiver != null) {
            // Paired with the registerReceiver call in onCreate.
            unregisterReceiver(mBluetoothReceiver);
        }
        if (mCanCamera && mCameraView != null) {
            // Takes the lock the delayed camera setup uses, so release cannot overlap an open.
            synchronized (mCameraView) {
                if (mCameraView != null) {
                    mCameraView.releaseCamera();
                }
            }
        }
        // Bitmaps cached on rows are recycled and cleared to free their pixel memory.
        for (MediaRowModel m : mBgList) {
            if (m.bitmap != null) {
                m.bitmap.recycle();
                m.bitmap = null;
            }
        }
        for (MediaRowModel m : mFgList) {
            if (m.bitmap != null) {
                m.bitmap.recycle();
                m.bitmap = null;
            }
        }
        if(mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
        // Cancel only requests interruption; a task already sending may still finish.
        for(ProcessGmailTask e : mProcessGmailTaskList) {
            e.cancel(true);
        }
        mSensorManager.unregisterListener(this);
        // The service may never have connected, and the exception from a null service is caught
        // here.
        try {
            recognitionService.unregisterListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
        } catch (Exception e) {
            e.printStackTrace();
        }
        recognitionService=null;
        unbindService(serviceConnection);

    }

    /**
     * Sleeps for delay ms, writes 2 to address 21 five times 100 ms apart, waits 200 ms, writes 1
     * and waits 300 ms more. It runs on the caller's thread; from onPostExecute that is the main
     * thread, held for delay + 1000 ms.
     */
    public void restartTask(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The same write is sent five times with 100 ms gaps.
        for (int i = 0; i < 5; i++) {
            try {
                mSmart.sendWritePacket(21, 2);
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // After the repeated writes, the final write of 1 is separated by 200 ms before and 300 ms
        // after.
        try {
            Thread.sleep(200);
            mSmart.sendWritePacket(21, 1);
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the media rows of one type in item_no order. Each path is rebuilt from the app's
     * directory for that type, preferring "<file_name>_hidden" when such a file exists. Any
     * database error shows a toast and finishes the activity.
     */
    public void initMediaRowModelList(ArrayList<MediaRowModel> list, String mediaType) {
        try {
            // Users' own projects open the database with an empty suffix; other projects use "-"
            // plus the language of the database file.
            DBHelper dbhelper = new DBHelper(getApplicationContext(),
                    ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-"+ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext()));
            SQLiteDatabase db = dbhelper.getReadableDB();
            // The type comes from MediaListActivity constants, not from packet data.
            String where = "type='" + mediaType + "'";
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("media");
            Cursor c = builder.query(db, new String[0], where, null, null, null, "item_no ASC");

            if (c != null) {
                while (c.moveToNext()) {
                    int _id = c.getInt(c.getColumnIndex("_id"));
                    int item_no = c.getInt(c.getColumnIndex("item_no"));
                    String path = c.getString(c.getColumnIndex("path"));
                    String file_name = c.getString(c.getColumnIndex("file_name"));
                    String type = c.getString(c.getColumnIndex("type"));
                    int dpi = c.getInt(c.getColumnIndex("dpi"));
                    String descripton = c.getString(c.getColumnIndex("descripton"));
                    String etc = c.getString(c.getColumnIndex("etc"));

                    // The stored path column is replaced, so only file_name decides where the
                    // media is read from.
                    if (MediaListActivity.MEDIA_TYPE_AUDIO.equals(type)) {
                        path = ((ApplicationROBOTIS)getApplicationContext()).AUDIO_DIR + "/" + file_name + "_hidden";
                        if (!(new File(path).exists())) {
                            path = ((ApplicationROBOTIS)getApplicationContext()).AUDIO_DIR + "/" + file_name;
                        }
                    } else if (MediaListActivity.MEDIA_TYPE_VIDEO.equals(type)) {
                        path = ((ApplicationROBOTIS)getApplicationContext()).VIDEO_DIR + "/" + file_name + "_hidden";
                        if (!(new File(path).exists())) {
                            path = ((ApplicationROBOTIS)getApplicationContext()).VIDEO_DIR + "/" + file_name;
                        }
                    } else if (MediaListActivity.MEDIA_TYPE_BG_IMAGE.equals(type)) {
                        path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_BG_DIR + "/" + file_name + "_hidden";
                        if (!(new File(path).exists())) {
                            path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_BG_DIR + "/" + file_name;
                        }
                    } else if (MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(type)) {
                        path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_FG_DIR + "/" + file_name + "_hidden";
                        if (!(new File(path).exists())) {
                            path = ((ApplicationROBOTIS)getApplicationContext()).IMAGE_FG_DIR + "/" + file_name;
                        }
                    }

                    // Rows of types that match none of the four branches keep the path read from
                    // the database.
                    list.add(new MediaRowModel(_id, item_no, path, file_name, type, dpi, descripton, etc));
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            // A failure here finishes the activity, as the display and media handlers rely on
            // these lists.
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Reads a text-like table in item_no order. The key is the table name and also selects the
     * column: "text" reads the text column, any other key reads phone_no.
     */
    public void initTextRowModelList(ArrayList<TextRowModel> list, String key) {
        try {
            DBHelper dbhelper = new DBHelper(getApplicationContext(),
                    ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-"+ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext()));
            SQLiteDatabase db = dbhelper.getReadableDB();

            String text;

            // Only "text" maps to its own column; "phone" and any other key use phone_no.
            if (key.equals("text")) {
                text = "text";
            } else {
                text = "phone_no";
            }

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(key);
            Cursor c = builder.query(db, new String[0], null, null, null, null, "item_no ASC");

            if (c != null) {
                while (c.moveToNext()) {
                    list.add(new TextRowModel(
                            c.getInt(c.getColumnIndex("_id")),
                            c.getInt(c.getColumnIndex("item_no")),
                            c.getString(c.getColumnIndex(text)),
                            c.getString(c.getColumnIndex("type")),
                            c.getString(c.getColumnIndex("etc"))
                    ));
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Reads the user data table in item_no order, always from its text column; onCreate then
     * parses these values into addresses 20000 + item_no.
     */
    public void initUserDataRowModelList(ArrayList<TextRowModel> list, String key) {
        String text = "text";

        try {
            DBHelper dbhelper = new DBHelper(getApplicationContext(),
                    ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-"+ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext()));
            SQLiteDatabase db = dbhelper.getReadableDB();

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(key);
            Cursor c = builder.query(db, new String[0], null, null, null, null, "item_no ASC");

            if (c != null) {
                while (c.moveToNext()) {
                    list.add(new TextRowModel(
                            c.getInt(c.getColumnIndex("_id")),
                            c.getInt(c.getColumnIndex("item_no")),
                            c.getString(c.getColumnIndex(text)),
                            c.getString(c.getColumnIndex("type")),
                            c.getString(c.getColumnIndex("etc"))
                    ));
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Reads app rows in item_no order; package_name is what CT_RUN_APP launches.
     */
    public void initAppRowModelList(ArrayList<AppRowModel> list, String key) {
        try {
            DBHelper dbhelper = new DBHelper(getApplicationContext(),
                    ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-"+ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext()));
            SQLiteDatabase db = dbhelper.getReadableDB();
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(key);
            Cursor c = builder.query(db, new String[0], null, null, null, null, "item_no ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    list.add(new AppRowModel(c.getInt(c.getColumnIndex("_id")),
                            c.getInt(c.getColumnIndex("item_no")),
                            c.getString(c.getColumnIndex("title")),
                            c.getString(c.getColumnIndex("package_name")),
                            c.getString(c.getColumnIndex("etc"))));
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Delay in ms between a finger leaving and its touch entries being reset, so a controller
     * polling slower than a tap can still see it.
     */
    final int RESET_DELAY = 100;
    /**
     * Message 1 resets the first pointer's area and coordinates, and message 6 the second
     * pointer's; onTouch cancels a pending reset when that pointer touches again.
     */
    Handler mTouchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mSmart.resetValue(ControlTable.CT_TOUCH_AREA_1);
                    mSmart.resetValue(ControlTable.CT_TOUCH_X_1);
                    mSmart.resetValue(ControlTable.CT_TOUCH_Y_1);
                    break;
                case 6:
                    mSmart.resetValue(ControlTable.CT_TOUCH_AREA_2);
                    mSmart.resetValue(ControlTable.CT_TOUCH_X_2);
                    mSmart.resetValue(ControlTable.CT_TOUCH_Y_2);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Maps touches into the table: first pointer into the *_1 entries, second into the *_2
     * entries, area from the grid and raw x and y. Lifting schedules a delayed reset. The event is
     * then forwarded to the print scroll view, and true keeps the gesture on this layer.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Auto-scroll of the print view pauses until the finger is lifted or the gesture
        // cancelled.
        mCanScroll = false;
        switch (MotionEventCompat.getActionMasked(event)) {
            // A new first touch cancels any pending reset of its entries.
            case MotionEvent.ACTION_DOWN: {
                final int index = MotionEventCompat.getActionIndex(event);
                mSmart.setValue(ControlTable.CT_TOUCH_AREA_1, getAreaFromPoint(new PointF(MotionEventCompat.getX(event, index), MotionEventCompat.getY(event, index))));
                mSmart.setValue(ControlTable.CT_TOUCH_X_1, (int) MotionEventCompat.getX(event, index));
                mSmart.setValue(ControlTable.CT_TOUCH_Y_1, (int) MotionEventCompat.getY(event, index));
                mTouchHandler.removeMessages(1);
                break;
            }
            // The finger that just went down gives the index for the second-pointer entries.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(event);
                mSmart.setValue(ControlTable.CT_TOUCH_AREA_2, getAreaFromPoint(new PointF(MotionEventCompat.getX(event, index), MotionEventCompat.getY(event, index))));
                mSmart.setValue(ControlTable.CT_TOUCH_X_2, (int) MotionEventCompat.getX(event, index));
                mSmart.setValue(ControlTable.CT_TOUCH_Y_2, (int) MotionEventCompat.getY(event, index));
                mTouchHandler.removeMessages(6);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // With a single pointer left, the second pointer's entries are scheduled for
                // reset.
                if (event.getPointerCount() == 1) {
                    mSmart.setValue(ControlTable.CT_TOUCH_AREA_1, getAreaFromPoint(new PointF(MotionEventCompat.getX(event, 0), MotionEventCompat.getY(event, 0))));
                    mSmart.setValue(ControlTable.CT_TOUCH_X_1, (int) MotionEventCompat.getX(event, 0));
                    mSmart.setValue(ControlTable.CT_TOUCH_Y_1, (int) MotionEventCompat.getY(event, 0));
                    mTouchHandler.removeMessages(1);
                    mTouchHandler.sendEmptyMessageDelayed(6, RESET_DELAY);
                } else if (event.getPointerCount() > 1) {
                    // With two or more pointers, only pointers 0 and 1 are reported and both
                    // pending resets are cancelled.
                    mSmart.setValue(ControlTable.CT_TOUCH_AREA_1, getAreaFromPoint(new PointF(MotionEventCompat.getX(event, 0), MotionEventCompat.getY(event, 0))));
                    mSmart.setValue(ControlTable.CT_TOUCH_AREA_2, getAreaFromPoint(new PointF(MotionEventCompat.getX(event, 1), MotionEventCompat.getY(event, 1))));
                    mSmart.setValue(ControlTable.CT_TOUCH_X_1, (int) MotionEventCompat.getX(event, 0));
                    mSmart.setValue(ControlTable.CT_TOUCH_Y_1, (int) MotionEventCompat.getY(event, 0));
                    mSmart.setValue(ControlTable.CT_TOUCH_X_2, (int) MotionEventCompat.getX(event, 1));
                    mSmart.setValue(ControlTable.CT_TOUCH_Y_2, (int) MotionEventCompat.getY(event, 1));
                    mTouchHandler.removeMessages(1);
                    mTouchHandler.removeMessages(6);
                }
                break;
            }
            // The second-pointer reset is scheduled when any non-last finger lifts.
            case MotionEvent.ACTION_POINTER_UP: {
                mTouchHandler.sendEmptyMessageDelayed(6, RESET_DELAY);
                break;
            }
            // Last finger up: first-pointer reset after the delay, and auto-scroll allowed again.
            case MotionEvent.ACTION_UP: {
                mTouchHandler.sendEmptyMessageDelayed(1, RESET_DELAY);
                mCanScroll = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mTouchHandler.sendEmptyMessageDelayed(1, RESET_DELAY);
                mCanScroll = true;
                break;
            }
            default:
                break;
        }

        // Lets the print output be scrolled through the transparent touch layer above it.
        mPrintScrollView.dispatchTouchEvent(event);

        return true;
    }

    /**
     * Keeps only digit characters. Example: "a1b2" gives "12". Null gives an empty string.
     */
    private String getNumberOnly(String str) {
        String result = "";

        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                try {
                    if (Character.isDigit(str.charAt(i))) {
                        result += str.charAt(i);
                    }
                } catch (Exception e) {

                }
            }
        }

        return result;
    }

    /**
     * One drawable item. When the area is above 0, the constructor replaces the point with that
     * grid cell's center, so the point is what onDraw uses for both kinds of placement.
     */
    class DisplayData {
        Position position;
        Paint paint;
        int itemNo, size, colorIndex;
        Bitmap bitmap;
        String shape, text;

        public DisplayData(int itemNo, Position position, Paint paint, int size, int colorIndex, Bitmap bitmap, String shape, String text) {
            this.itemNo = itemNo;
            this.position = position;
            this.paint = paint;
            this.size = size;
            this.colorIndex = colorIndex;
            this.bitmap = bitmap;
            this.shape = shape;
            this.text = text;
            if (this.position.pos > 0) {
                this.position.point = getCenterPositionFromArea(this.position.pos);
            }
        }
    }

    /**
     * Area number from 1 and counted row by row, or 0 to use point. It has no equals or hashCode,
     * so map keys compare by identity; mapContainsKey and mapRemove compare contents instead.
     */
    class Position {
        int pos = 0;
        Point point = new Point(0, 0);
    }

    /**
     * Keeps one insertion-ordered map per item kind. onDraw paints background, shapes, foreground
     * images, the face overlay, text and numbers in that order, so later kinds cover earlier ones.
     * Each frame ends by invalidating itself, so it redraws continuously.
     */
    class DisplayView extends View {
        /**
         * Keyed by the Position passed in, which the DisplayData stores as well; rePos updates
         * that shared object.
         */
        LinkedHashMap<Position, DisplayData> fgMap = new LinkedHashMap<SmartActivity.Position, DisplayData>();
        LinkedHashMap<Position, DisplayData> textMap = new LinkedHashMap<SmartActivity.Position, DisplayData>();
        LinkedHashMap<Position, DisplayData> numberMap = new LinkedHashMap<SmartActivity.Position, DisplayData>();
        LinkedHashMap<Position, DisplayData> shapeMap = new LinkedHashMap<SmartActivity.Position, DisplayData>();

        public DisplayView(Context context) {
            super(context);
        }

        /**
         * Recomputes cell centers for area-anchored items in all four maps after the screen size
         * changes; items at free points keep their coordinates.
         */
        public void rePos() {
            Iterator<DisplayData> i = fgMap.values().iterator();
            while (i.hasNext()) {
                DisplayData e = i.next();
                if (fgMap.get(e.position).position.pos > 0) {
                    fgMap.get(e.position).position.point = getCenterPositionFromArea(e.position.pos);
                }
            }
            i = textMap.values().iterator();
            while (i.hasNext()) {
                DisplayData e = i.next();
                if (textMap.get(e.position).position.pos > 0) {
                    textMap.get(e.position).position.point = getCenterPositionFromArea(e.position.pos);
                }
            }
            i = numberMap.values().iterator();
            while (i.hasNext()) {
                DisplayData e = i.next();
                if (numberMap.get(e.position).position.pos > 0) {
                    numberMap.get(e.position).position.point = getCenterPositionFromArea(e.position.pos);
                }
            }
            i = shapeMap.values().iterator();
            while (i.hasNext()) {
                DisplayData e = i.next();
                if (shapeMap.get(e.position).position.pos > 0) {
                    shapeMap.get(e.position).position.point = getCenterPositionFromArea(e.position.pos);
                }
            }
        }

        /**
         * Images carry no paint or color; size is the scale code read in onDraw.
         */
        public void addMediaItem(String type, int item_no, Position position, int size) {
            addItem(type, item_no, position, null, size, 0, null, null);
        }

        /**
         * The color index is turned into an ARGB value before storing the paint.
         */
        public void addShapeItem(String type, int item_no, Position position, Paint paint, int size, int color, String shape) {
            paint.setColor(ControlTable.COLORS.getValue(color));
            addItem(type, item_no, position, paint, size, color, shape, null);
        }

        /**
         * Text size in the paint is the size byte itself, in pixels.
         */
        public void addTextItem(String type, int item_no, Position position, Paint paint, int size, int color, String text) {
            paint.setColor(ControlTable.COLORS.getValue(color));
            paint.setTextSize(size);
            addItem(type, item_no, position, paint, size, color, null, text);
        }

        /**
         * Picks the map and first entry address from the type. An item already at the same area or
         * point is removed and its four entries reset. An all-zero place and item clears the whole
         * map. Then a valid place stores area, item, size and color in four consecutive entries
         * and adds the item. Example: text at area 5, item 2, size 30, color 3 stores 5, 2, 30, 3.
         */
        public void addItem(String type, int item_no, Position position, Paint paint, int size, int color, String shape, String text) {
            LinkedHashMap<Position, DisplayData> map = null;
            int address = -1;

            // Smart data attribute are allocated
            if (MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(type)) {
                map = fgMap;
                address = ControlTable.CT_DISPLAY_FG_ITEM;
            } else if (ShapeListActivity.SHAPE_TYPE.equals(type)) {
                map = shapeMap;
                address = ControlTable.CT_DISPLAY_SHAPE_ITEM;
            } else if (TextListActivity.TEXT_TYPE.equals(type)) {
                map = textMap;
                address = ControlTable.CT_DISPLAY_TEXT_ITEM;
            } else if (TextListActivity.NUMBER_TYPE.equals(type)) {
                map = numberMap;
                address = ControlTable.CT_DISPLAY_NUMBER_ITEM;
            }

            // Unknown types are ignored without touching any entry.
            if (map == null) { return; }

            // Remove to registered
            if (mapContainsKey(map, position)) {
                // Replacing an item first clears its four entries, so writing item 0 to a used
                // place just removes it.
                mSmart.resetValue(address);
                mSmart.resetValue(address + 1);
                mSmart.resetValue(address + 2);
                mSmart.resetValue(address + 3);
                mapRemove(map, position);
            } // Remove to all to be freed
            else if (position.pos == 0 && position.point.x == 0 && position.point.y == 0 && item_no == 0) {
                // All four entries are cleared together with every item of this kind.
                mSmart.resetValue(address++);
                mSmart.resetValue(address++);
                mSmart.resetValue(address++);
                mSmart.resetValue(address++);
                map.clear();
            }

            // Free placement needs both coordinates above 0; otherwise only the removal steps
            // above take effect.
            if ((position.pos == 0 && position.point.x > 0 && position.point.y > 0) || position.pos > 0) {
                // Images, shapes and text need an item above 0, while numbers need a size above 0
                // because 0 is a valid number to show.
                if (!TextListActivity.NUMBER_TYPE.equals(type)) {
                    if (item_no > 0) {
                        mSmart.setValue(address++, position.pos);
                        mSmart.setValue(address++, item_no);
                        mSmart.setValue(address++, size);
                        mSmart.setValue(address++, color);
                        if (MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(type)) {
                            MediaRowModel model = getMediaModel(item_no, mFgList);
                            map.put(position, new DisplayData(item_no, position, paint, size, color, model.bitmap, shape, text));
                        } else {
                            map.put(position, new DisplayData(item_no, position, paint, size, color, null, shape, text));
                        }
                    }
                } else {
                    if (size > 0) {
                        mSmart.setValue(address++, position.pos);
                        mSmart.setValue(address++, item_no);
                        mSmart.setValue(address++, size);
                        mSmart.setValue(address++, color);
                        map.put(position, new DisplayData(item_no, position, paint, size, color, null, shape, text));
                    }
                }
            }
        }

        /**
         * Area places match by area number, and free places match by exact x and y.
         */
        public boolean mapContainsKey(LinkedHashMap<Position, DisplayData> map, Position position) {
            Iterator<Position> i = map.keySet().iterator();
            boolean b = false;
            while (i.hasNext()) {
                Position t = i.next();
                DisplayData data = map.get(t);
                if (data == null) {
                    continue;
                }
                // A null entry is skipped before this comparison.
                if (position.pos > 0) {
                    if (data.position.pos == position.pos) {
                        b = true;
                        break;
                    }
                } else if (position.pos == 0 && data.position.point.x == position.point.x && data.position.point.y == position.point.y) {
                    b = true;
                    break;
                }
            }

            return b;
        }

        /**
         * Removes every match through the iterator, so several entries at the same place all go.
         */
        public void mapRemove(LinkedHashMap<Position, DisplayData> map, Position position) {
            Iterator<Map.Entry<Position, DisplayData>> i = map.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<Position, DisplayData> t = i.next();
                DisplayData data = t.getValue();
                if (data == null) {
                    continue;
                }
                if (position.pos > 0) {
                    if (data.position.pos == position.pos) {
                        i.remove();
                    }
                } else if (position.pos == 0 && data.position.point.x == position.point.x && data.position.point.y == position.point.y) {
                    i.remove();
                }
            }
        }

        /**
         * Draws the current state on every frame and ends with invalidate, keeping sensor-driven
         * overlays and debug text up to date.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Stretched over the computed drawable area, not the bitmap's own size.
            if (mBackgroundBitmap != null) {
                canvas.drawBitmap(mBackgroundBitmap, null, new Rect(0, 0, mScreenWidth, mScreenHeight), null);
            }

            // Empty maps are skipped without copying.
            if (!shapeMap.isEmpty()) {
                try {
                    // The loop reads a shallow copy, so items the write handler adds or removes
                    // during drawing do not disturb the iteration.
                    @SuppressWarnings("unchecked")
                    LinkedHashMap<Position, DisplayData> clone = (LinkedHashMap<Position, DisplayData>) shapeMap.clone();
                    Iterator<Position> i = clone.keySet().iterator();
                    while (i.hasNext()) {
                        Position position = i.next();
                        DisplayData data = clone.get(position);
                        if (data == null) {
                            continue;
                        }
                        if (ShapeListActivity.SHAPE_TYPE_CIRCLE.equals(data.shape)) {
                            canvas.drawCircle(data.position.point.x, data.position.point.y, data.size, data.paint);
                        } else if (ShapeListActivity.SHAPE_TYPE_RECTANGLE.equals(data.shape)) {
                            // A square with half-side size, centered on the point.
                            canvas.drawRect(data.position.point.x - data.size, data.position.point.y - data.size, data.position.point.x + data.size, data.position.point.y + data.size, data.paint);
                        } else if (ShapeListActivity.SHAPE_TYPE_TRIANGLE.equals(data.shape)) {
                            // Base at y + size/2 from x - size to x + size, apex at y - size.
                            // Example: center (100, 100) and size 20 give (80, 110), (120, 110)
                            // and (100, 80).
                            int colors[] = { ControlTable.COLORS.getValue(data.colorIndex), ControlTable.COLORS.getValue(data.colorIndex), ControlTable.COLORS.getValue(data.colorIndex), Color.BLACK, Color.BLACK, Color.BLACK };
                            float verts[] = { data.position.point.x - data.size, data.position.point.y + data.size / 2,
                                              data.position.point.x + data.size, data.position.point.y + data.size / 2,
                                              data.position.point.x, data.position.point.y - data.size };
                            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, verts.length, verts, 0, null, 0, colors, 0, null, 0, 0, data.paint);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!fgMap.isEmpty()) {
                try {
                    @SuppressWarnings("unchecked")
                    LinkedHashMap<Position, DisplayData> clone = (LinkedHashMap<Position, DisplayData>) fgMap.clone();
                    Iterator<Position> i = clone.keySet().iterator();
                    while (i.hasNext()) {
                        Position position = i.next();
                        DisplayData data = clone.get(position);
                        if (data == null) {
                            continue;
                        }
                        Rect r;
                        // Size 1 to 10 multiplies the half extents. Example: a 100x60 bitmap at
                        // size 3 is drawn 300x180.
                        if (1 <= data.size && data.size <= 10) {
                            r = new Rect(data.position.point.x - (data.bitmap.getWidth() / 2) * data.size,
                                    data.position.point.y - (data.bitmap.getHeight() / 2) * data.size,
                                    data.position.point.x + (data.bitmap.getWidth() / 2) * data.size,
                                    data.position.point.y + (data.bitmap.getHeight() / 2) * data.size);
                        } else if (11 <= data.size && data.size <= 20) {
                            // Size 11 to 20 divides by size - 10. Example: the 100x60 bitmap at
                            // size 12 has half extents 50 / 2 and 30 / 2, so it is drawn 50x30.
                            r = new Rect(data.position.point.x - (data.bitmap.getWidth() / 2) / (data.size - 10),
                                    data.position.point.y - (data.bitmap.getHeight() / 2) / (data.size - 10),
                                    data.position.point.x + (data.bitmap.getWidth() / 2) / (data.size - 10),
                                    data.position.point.y + (data.bitmap.getHeight() / 2) / (data.size - 10));
                        } else {
                            // Any other size draws the bitmap at its own size.
                            r = new Rect(data.position.point.x - (data.bitmap.getWidth() / 2),
                                    data.position.point.y - (data.bitmap.getHeight() / 2),
                                    data.position.point.x + (data.bitmap.getWidth() / 2),
                                    data.position.point.y + (data.bitmap.getHeight() / 2));
                        }
                        canvas.drawBitmap(data.bitmap, null, r, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mFgAuto != null) {
                // Only the x factor is applied to both sides, so the image keeps its aspect ratio.
                PointF size = CameraDataView.calculateInSampleSize(mFgAuto, CameraDataView.mEyesDistance, CameraDataView.mEyesDistance);
                Rect r  = new Rect((int) (CameraDataView.mObjMidPoint.x - (mFgAuto.getWidth() / 2) * size.x),
                        (int) (CameraDataView.mObjMidPoint.y - (mFgAuto.getHeight() / 2) * size.x),
                        (int) (CameraDataView.mObjMidPoint.x + (mFgAuto.getWidth() / 2) * size.x),
                        (int) (CameraDataView.mObjMidPoint.y + (mFgAuto.getHeight() / 2) * size.x));
                // Drawn only while a detected object has a positive midpoint.
                if (CameraDataView.mObjMidPoint.x > 0 && CameraDataView.mObjMidPoint.y > 0) {
                    canvas.drawBitmap(mFgAuto, null, r, null);
                }
            }

            if (!textMap.isEmpty()) {
                try {
                    @SuppressWarnings("unchecked")
                    LinkedHashMap<Position, DisplayData> clone = (LinkedHashMap<Position, DisplayData>) textMap.clone();
                    Iterator<Position> i = clone.keySet().iterator();
                    while (i.hasNext()) {
                        Position position = i.next();
                        DisplayData data = clone.get(position);
                        // Text items whose row was missing carry null text and are skipped.
                        if (data == null || data.text == null) {
                            continue;
                        }
                        // Glyph widths are summed to center the text horizontally on its point.
                        float[] widths = new float[data.text.length()];
                        Rect bound = new Rect();
                        data.paint.getTextBounds(data.text, 0, data.text.length(), bound);
                        data.paint.getTextWidths(data.text, widths);
                        float width = 0;
                        for (float w : widths) {
                            width += w;
                        }
                        // top is negative above the baseline, so |bottom + top| is used for
                        // vertical centering. Example: top -20 and bottom 4 give 16, so the
                        // baseline sits 8 px below the point.
                        float height = Math.abs(bound.bottom + bound.top);
                        canvas.drawText(data.text, data.position.point.x - width / 2, data.position.point.y + height / 2, data.paint);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!numberMap.isEmpty()) {
                try {
                    @SuppressWarnings("unchecked")
                    LinkedHashMap<Position, DisplayData> clone = (LinkedHashMap<Position, DisplayData>) numberMap.clone();
                    Iterator<Position> i = clone.keySet().iterator();
                    while (i.hasNext()) {
                        Position position = i.next();
                        DisplayData data = clone.get(position);
                        if (data == null) {
                            continue;
                        }
                        float[] widths = new float[data.text.length()];
                        Rect bound = new Rect();
                        data.paint.getTextBounds(data.text, 0, data.text.length(), bound);
                        data.paint.getTextWidths(data.text, widths);
                        float width = 0;
                        for (float w : widths) {
                            width += w;
                        }
                        float height = Math.abs(bound.bottom + bound.top);

                        canvas.drawText(data.text, data.position.point.x - width / 2, data.position.point.y + height / 2, data.paint);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The debug line is rebuilt every frame and is empty when debug is off.
            String debug = "";

            // Bit i adds the i-th line; bits above 10 add nothing.
            if (isShowDebugView()) {
                for (int i = 0; i < mBitSet.length(); i++) {
                    if(mBitSet.get(i)) {
                        switch(i) {
                            case 0:
                                debug = debug + String.format(getString(R.string.debug_vision), CameraDataView.mDetectedArea, CameraDataView.mDetectedColorIndex);
                                break;
                            case 1:
                                debug = debug + String.format(getString(R.string.debug_sensor_shake), mSmart.getData(ControlTable.CT_SENSOR_SHAKE).currentValue);
                                break;
                            case 2:
                                debug = debug + String.format(getString(R.string.debug_sensor_slope), mSmart.getData(ControlTable.CT_SENSOR_SLOPE_U).currentValue, mSmart.getData(ControlTable.CT_SENSOR_SLOPE_D).currentValue, mSmart.getData(ControlTable.CT_SENSOR_SLOPE_R).currentValue, mSmart.getData(ControlTable.CT_SENSOR_SLOPE_L).currentValue);
                                break;
                            case 3:
                                debug = debug + String.format(getString(R.string.debug_sensor_light), mSmart.getData(ControlTable.CT_SENSOR_LIGHT).currentValue);
                                break;
                            case 4:
                                debug = debug + String.format(getString(R.string.debug_sensor_magnetic_field), mSmart.getData(ControlTable.CT_SENSOR_MAGNETIC_FIELD).currentValue);
                                break;
                            case 5:
                                debug = debug + String.format(getString(R.string.debug_sensor_orientation), mSmart.getData(ControlTable.CT_SENSOR_ORIENTATION).currentValue);
                                break;
                            case 6:
                                debug = debug + String.format(getString(R.string.debug_sensor_decibel), mSmart.getData(ControlTable.CT_SENSOR_DECIBEL).currentValue);
                                break;
                            case 7:
                                debug = debug + String.format(getString(R.string.debug_touch_area), mSmart.getData(ControlTable.CT_TOUCH_AREA_1).currentValue, mSmart.getData(ControlTable.CT_TOUCH_AREA_2).currentValue);
                                break;
                            case 8:
                                debug = debug + String.format(getString(R.string.debug_voice_input), mSmart.getData(ControlTable.CT_VOICE_INPUT_RESULT).currentValue);
                                break;
                            case 9:
                                debug = debug + String.format(getString(R.string.debug_sms), mSmart.getData(ControlTable.CT_SMS_NUMBER).currentValue, mSmart.getData(ControlTable.CT_SMS_CONTEXT).currentValue);
                                break;
                            case 10:
                                debug = debug + String.format(getString(R.string.debug_status_bar), mSmart.getData(ControlTable.CT_STATUSBAR_CONTEXT).currentValue);
                                break;
                        }
                    }
                }
            }

            // Set every frame, so debug values follow live sensor readings.
            mDebugView.setText(debug);

            // The print view is updated only when the buffer changed, and follows the newest
            // output unless a finger is down.
            if (!mPrintValuePrev.equals(mPrintValue)) {
                mPrintView.setText(mPrintValue);
                mPrintValuePrev = mPrintValue;

                if (mCanScroll) {
                    mPrintScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }

            // Schedules the next frame at once, which keeps the view redrawing continuously.
            invalidate();
        }
    }

    /**
     * Handles mail task progress: 0 not sent, 1 sending, 2 sent, 3 error. Toasts appear only in
     * debug mode, and the code is stored in CT_SEND_GMAIL either way. Messages for other targets
     * return false to the default handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Both handlers share this callback, so the target decides which messages are meant here.
        if (msg.getTarget() == mGmailHandler) {
            switch(msg.what) {
                case 0:
                    break;
                case 1:
                    if (isShowDebugView()) {
                        Toast.makeText(getApplicationContext(), R.string.send_gmail_ing, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    if (isShowDebugView()) {
                        Toast.makeText(getApplicationContext(), R.string.send_gmail_ok, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    if (isShowDebugView()) {
                        Toast.makeText(getApplicationContext(), R.string.send_gmail_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // Storing the code lets the controller poll send progress by reading CT_SEND_GMAIL.
            mSmart.setValue(ControlTable.CT_SEND_GMAIL, msg.what);
            return true;
        }
        return false;
    }

    /**
     * Debug mode is on when any of the four debug bytes is nonzero; it enables debug lines,
     * toasts, the volume panel and the capture flag.
     */
    private boolean isShowDebugView() {
        if (mSmart.getData(ControlTable.CT_DEBUG).currentValue != 0
                || mSmart.getData(ControlTable.CT_DEBUG_EXP_1).currentValue != 0
                || mSmart.getData(ControlTable.CT_DEBUG_EXP_2).currentValue != 0
                || mSmart.getData(ControlTable.CT_DEBUG_EXP_3).currentValue != 0) {
            return true;
        } else {
            return false;
        }
    }

    private SensorManager mSensorManager;
    private Sensor mSensorAccelerometer;
    private Sensor mSensorMagnetometer;
    private Sensor mSensorLight;

    /**
     * Latest accelerometer and magnetometer readings; orientation is computed only after both have
     * arrived at least once.
     */
    float[] mGravity;
    float[] mGeomagnetic;

    /**
     * Shake detection state: time and axis values of the last sample used, and a ring of five
     * speed samples averaged for CT_SENSOR_SHAKE.
     */
    private long mLastTime;
    private float mSpeed;
    private float mLastX, mLastY, mLastZ;
    private float[] mSpeeds = new float[5];
    private int count = 0;

    /**
     * Accuracy changes do not affect any value written to the table.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Accelerometer events drive shake and, with the magnetometer, tilt and heading. Light and
     * magnetometer events write their own entries. The values are copied because the platform may
     * reuse the event's array.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values=event.values.clone();

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long currTime = System.currentTimeMillis();
            long gapOfTime = (currTime - mLastTime);
            // Samples less than 50 ms apart are skipped. This also keeps gapOfTime above zero for
            // the division.
            if (gapOfTime > 50) {
                // The index advances before writing, so the ring fills slots 1, 2, 3, 4, 0 and
                // then repeats.
                mLastTime = currTime;
                count++;
                if(count >= mSpeeds.length) {
                    count = 0;
                }

                // Change of the axis sum per millisecond, times 500. Example: the sum moves by 2.0
                // over 100 ms, giving 2 / 100 * 500 = 10.
                mSpeeds[count] = Math.round(Math.abs(values[0]+values[1]+values[2] - mLastX - mLastY - mLastZ) / gapOfTime * 500);
                mLastX = values[0];
                mLastY = values[1];
                mLastZ = values[2];

                // Average of the five slots; slots not yet filled count as 0 at first.
                mSpeed = 0;
                for (int i = 0; i < mSpeeds.length; i++) {
                    mSpeed += mSpeeds[i];
                }
                mSpeed = mSpeed / mSpeeds.length;

                // Capped at 255 before storing.
                if (mSpeed > 255) {
                    mSpeed = 255;
                }

                mSmart.setValue(ControlTable.CT_SENSOR_SHAKE, Math.round(mSpeed));
            }
        }

        // The copied array is kept for the orientation calculation below.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = values;
        }

        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            // Fails, leaving the previous slope and heading values, when the readings give no
            // usable rotation.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                float azimuthR = orientation[0];
                float rollR = orientation[1];
                float yawR = orientation[2];
                // Radians to degrees. Example: 0.5 rad is about 28.6 degrees, stored as 28 after
                // truncation.
                float roll = (float) (rollR * (180 / Math.PI));
                float yaw = (float) (yawR * (180 / Math.PI));
                // Tilt values are reported as whole degrees
                int rollDegree = (int) roll;
                int yawDegree = (int) yaw;

                // Tilt is mapped according to display rotation, so up, down, left and right stay
                // relative to the screen as the user sees it.
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // In each pair at most one value is nonzero. Example: portrait with rollDegree -15
                // stores U = 15 and D = 0.
                switch (rotation) {
                    case Surface.ROTATION_0: // portrait
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_U, (rollDegree < 0) ? rollDegree * -1 : 0);
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_D, (rollDegree > 0) ? rollDegree : 0);
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_L, (yawDegree > 0) ? yawDegree : 0);
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_R, (yawDegree < 0) ? yawDegree * -1 : 0);
                        break;
                    case Surface.ROTATION_90: // landscape
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_U, (yawDegree < 0) ? yawDegree * -1 : 0);
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_D, (yawDegree > 0) ? yawDegree : 0);
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_L, (rollDegree < 0) ? rollDegree * -1 : 0);
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_R, (rollDegree > 0) ? rollDegree : 0);
                        break;
                    case Surface.ROTATION_180: // reverse portrait
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_U, (rollDegree > 0) ? rollDegree : 0);
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_D, (rollDegree < 0) ? rollDegree * -1 : 0);
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_L, (yawDegree < 0) ? yawDegree * -1 : 0);
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_R, (yawDegree > 0) ? yawDegree : 0);
                        break;
                    case Surface.ROTATION_270: // reverse landscape
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_U, (yawDegree > 0) ? yawDegree : 0);
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_D, (yawDegree < 0) ? yawDegree * -1 : 0);
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_L, (rollDegree > 0) ? rollDegree : 0);
                        mSmart.setValue(ControlTable.CT_SENSOR_SLOPE_R, (rollDegree < 0) ? rollDegree * -1 : 0);
                        break;
                }

                float angle = 0.0f;

                // The heading in degrees is moved into 0 to 360. Example: -90 becomes 270.
                angle = (float) (azimuthR * (180 / Math.PI));
                if (angle < 0) {
                    angle+=360;
                }
                mSmart.setValue(ControlTable.CT_SENSOR_ORIENTATION, Math.round(angle));
            }
        }

        // Rounded light level from the first value of the event.
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            mSmart.setValue(ControlTable.CT_SENSOR_LIGHT, Math.round(values[0]));
        }

        // Field strength as vector length. Example: (30, 40, 0) gives 50.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            double xSquared = Math.pow(values[0], 2.00);
            double ySquared = Math.pow(values[1], 2.00);
            double zSquared = Math.pow(values[2], 2.00);
            double sumOfSquares = xSquared + ySquared + zSquared;
            double sqrOfSum = Math.sqrt(sumOfSquares);
            mSmart.setValue(ControlTable.CT_SENSOR_MAGNETIC_FIELD, (int) Math.round(sqrOfSum));
        }
    }

    /**
     * Microphone settings passed to MicrophoneInput in onCreate: sample rate in Hz and the audio
     * source id.
     */
    private int mSampleRate = 8000;
    private int mAudioSource = 6;
    private MicrophoneInput mSoundMeter;
    double mRmsSmoothed;                                              // temporally filtered version of RMS
    double mRmsdB;                                                    // rms converted to decibels
    double mAlpha = 0.9;                                              // Controls smoothed response.  Must be on [0,1], 1 is max smoothing, 0 is no smoothing
    double mGain = 2500.0/ Math.pow(10.0, 4.5);                       // Arbitrary gain to keep 20*log10(g*x) > 0 for reasonable values of x

    /**
     * RMS of the frame is smoothed exponentially with weight 0.9 on the old value and turned into
     * dB with mGain; 20 is added before storing. Example: smoothed RMS 1000 gives 20 *
     * log10(0.0791 * 1000), about 37.96, stored as 58.
     */
    @Override
    public void processAudioFrame(short[] mAudioData) {
        // The sum of squares is kept in a double, so 16-bit samples cannot overflow it.
        double rms = 0.0;

        // Compute the RMS value. (Note that this does not remove DC).
        for (int i = 0; i < mAudioData.length; i++) {
            rms += mAudioData[i]*mAudioData[i];
        }

        // Compute the smoothed RMS value
        rms = Math.sqrt(rms / mAudioData.length);
        // Silence, or an empty frame whose 0/0 gives NaN, skips smoothing and gives -20 dB, which
        // is stored as 0.
        if (rms > 0.0) {
            mRmsSmoothed = mRmsSmoothed * mAlpha + (1 - mAlpha) * rms;
            mRmsdB = 20.0 * Math.log10(mGain * mRmsSmoothed);
        } else {
            mRmsdB = -20.0;
        }

        // Writes are skipped only when the value is already 0 and the frame is silent, saving
        // repeated identical writes.
        if (0 != mSmart.getData(ControlTable.CT_SENSOR_DECIBEL).currentValue || mRmsdB != -20.0) {
            mSmart.setValue(ControlTable.CT_SENSOR_DECIBEL, (int) Math.round(mRmsdB + 20));
        }
    }

    /**
     * Splits width and height into GRID_SIZE equal cells. Entry i holds the center x of column i
     * and the center y of row i, so one array serves both axes. Example: cell width 200 gives
     * column 2 a center x of 200 * 2 + 100 = 500.
     */
    private Point[] getCenterPositionsByArea() {
        Point[] points = new Point[ControlTable.GRID_SIZE];
        int width = mScreenWidth / points.length;
        int height = mScreenHeight / points.length;
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point();
            points[i].x = width * i + width / 2;
            points[i].y = height * i + height / 2;
        }
        return points;
    }

    /**
     * Turns a 1-based row-major area into its cell center: row (area-1)/GRID_SIZE, column
     * (area-1)%GRID_SIZE. Area 255 returns (255, 255) directly, without using the grid.
     */
    private Point getCenterPositionFromArea(int area) {
        if (area == 255) {
            return new Point(255, 255);
        }
        Point[] points = getCenterPositionsByArea();
        // Example: area 1 gives row 0 and column 0, the center of the top-left cell.
        int row = (area - 1) / ControlTable.GRID_SIZE;
        int col = (area - 1) % ControlTable.GRID_SIZE;
        return new Point(points[col].x, points[row].y);
    }

    /**
     * Inverse of the grid layout: column + 1 + row * GRID_SIZE. Example: cells 200x300 and point
     * (450, 700) give column 2 and row 2, so the area is 3 + 2 * GRID_SIZE.
     */
    private int getAreaFromPoint(PointF point) {
        int width = mScreenWidth / ControlTable.GRID_SIZE;
        int height = mScreenHeight / ControlTable.GRID_SIZE;
        return  ((int) (point.x / width) + 1 + (int) (point.y / height) * ControlTable.GRID_SIZE);
    }

    /**
     * Creates a fresh connection dialog whose buttons stay disabled until an attempt fails. Retry
     * reconnects with a Bluetooth power cycle. Device opens the device list, whose result starts a
     * new attempt. Cancelling the dialog finishes the activity.
     */
    public void showBTConnectionDialog() {
        mBTConnectionDialog = new BTConnectionDialog(this);
        mBTConnectionDialog.setMessage(getString(R.string.connecting));
        mBTConnectionDialog.setCanceledOnTouchOutside(false);
        // Each button dismisses the dialog first; the next attempt's onPreExecute shows a new one.
        mBTConnectionDialog.setOnClickListener(new OnButtonClickListener() {
            @Override
            public void onRetryClick(View view) {
                try {
                    mBTConnectionDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mConnectToDevice = new ConnectToDevice();
                if (Build.VERSION.SDK_INT >= 11) {
                    mConnectToDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "retry", null, null);
                } else {
                    mConnectToDevice.execute("retry", null, null);
                }
            }

            @Override
            public void onDeviceClick(View view) {
                // onActivityResult restarts the connection for REQ_CODE whatever the result code.
                Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
                // onActivityResult restarts the connection for REQ_CODE whatever the result code.
                startActivityForResult(serverIntent, DeviceListActivity.REQ_CODE);
                try {
                    mBTConnectionDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mBTConnectionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        try {
            mBTConnectionDialog.show();
            // Buttons are disabled only after show, once the dialog's views exist.
            mBTConnectionDialog.setButtonsEnable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any return from the device list starts a new connection attempt, using the address that the
     * list stores in preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DeviceListActivity.REQ_CODE:
                mConnectToDevice = new ConnectToDevice();
                if (Build.VERSION.SDK_INT >= 11) {
                    mConnectToDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", null, null);
                } else {
                    mConnectToDevice.execute("", null, null);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One connection attempt. onPreExecute shows the dialog if needed, doInBackground optionally
     * power-cycles Bluetooth and calls mSmart.start, and onPostExecute reports failure in the
     * dialog or finishes the connection setup.
     */
    private class ConnectToDevice extends AsyncTask<String, Void, Void> {
        /**
         * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        boolean connected;

        /**
         * Success handling runs only while the dialog is still showing. Failure shows the error
         * and enables retry. Success runs restartTask, opens communication, restores fullscreen,
         * closes the dialog and starts the heartbeat for listed products.
         */
        @Override
        protected void onPostExecute(Void result) {
            mIsDisconnected = !connected;
            if (mBTConnectionDialog.isShowing()) {
                if (!connected) {
                    mBTConnectionDialog.setMessage(getString(R.string.cant_connect));
                    mBTConnectionDialog.setButtonsEnable(true);
                    mBTConnectionDialog.stopSpin();
                } else {
                    // The bluetooth_type preference "type_bt_ble" gets a 2000 ms wait before
                    // restartTask's writes; other types wait 0 ms.
                    if (PreferenceManager.getDefaultSharedPreferences(mActivity).getString("bluetooth_type", "type_bt_20").equals("type_bt_ble")) {
                        restartTask(2000);
                    } else {
                        restartTask(0);
                    }
                    mSmart.allowCommunication();
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    try {
                        mBTConnectionDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.connected), Toast.LENGTH_SHORT).show();
                    // Product name matching is case-insensitive; with no stored name the heartbeat
                    // is not started.
                    String PName=(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pref_product_name", null));
                    if (PName != null) {
                        for (int i = 0; i < ApplicationROBOTIS.SUPPORT_HEART_BEAT_PRODUCT.length; i++) {
                            if (PName.equalsIgnoreCase(ApplicationROBOTIS.SUPPORT_HEART_BEAT_PRODUCT[i])) {
                                mHeartBeat.sendEmptyMessageDelayed(0, mHeartBeatDelay);
                                break;
                            }
                        }
                    }
                }
            }
            super.onPostExecute(result);
        }

        /**
         * Resets the result so a reused field starts false, and makes sure a dialog is visible for
         * this attempt.
         */
        @Override
        protected void onPreExecute(){
            connected = false;
            if (mBTConnectionDialog == null || !mBTConnectionDialog.isShowing()) {
                showBTConnectionDialog();
            }
            super.onPreExecute();
        }

        /**
         * The first argument "retry" selects a Bluetooth off-and-on cycle before connecting; any
         * other value connects at once.
         */
        @Override
        protected Void doInBackground(String... device) {
            // Only runs when the adapter is currently enabled.
            if (null != device && null != device[0] && "retry".equalsIgnoreCase(device[0])) {
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Log.i("ROBOTIS", "### BluetoothAdapter.getDefaultAdapter().isEnabled() 0 : " + BluetoothAdapter.getDefaultAdapter().isEnabled());
                    BluetoothAdapter.getDefaultAdapter().disable();
                    // Polls every 100 ms for up to 50 rounds (5 s) until the adapter reports off,
                    // then requests enable.
                    for (int i = 0; i < 50; i++) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.i("ROBOTIS", "### BluetoothAdapter.getDefaultAdapter().isEnabled() 1 : " + BluetoothAdapter.getDefaultAdapter().isEnabled());
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            BluetoothAdapter.getDefaultAdapter().enable();
                            break;
                        }
                    }
                    // Polls up to another 5 s until the adapter is on, asking to enable again on
                    // each round that it is still off.
                    for (int i = 0; i < 50; i++) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.i("ROBOTIS", "### BluetoothAdapter.getDefaultAdapter().isEnabled() 2 : " + BluetoothAdapter.getDefaultAdapter().isEnabled());
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            break;
                        } else {
                            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                BluetoothAdapter.getDefaultAdapter().enable();
                            }
                        }
                    }
                }
            }
            Log.i("ROBOTIS", "### BluetoothAdapter.getDefaultAdapter().isEnabled() 3 : " + BluetoothAdapter.getDefaultAdapter().isEnabled());
            // Device address saved in preferences; null when none was ever chosen, and it is
            // passed to mSmart.start as it is.
            String address = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("extra_device_address", null);
            Log.i("ROBOTIS", "### address : " + address);
            // The result of start decides success or failure in onPostExecute.
            connected = mSmart.start(address);
            return null;
        }
    }

    /**
     * Mails one file in the background. It reports 1 at the start, then 2 on success, 0 when send
     * returns false and 3 on an exception, all through mGmailHandler. The last two also clear the
     * attached path so the file can be sent again.
     */
    private class ProcessGmailTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String ...params) {
            try {
                mGmailHandler.sendEmptyMessage(1);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Account name and password are decoded from preferences by Mail.decode, and the
                // name gets the gmail.com domain.
                Mail m = new Mail(Mail.decode(preferences.getString("pref_data_1", null)) + "@gmail.com", Mail.decode(preferences.getString("pref_data_2", null)));
                String to = Mail.decode(preferences.getString("pref_data_3", null));
                // With no recipient stored, the mail goes to the sending account itself.
                String[] toArr = {((to == null || to.length() < 1) ? Mail.decode(preferences.getString("pref_data_1", null)) : to) + "@gmail.com"};
                m.setTo(toArr);
                m.setFrom(Mail.decode(preferences.getString("pref_data_1", null)) + "@gmail.com");
                m.setSubject(getString(R.string.send_gmail_title));
                m.setBody(getString(R.string.send_gmail_body));

                // Attachment uses the full path, with params[1] as display name; when no name is
                // given the path is used for both.
                if(params != null) {
                    if (params[0] != null) {
                        if (null == params[1]) {
                            m.addAttachment(params[0], params[0]);
                        } else {
                            m.addAttachment(params[0], params[1]);
                        }
                    }
                }

                if(m.send()) {
                    mGmailHandler.sendEmptyMessage(2);
                } else {
                    mGmailHandler.sendEmptyMessage(0);
                    mGmailAttachedFilePath = "";
                }
            } catch(Exception e) {
                mGmailHandler.sendEmptyMessage(3);
                mGmailAttachedFilePath = "";
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Removes this task from the running list by identity; indexOf returns -1 when already
         * removed, and the resulting exception is caught.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                mProcessGmailTaskList.remove(mProcessGmailTaskList.indexOf(ProcessGmailTask.this));
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    // Gesture Recognition

    IGestureRecognitionService recognitionService;
    /**
     * On connect, sets the gesture data directory, starts classification with the "Smart" gesture
     * set and registers the listener; doDestroy unregisters it and unbinds.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            recognitionService = IGestureRecognitionService.Stub.asInterface(service);

            try {
                recognitionService.setActiveDir(ApplicationROBOTIS.DB_DIR);
                recognitionService.startClassificationMode("Smart");
                recognitionService.registerListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
            } catch(RemoteException e) { e.printStackTrace(); }
        }

        // Dropped on disconnect; doDestroy's unregister call then throws and is caught.
        public void onServiceDisconnected(ComponentName name) {
            recognitionService = null;
        }
    };


    /**
     * Only recognitions are used; learning and deletion callbacks do nothing.
     */
    IBinder gestureListenerStub = new IGestureRecognitionListener.Stub() {
        @Override
        public void onGestureLearned(String gestureId) throws RemoteException {
        }

        // Arrives on a binder thread, so the result is handed to the main thread before reading
        // preferences and writing the table.
        @Override
        public void onGestureRecognized(final Distribution distribution) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // gestures farther than the configured distance are discarded
                    int gestureDistance = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(getString(R.string.setting_gesture_distance), 15);
                    // Recognitions are kept only when the best distance is within the configured
                    // limit, 15 by default. The best identifier is parsed as the gesture number
                    // and stored in CT_GESTURE.
                    int bestDistance = (int)distribution.getBestDistance();
                    if (bestDistance <= gestureDistance) {
                        mSmart.setValue(ControlTable.CT_GESTURE, Integer.parseInt(distribution.getBestIdentifier()));
                    }
                }
            });
        }

        @Override
        public void onTrainingSetDeleted(String arg0) throws RemoteException {
        }
    };

}
