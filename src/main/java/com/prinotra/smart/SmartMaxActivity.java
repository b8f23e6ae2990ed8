/*
 * Turns the phone into a device driven through a shared control table. SmartHandler delivers write
 * packets to handleWriteInstruction, which drives the camera, display items, audio, video, speech,
 * vibration, flash, timers, mail and stored user data. It delivers read packets to
 * handleReadInstruction, which refreshes live values and then answers with a status packet.
 * Sensors, microphone, touch, the gesture service and the voice dialog write their readings into
 * the same table for later reads, and DisplayView redraws every frame from the activity's bitmaps
 * and its maps of placed items. onCreate builds and registers everything; onPause releases the
 * camera and, once the activity is finishing, calls doDestroy to tear it all down.
 */
package com.prinotra.smart;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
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
import android.media.MediaRecorder;
import android.media.PlaybackParams;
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
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.prinotra.audioRecorder.AudioRecorderActivity;
import com.prinotra.gestures.IGestureRecognitionListener;
import com.prinotra.gestures.IGestureRecognitionService;
import com.prinotra.gestures.classifier.Distribution;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.smart.db.ControlTable;
import com.prinotra.smart.db.DBHelper;
import com.prinotra.smart.util.Mail;
import com.prinotra.smart.util.MicrophoneInput;
import com.prinotra.smart.util.MicrophoneInputListener;
import com.prinotra.smart.util.MidiMaker;
import com.prinotra.smart.util.Utils;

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
import java.util.Random;

/**
 * Acts as its own touch, sensor, microphone and Handler callback, so the touch layer,
 * SensorManager, MicrophoneInput and the handlers built in onCreate all call straight back into
 * this class. The Handler.Callback consumes only messages that come from mGmailHandler. Any other
 * message gets false and falls through to its handler, and runnables posted to mMainHandler run
 * directly without reaching the callback.
 */
public class SmartMaxActivity extends AppCompatActivity implements View.OnTouchListener, SensorEventListener, MicrophoneInputListener, Handler.Callback {
    /**
     * Alias of this, set first in onCreate and used by the orientation, video and web view code
     * inside anonymous runnables.
     */
    private Activity mActivity;
    private SensorManager mSensorManager;
    private Sensor mSensorAccelerometer;
    private Sensor mSensorMagnetometer;
    private Sensor mSensorLight;
    /**
     * Usable drawing width and height in pixels. setScreenWidthHeight recomputes them and
     * publishes them to CT_SCREEN_WIDTH and CT_SCREEN_HEIGHT. The grid area mapping, background
     * scaling, the inset of the pulsing image and the layout resizing in onConfigurationChanged
     * all read these two fields.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Item lists loaded once from the database in onCreate, each ordered by item_no. Write packets
     * pick an entry by its item number through getMediaModel, getTextModel or getAppModel, and a
     * number with no matching row resolves to null.
     */
    private ArrayList<MediaRowModel> mBgList;
    private ArrayList<MediaRowModel> mFgList;
    private ArrayList<MediaRowModel> mAudioList;
    private ArrayList<MediaRowModel> mVideoList;
    private ArrayList<TextRowModel> mTextList;
    private ArrayList<TextRowModel> mPhoneNumberList;
    private ArrayList<AppRowModel> mAppList;
    private ArrayList<TextRowModel> mUserDataList;
    private TextToSpeech mTts;
    /**
     * Carries utterance id 1 with every speak call. The completion listener registered in onInit
     * is only called for utterances that carry an id, and it is what clears CT_TTS when speech
     * ends.
     */
    private HashMap<String, String> mTtsParams;
    /**
     * Created lazily by the first CT_TTS write that finds the custom voice file, then reset and
     * reused by later writes; released in doDestroy.
     */
    private MediaPlayer mPlayerCustomVoice;
    private MediaPlayer mPlayerAudio1;
    private MediaPlayer mPlayerAudio2;
    private MediaPlayer mPlayerMusicalInstrument;
    private VideoView mVideoView;
    private WebView mWebView;
    private MaterialStyledDialog mWebViewUseDialog;
    /**
     * Process-wide singleton holding the control table. Every value the controller reads or writes
     * passes through its getData, setValue and resetValue, and it also sends status packets and
     * tracks the time of the last received packet.
     */
    private SmartHandler mSmartHandler;
    private BroadcastReceiver mBluetoothReceiver;
    private MicrophoneInput mSoundMeter;
    /**
     * Runs on the main looper with this activity as callback. The write handlers post view changes
     * such as invalidate calls and camera layout swaps through it.
     */
    private Handler mMainHandler;
    /**
     * Receives the progress codes 0 to 3 sent by ProcessGmailTask. handleMessage shows an optional
     * toast and copies the code into CT_SEND_GMAIL.
     */
    private Handler mGmailHandler;
    /**
     * Polls the time of the last received packet once per mHeartBeatDelay. It is started in
     * onCreate only for product names listed as supporting it and stopped in doDestroy.
     */
    private Handler mHeartBeat;
    /**
     * Poll interval and silence limit in milliseconds: the loop checks every 1000 ms and gives up
     * after a gap longer than 10000 ms.
     */
    private int mHeartBeatDelay = 1000;
    private int mHeartBeatDelayLimit = 10000;
    private Vibrator mVibrator;
    /**
     * Debug display flags built from the four debug bytes. onDraw reads this set only while
     * isShowDebugView is true, and the CT_DEBUG case writes those bytes and this set in the same
     * step.
     */
    private BitSet mBitSet;
    private CameraView mCameraView;
    private RelativeLayout mRootLayout;
    private DisplayView mDisplayView;
    private LinearLayout mDebugLayout;
    private TextView mDebugView;
    private TextView mPrintView;
    private ScrollView mPrintScrollView;
    /**
     * Text of the print panel and the text last pushed into mPrintView. onDraw calls setText only
     * when the two differ, so the view is not rebuilt on every frame.
     */
    private String mPrintValue;
    private String mPrintValuePrev;
    private CustomRecognizerDialog mRecognizerDialog;
    /**
     * Every mail task that has been started and not yet finished, so doDestroy can cancel them.
     * Each task removes itself in onPostExecute.
     */
    private ArrayList<ProcessGmailTask> mProcessGmailTaskList;
    private ProcessGmailTask mProcessGmailTask;
    private MaterialStyledDialog mBTConnectionDialog;
    /**
     * Deadline of the running timer, or null when none is set. Reads of CT_TIMER turn it into the
     * number of seconds remaining.
     */
    private Calendar mTimer;
    /**
     * Path of the last file handed to a mail task. A send request whose newest file has this same
     * path is ignored until the path is cleared by a failure or a successful cancel.
     */
    private String mGmailAttachedFilePath = "";
    private boolean mIsVisibleNavigationBar = false;
    /**
     * Cleared while a finger is down so new print output does not pull the print panel to the
     * bottom during a scroll; set again on up or cancel.
     */
    private boolean mCanScroll = true;
    /**
     * Item number of the shown background. From 49 upward, onDraw also pulses the custom bitmap
     * over it.
     */
    private int mBackgroundItemNo = 0;
    /**
     * Web view state. mWebViewUse marks that the camera stream is wanted, mWebViewLoading blocks
     * new loads while one is retrying, and the error counter and flag carry a failed load from
     * onReceivedError to onPageFinished.
     */
    private boolean mWebViewUse = false;
    private boolean mWebViewLoading = false;
    private int mWebViewErrorInt = 0;
    private boolean mWebViewErrorBoolean = false;
    /**
     * Latest accelerometer and magnetometer vectors. Orientation is computed only once both have
     * arrived.
     */
    float[] mGravity;
    float[] mGeomagnetic;
    /**
     * mBackgroundBitmap is the chosen background, mCustomBitmap is the pulsing overlay decoded
     * from the custom image file, and mFgAuto is the image that follows a detected face.
     */
    private Bitmap mBackgroundBitmap;
    private Bitmap mCustomBitmap;
    private Bitmap mFgAuto;
    /**
     * Playback pitch and speed for the two audio players. The pitch and speed writes set them, and
     * they are applied only when the next sound starts, on API 23 or later.
     */
    private float mPlayerAudio1Pitch = 1f;
    private float mPlayerAudio1Speed = 1f;
    private float mPlayerAudio2Pitch = 1f;
    private float mPlayerAudio2Speed = 1f;
    /**
     * Becomes false once the camera cannot be opened, and most camera writes are then ignored for
     * the rest of the activity.
     */
    private boolean mCanCamera = true;
    /**
     * True only when the opened camera reports a flash; CT_FLASH writes are dropped otherwise.
     */
    private boolean mCanFlashOn = false;
    /**
     * Color chosen by CT_SET_DETECT_COLOR, applied to the camera view whenever line detection is
     * selected.
     */
    private int mCameraColorIndex = ControlTable.COLORS.UNKNOWN.index;
    /**
     * Camera ids for the back and front cameras. They are swapped after the delayed open if camera
     * 0 turns out to face the front.
     */
    private int mCameraFacingBackId = 0;
    private int mCameraFacingFrontId = 1;
    /**
     * True while the microphone was stopped on purpose, for recording, the voice dialog or a
     * pause, so the read path does not restart it underneath them.
     */
    private boolean mSoundMeterStopped = false;
    /**
     * Set by the disconnect broadcast. Afterwards, back and home leave at once instead of asking
     * for confirmation.
     */
    private boolean mIsDisconnected = false;

    /**
     * Builds the whole session in order: control table reset, views, players, text to speech,
     * receivers, sensors, microphone, gesture service, item lists and camera, and finally the
     * controller restart. Communication is opened only at the very end, after restartTask returns,
     * once the lists, players and views the packet handlers use already exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("ROBOTIS", "### SmartMaxActivity");
        super.onCreate(savedInstanceState);

        mActivity = this;
        // Resets the table and clears stored data before any listener or list loader writes into
        // it, so values left by an earlier session cannot leak into this one.
        mSmartHandler = SmartHandler.getInstance(this);
        mSmartHandler.resetControlTable();
        mSmartHandler.clearData();

        setContentView(R.layout.smart);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

        // Hides the status bar. setScreenWidthHeight still subtracts a stored title bar height,
        // which accounts for the toolbar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRootLayout = (RelativeLayout) findViewById(R.id.root);

        // Only the total memory is kept. It is handed to MediaRowModel.setBitmap when background
        // images are decoded.
        ActivityManager.MemoryInfo memoryInfo = getAvailableMemory();
        mMemSize = memoryInfo.totalMem;

        mMainHandler = new Handler(this);

        // Computed before any packet can arrive, so the first reads of the screen size already see
        // real values.
        setScreenWidthHeight();

        // A single listener routes both packet kinds: write packets go to handleWriteInstruction
        // and read packets go to handleReadInstruction.
        SmartHandler.OnPacketListener listener = new SmartHandler.OnPacketListener() {
            @Override
            public void onWritePacket(int[] packet) {
                handleWriteInstruction(packet);
            }

            @Override
            public void onReadPacket(int[] packet) {
                handleReadInstruction(packet);
            }
        };
        mSmartHandler.setOnWritePacketListener(listener);

        mGmailHandler = new Handler(this);

        // Each tick compares now with the time of the last packet. A zero time means nothing has
        // arrived yet, and polling continues. Example: last packet at 10:00:00.000 and a check at
        // 10:00:10.400 give a gap of 10400 ms, above 10000, so the notice is shown and the loop
        // ends because nothing is rescheduled.
        mHeartBeat = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                long lastTime = mSmartHandler.getRecvPacketTime();
                long currTime = Calendar.getInstance().getTimeInMillis();
                // Both timestamps are formatted only for the notice text.
                String lastTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(lastTime));
                String currTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(currTime));
                if (mSmartHandler.getRecvPacketTime() > 0 && Calendar.getInstance().getTimeInMillis() - mSmartHandler.getRecvPacketTime() > mHeartBeatDelayLimit) {
                    new MaterialStyledDialog.Builder(SmartMaxActivity.this)
                            .setTitle(R.string.notice)
                            .setDescription(getString(R.string.task_terminated) + "\n" + "Last : " + lastTimeString + "\n" + "Curr : " + currTimeString )
                            .setStyle(Style.HEADER_WITH_TITLE)
                            .setCancelable(true)
                            .setPositiveText("Ok")
                            .show();
                } else {
                    // Reschedules itself. This is the only place that keeps the poll going after
                    // the first message sent from onCreate.
                    mHeartBeat.sendEmptyMessageDelayed(0, mHeartBeatDelay);
                }
            }
        };

        // Each completion listener resets the value that started its sound, so a controller
        // reading that value sees 0 once playback ends.
        mPlayerAudio1 = new MediaPlayer();
        mPlayerAudio1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mSmartHandler.resetValue(ControlTable.CT_PLAY_AUDIO_1);
            }
        });
        mPlayerAudio2 = new MediaPlayer();
        mPlayerAudio2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mSmartHandler.resetValue(ControlTable.CT_PLAY_AUDIO_2);
            }
        });
        mPlayerMusicalInstrument = new MediaPlayer();
        mPlayerMusicalInstrument.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clears all three instrument values, matching the three values written when a
                // note starts.
                mSmartHandler.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE);
                mSmartHandler.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE);
                mSmartHandler.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_ITEM);
            }
        });

        mTtsParams = new HashMap<String, String>();
        mTtsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
        // onInit marks the SmartHandler ready on success and on failure alike. A device without
        // speech therefore still gets a working session, with only a toast to report the missing
        // engine.
        mTts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                        @Override
                        public void onUtteranceCompleted(String utteranceId) {
                            mSmartHandler.resetValue(ControlTable.CT_TTS);
                        }
                    });

                    int result;
                    // Uses the first configured locale on API 24 and later and the single legacy
                    // locale before that. Only the language code is used.
                    String language = Build.VERSION.SDK_INT >= 24 ?
                            getApplicationContext().getResources().getConfiguration().getLocales().get(0).getLanguage() :
                            getApplicationContext().getResources().getConfiguration().locale.getLanguage();
                    Log.i("ROBOTIS", "### language : " + language);

                    // Korean speech for a Korean interface, English for every other language.
                    if ("ko".equalsIgnoreCase(language)) {
                        result = mTts.setLanguage(Locale.KOREAN);
                    } else {
                        result = mTts.setLanguage(Locale.ENGLISH);
                    }

                    // Falls back to US English when the chosen language has no data or is not
                    // supported.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.i("ROBOTIS", "### result 1 : " + result);
                        result = mTts.setLanguage(Locale.US);
                    }
                    Log.i("ROBOTIS", "### result 2 : " + result);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.tts_not_supported), Toast.LENGTH_SHORT).show();
                }
                mSmartHandler.setReady(true);
            }
        });

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Listens for one platform action and three custom action strings. doAutoConnection sends
        // ACTION_ACL_READY itself.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("ACTION_ACL_CONNECTED");
        filter.addAction("ACTION_ACL_NOT_CONNECTED");
        filter.addAction("ACTION_ACL_READY");
        mBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The first disconnect builds the notice dialog with Ok and Reconnect buttons.
                // Later disconnects reuse it, restoring its text and Reconnect button before
                // showing it again.
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(intent.getAction())) {
                    if (mBTConnectionDialog == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBTConnectionDialog = new MaterialStyledDialog.Builder(SmartMaxActivity.this)
                                        .setTitle(R.string.notice)
                                        .setDescription(getString(R.string.disconnected))
                                        .setStyle(Style.HEADER_WITH_TITLE)
                                        .setCancelable(false)
                                        .setPositiveText("Ok")
                                        .setNegativeText("RECONNECT")
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                mBTConnectionDialog.dismiss();
                                                // Reconnect passes true, so doAutoConnection first
                                                // broadcasts the ready action, which brings the
                                                // dialog back in its connecting state.
                                                doAutoConnection(true);
                                            }
                                        })
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                mBTConnectionDialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mBTConnectionDialog.getDescriptionView() != null) {
                                    mBTConnectionDialog.getDescriptionView().setText(R.string.disconnected);
                                    mBTConnectionDialog.setActionButton(DialogAction.NEGATIVE, "RECONNECT");
                                }
                                mBTConnectionDialog.show();
                            }
                        });
                    }
                    // Marks the session as disconnected for the exit shortcuts and clears the
                    // application-wide connection flag that doAutoConnection checks.
                    mIsDisconnected = true;
                    ((ApplicationROBOTIS) getApplication()).mConnected = false;
                } else if ("ACTION_ACL_CONNECTED".equalsIgnoreCase(intent.getAction())) {
                    ((ApplicationROBOTIS) getApplication()).mConnected = true;
                    // A completed connection closes the dialog, but only if it is on screen.
                    if (mBTConnectionDialog != null && mBTConnectionDialog.isShowingCustom()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBTConnectionDialog.dismiss();
                            }
                        });
                    }
                } else if ("ACTION_ACL_NOT_CONNECTED".equalsIgnoreCase(intent.getAction())) {
                    ((ApplicationROBOTIS) getApplication()).mConnected = false;
                    // A failed connection attempt keeps the dialog up and switches it to the
                    // unable-to-connect text with a Retry button.
                    if (mBTConnectionDialog != null && mBTConnectionDialog.isShowingCustom()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mBTConnectionDialog.getDescriptionView() != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBTConnectionDialog.getDescriptionView().setText(R.string.unable_to_connect);
                                            mBTConnectionDialog.setActionButton(DialogAction.NEGATIVE, "Retry");
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else if ("ACTION_ACL_READY".equalsIgnoreCase(intent.getAction())) {
                    // A dialog is reshown only if it exists and is hidden. It is given the
                    // connecting text and no negative button, and the dot animation in
                    // mHandlerLoading is started.
                    if (mBTConnectionDialog != null && !mBTConnectionDialog.isShowingCustom()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mBTConnectionDialog.getDescriptionView() != null) {
                                    mBTConnectionDialog.getDescriptionView().setText(R.string.connecting);
                                    mBTConnectionDialog.setActionButton(DialogAction.NEGATIVE, null);
                                }
                                mBTConnectionDialog.show();
                                mHandlerLoading.sendEmptyMessage(0);
                            }
                        });
                    }
                }
            }
        };
        // Unregistered in doDestroy rather than in onPause, so disconnect notices still arrive
        // while the activity is paused.
        registerReceiver(mBluetoothReceiver, filter);

        // getDefaultSensor returns null for a sensor the device lacks. All three are registered
        // later in onCreate at game rate.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mSensorLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // mSampleRate and mAudioSource are declared at the end of the class, but they are field
        // initializers, so here they already hold 8000 and the voice recognition source.
        mSoundMeter = new MicrophoneInput(this);
        mSoundMeter.setSampleRate(mSampleRate);
        mSoundMeter.setAudioSource(mAudioSource);

        // Binds the gesture service inside this package. serviceConnection starts classification
        // once the service connects.
        Intent intent = new Intent("com.prinotra.smart.gestures.GESTURE_RECOGNIZER");
        intent.setPackage(getPackageName());
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        mBgList = new ArrayList<>();
        mFgList = new ArrayList<>();
        mAudioList = new ArrayList<>();
        mVideoList = new ArrayList<>();
        mTextList = new ArrayList<>();
        mPhoneNumberList = new ArrayList<>();
        mAppList = new ArrayList<>();
        mUserDataList = new ArrayList<>();
        // Loads every item list before the display, speech, audio, video and app writes can look
        // items up by number.
        initMediaRowModelList(mBgList, MediaListActivity.MEDIA_TYPE_BG_IMAGE);
        initMediaRowModelList(mFgList, MediaListActivity.MEDIA_TYPE_FG_IMAGE);
        initMediaRowModelList(mAudioList, MediaListActivity.MEDIA_TYPE_AUDIO);
        initMediaRowModelList(mVideoList, MediaListActivity.MEDIA_TYPE_VIDEO);
        initTextRowModelList(mTextList, "text");
        initTextRowModelList(mPhoneNumberList, "phone");
        initAppRowModelList(mAppList, "app");
        initUserDataRowModelList(mUserDataList, "user_data");

        // user data items live at control table address 20000 + item number
        for (int i = 0; i < mUserDataList.size(); i++) {
            try {
                // Restores stored user data into the table. Rows whose text is not an integer are
                // skipped by the catch.
                mSmartHandler.setValue(mUserDataList.get(i).itemNo + 20000, Integer.parseInt(mUserDataList.get(i).text));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Shared full-size, centered params for the web view, display view and touch layer.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        mVideoView = (VideoView) findViewById(R.id.video);
        // When a video ends, the view is stopped and hidden, CT_PLAY_VIDEO returns to 0, and the
        // camera preview, hidden while the video played, is shown again.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoView.stopPlayback();
                mVideoView.setVisibility(View.GONE);
                mSmartHandler.resetValue(ControlTable.CT_PLAY_VIDEO);
                if (mCanCamera)
                    mCameraView.setVisibility(View.VISIBLE);
            }
        });

        // The CT_RPI_CAMERA stream is shown as a page inside this web view. The client below
        // retries failed loads.
        mWebView = new WebView(getApplicationContext());
        mWebView.setWebViewClient(new WebViewClient() {

            // A load that raised no error reports 1 in CT_RPI_CAMERA and clears the retry state. A
            // failed load increments the counter and retries after 1 s. On the fifth failure, the
            // settings dialog is shown once and 0 is reported. Example: five loads in a row fail,
            // the counter reaches 5, and no sixth load is scheduled.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("ROBOTIS", "### onPageFinished mWebViewErrorBoolean : " + mWebViewErrorBoolean);
                if (!mWebViewErrorBoolean) {
                    mSmartHandler.setValue(ControlTable.CT_RPI_CAMERA, 1);
                    mWebViewErrorInt = 0;
                    mWebViewLoading = false;
                    mWebViewErrorBoolean = false;
                } else {
                    mWebViewErrorInt++;
                    mWebViewLoading = true;
                    // Cleared so the next load starts with no error recorded.
                    mWebViewErrorBoolean = false;

                    if (mWebViewErrorInt >= 5) {
                        if (mWebViewUse && mWebViewUseDialog != null && !mWebViewUseDialog.isShowingCustom()) {
                            mWebViewUseDialog.show();
                            // Dropping the reference means the dialog cannot be shown a second
                            // time in this session.
                            mWebViewUseDialog = null;
                            mSmartHandler.setValue(ControlTable.CT_RPI_CAMERA, 0);
                        }
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadRpiCameraView();
                            }
                        }, 1000);
                    }
                }
            }

            // Only flags the failure. onPageFinished, which follows, decides whether to retry.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                mWebViewErrorBoolean = true;
                Log.i("ROBOTIS", "### mUseWebview Error : " + mWebViewErrorBoolean);
            }
        });

        mWebView.setLayoutParams(layoutParams);

        // Built now and shown only after repeated load failures. Its negative button opens the
        // stream settings and closes this activity.
        mWebViewUseDialog = new MaterialStyledDialog.Builder(this)
                .setTitle(("RPi Camera"))
                .setDescription(getString(R.string.unable_to_connect))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(true)
                .setPositiveText("ok")
                .setNegativeText(R.string.rpi_setting)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(getApplicationContext(), RPiSettingActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).build();

        // Index 0 puts the web view beneath every other child. It stays invisible until a
        // CT_RPI_CAMERA write asks for it.
        mRootLayout.addView(mWebView, 0);
        mWebView.setVisibility(View.INVISIBLE);

        // Drawn above the web view and the camera preview; it shows the background and all placed
        // items.
        mDisplayView = new DisplayView(getApplicationContext());
        mDisplayView.setLayoutParams(layoutParams);
        mRootLayout.addView(mDisplayView);

        // Vertical overlay with the debug text on top and the scrolling print output below it.
        mDebugLayout = new LinearLayout(getApplicationContext());
        mDebugLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mDebugLayout.setOrientation(LinearLayout.VERTICAL);
        mRootLayout.addView(mDebugLayout);

        mDebugView = new TextView(getApplicationContext());
        mDebugView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mDebugView.setBackgroundColor(Color.TRANSPARENT);
        mDebugView.setTextColor(Color.rgb(187, 69, 19));
        mDebugLayout.addView(mDebugView);

        mPrintValue = "";
        mPrintValuePrev = mPrintValue;
        mPrintView = new TextView(getApplicationContext());
        mPrintView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mPrintView.setBackgroundColor(Color.TRANSPARENT);
        mPrintView.setTextColor(Color.LTGRAY);

        mPrintScrollView = new ScrollView(getApplicationContext());
        mPrintScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mPrintScrollView.setBackgroundColor(Color.TRANSPARENT);
        mPrintScrollView.setVerticalScrollBarEnabled(false);
        mPrintScrollView.addView(mPrintView);
        mDebugLayout.addView(mPrintScrollView);

        // Transparent full-screen layer added last, so it lies on top of everything and every
        // touch reaches onTouch.
        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setOnTouchListener(this);
        mRootLayout.addView(linearLayout);

        // On dismiss, the recognized phrases are matched to text items, ignoring case and spaces:
        // first against each item's text, then against the comma-separated alternatives in its
        // etc. The first hit stores that item number; no hit resets the result. Example: etc "hi,
        // hello" becomes ",hi,hello," and a heard "hello" matches through ",hello,".
        mRecognizerDialog = new CustomRecognizerDialog(this);
        mRecognizerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ArrayList<String> list = mRecognizerDialog.getResultList();
                boolean found = false;
                for (String s : list) {
                    for (int i = 0; i < mTextList.size(); i++) {
                        if (s.trim().replace(" ", "").equalsIgnoreCase(mTextList.get(i).text.trim().replace(" ", ""))) {
                            mSmartHandler.setValue(ControlTable.CT_VOICE_INPUT_RESULT, mTextList.get(i).itemNo);
                            Log.i("ROBOTIS", "### CT_VOICE_INPUT_RESULT found 1 : " + mTextList.get(i).itemNo);
                            found = true;
                            break;
                        }
                    }
                    if (found)
                        break;
                }
                if (!found) {
                    // fall back to the comma separated alternatives stored in etc
                    for (String s : list) {
                        for (int i = 0; i < mTextList.size(); i++) {
                            // Wrapping both sides in commas means a phrase matches only a whole
                            // entry, so "hell" does not match "hello".
                            if (mTextList.get(i).etc != null && ("," + mTextList.get(i).etc.trim().replace(" ", "") + ",").indexOf("," + s.trim().replace(" ", "") + ",") >= 0) {
                                mSmartHandler.setValue(ControlTable.CT_VOICE_INPUT_RESULT, mTextList.get(i).itemNo);
                                found = true;
                                break;
                            }
                        }
                        if (found)
                            break;
                    }
                }
                if (!found)
                    mSmartHandler.resetValue(ControlTable.CT_VOICE_INPUT_RESULT);

                // The dialog is closed, so the input flag returns to 0 and the microphone, stopped
                // when the dialog opened, is restarted.
                mSmartHandler.resetValue(ControlTable.CT_VOICE_INPUT);
                mSoundMeter.start();
                mSoundMeterStopped = false;
            }
        });

        // Loads the camera data model off the main thread. The model prefix is passed only when
        // both the .pb and .txt files exist; otherwise init gets null. Any exception is swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File fPb = new File(ApplicationROBOTIS.DB_DIR + "/Smart_OC.pb");
                    File fText = new File(ApplicationROBOTIS.DB_DIR + "/Smart_OC.txt");
                    if (fPb.exists() && fText.exists())
                        CameraDataView.init(getApplicationContext(), ApplicationROBOTIS.DB_DIR + "/Smart_OC");
                    else
                        CameraDataView.init(getApplicationContext(), null);
                } catch (Exception e) {
                }
            }
        }).start();

        // All three sensors report to onSensorChanged; doDestroy unregisters them.
        mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mSensorMagnetometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mSensorLight, SensorManager.SENSOR_DELAY_GAME);

        mProcessGmailTaskList = new ArrayList<>();

        // The camera is opened 500 ms later on the main thread. A failed open disables the camera
        // and finishes the activity, and the facing of camera 0 decides which id counts as back
        // and which as front. A working camera is added as a 1 by 1 view, so the preview runs
        // unseen until a direction write enlarges it.
        mCameraView = new CameraView(mActivity, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCameraView != null) {
                    synchronized (mCameraView) {
                        try {
                            if (!mCameraView.openCamera(0)) {
                                mCanCamera = false;
                                finish();
                            }

                            if (CameraView.getCameraInfoFacing(0) == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                mCameraFacingBackId = 0;
                                mCameraFacingFrontId = 1;
                            } else {
                                mCameraFacingBackId = 1;
                                mCameraFacingFrontId = 0;
                            }
                        } catch (Exception e) {
                            mCanCamera = false;
                            e.printStackTrace();
                        }

                        if (mCanCamera) {
                            if (mCameraView.hasFlash()) {
                                mCanFlashOn = true;
                            } else {
                                mCanFlashOn = false;
                            }
                            mCameraView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));

                            // Keeps the camera directly above the web view when one is present,
                            // and below the display view in every case.
                            if (mRootLayout.getChildAt(0) instanceof WebView)
                                mRootLayout.addView(mCameraView, 1);
                            else
                                mRootLayout.addView(mCameraView, 0);
                        }
                    }
                }
            }
        }, 500);

        // Blocks this thread for about 2.5 s while the controller is restarted; see restartTask
        // for the timing.
        restartTask(500);
        // Packets are let through only now, after the lists, players and views exist.
        mSmartHandler.allowCommunication();

        // The heartbeat runs only when the saved product name matches an entry in
        // SUPPORT_HEART_BEAT_PRODUCT, ignoring case. With no saved name there is no heartbeat.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String prodName = prefs.getString("pref_product_name", null);
        if (prodName != null) {
            for (int i = 0; i < ApplicationROBOTIS.SUPPORT_HEART_BEAT_PRODUCT.length; i++) {
                if (prodName.equalsIgnoreCase(ApplicationROBOTIS.SUPPORT_HEART_BEAT_PRODUCT[i])) {
                    mHeartBeat.sendEmptyMessageDelayed(0, mHeartBeatDelay);
                    break;
                }
            }
        }

        // Tracks whether the navigation bar is shown, reading the hide-navigation flag from each
        // visibility change.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    Log.i("ROBOTIS", "### SYSTEM_UI_FLAG_HIDE_NAVIGATION VISIBLE");
                    mIsVisibleNavigationBar = true;
                } else {
                    Log.i("ROBOTIS", "### SYSTEM_UI_FLAG_HIDE_NAVIGATION NOT VISIBLE");
                    mIsVisibleNavigationBar = false;
                }
            }
        });

    }

    /**
     * Home leaves at once after a disconnect; otherwise it asks first, using the same dialog as
     * onBackPressed.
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
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts from the current display size. It then takes the stored full-screen size and
     * subtracts the stored title and navigation bar heights, choosing landscape or portrait from
     * the requested orientation or, when none is forced, from the current display shape. Example:
     * stored 1080 by 1920, title 63 and navigation 126 give 1794 by 1017 for orientation 2, and
     * 1080 by 1731 for orientation 1.
     */
    private void setScreenWidthHeight() {

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;

        int titleInt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.PREF_TITLEBAR_HEIGHT, HomeActivity.TITLEBAR_HEIGHT_VALUE);
        int navigationInt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.PREF_NAVIGATIONBAR_HEIGHT, 0);

        int w = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.PREF_SCREEN_WIDTH, 0);
        int h = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.PREF_SCREEN_HEIGHT, 0);

        // A negative stored title height is used as its absolute value.
        if (titleInt < 0)
            titleInt = titleInt * -1;

        // 10010: requested orientation (1 portrait, 2 landscape, otherwise follow the sensor)
        if (mSmartHandler.getData(ControlTable.CT_PHONE_ORIENTATION).currentValue == 1
                || mSmartHandler.getData(ControlTable.CT_PHONE_ORIENTATION).currentValue == 2) {

            if (mSmartHandler.getData(ControlTable.CT_PHONE_ORIENTATION).currentValue == 2) {
                if (w > h) {
                    mScreenWidth = w - navigationInt;
                    mScreenHeight = h - titleInt;
                } else {
                    mScreenWidth = h - navigationInt;
                    mScreenHeight = w - titleInt;
                }
            } else {
                if (w > h) {
                    mScreenHeight = w - titleInt - navigationInt;
                    mScreenWidth = h;
                } else {
                    mScreenHeight = h - titleInt - navigationInt;
                    mScreenWidth = w;
                }
            }
        } else {
            // With no forced orientation, the display size read above decides: wider than tall
            // means landscape.
            if (mScreenWidth > mScreenHeight) {
                if (w > h) {
                    mScreenWidth = w - navigationInt;
                    mScreenHeight = h - titleInt;
                } else {
                    mScreenWidth = h - navigationInt;
                    mScreenHeight = w - titleInt;
                }
            } else {
                if (w > h) {
                    mScreenHeight = w - titleInt - navigationInt;
                    mScreenWidth = h;
                } else {
                    mScreenHeight = h - titleInt - navigationInt;
                    mScreenWidth = w;
                }
            }
        }

        // Published so controller reads of the screen size match what the display view draws with.
        mSmartHandler.setValue(ControlTable.CT_SCREEN_WIDTH, mScreenWidth);
        mSmartHandler.setValue(ControlTable.CT_SCREEN_HEIGHT, mScreenHeight);
    }

    /**
     * Recomputes the size and clears CT_RUN_APP, since coming back means the launched app is no
     * longer in front. It also restarts the microphone and reopens the current camera id when the
     * camera view still holds a camera.
     */
    @Override
    protected void onResume() {
        setScreenWidthHeight();
        mSmartHandler.resetValue(ControlTable.CT_RUN_APP);
        mSoundMeter.start();
        mSoundMeterStopped = false;
        if (mCameraView != null && mCanCamera && mCameraView.mCamera != null) {
            mCameraView.openCamera(mCameraView.mCameraId);
        }
        super.onResume();
    }

    /**
     * Rebuilds everything that depends on size and rotation: screen size, camera data model, root
     * and video sizes, the requested orientation from CT_PHONE_ORIENTATION, the camera with its
     * stored zoom, and the centers of area-based display items.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setScreenWidthHeight();

        File fPb = new File(ApplicationROBOTIS.DB_DIR + "/Smart_OC.pb");
        File fText = new File(ApplicationROBOTIS.DB_DIR + "/Smart_OC.txt");
        if (fPb.exists() && fText.exists())
            CameraDataView.init(getApplicationContext(), ApplicationROBOTIS.DB_DIR + "/Smart_OC");
        else
            CameraDataView.init(getApplicationContext(), null);

        mRootLayout.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight));
        mVideoView.getHolder().setFixedSize(mScreenWidth, mScreenHeight);
        mVideoView.requestLayout();

        switch (mSmartHandler.getData(ControlTable.CT_PHONE_ORIENTATION).currentValue) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                // Below API 8 the rotation cannot be read, so plain landscape is used. Otherwise,
                // rotations 0 and 90 ask for landscape and 180 and 270 ask for reverse landscape.
                if (Build.VERSION.SDK_INT < 8) {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                }
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }


        if (mCanCamera && mCameraView != null) {
            mCameraView.openCamera(mCameraView.mCameraId);
            mCameraView.setZoom(mSmartHandler.getData(ControlTable.CT_CAMERA_ZOOM).currentValue);
        }

        // Area-based items move to the centers of the new grid.
        mDisplayView.rePos();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops the microphone and marks it as stopped on purpose, then releases the camera. The full
     * teardown runs only when the activity is finishing, because onDestroy does nothing beyond the
     * default.
     */
    @Override
    protected void onPause() {
        if (mSoundMeter.isRunning()) {
            soundMeterStopWithCheck(1);
            mSoundMeterStopped = true;
        }
        if (mCameraView != null)
            mCameraView.releaseCamera();
        super.onPause();
        Log.i("robotis", "### onPause : " + isFinishing());
        if (isFinishing()) {
            doDestroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Same exit rule as the home button: leave at once after a disconnect, otherwise confirm
     * first.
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
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * The address is the little-endian word in the first two parameter bytes, and the length is
     * the third byte. Example: bytes 0x10 and 0x27 give 0x2710, which is 10000. An unknown
     * address, or any failure in the lookup, sends no reply.
     */
    private void handleReadInstruction(int[] packet) {
        int address = packet[Dynamixel.PKT.PARAMETER.idx] | packet[Dynamixel.PKT.PARAMETER.idx + 1] << 8;
        int length = packet[Dynamixel.PKT.PARAMETER.idx + 2];
        ControlTable.Data data;
        try {
            data = mSmartHandler.getData(address);
            if (data == null)
                return;
        } catch (Exception e) {
            return;
        }
        // Every read also revives the microphone when the decibel value sits at 0 and nobody
        // stopped it on purpose. The stop waits for the microphone to be free before it is started
        // again.
        if (mSmartHandler.getData(ControlTable.CT_SENSOR_DECIBEL).currentValue == 0 && !mSoundMeterStopped) {
            soundMeterStopWithCheck(1);
            mSoundMeter.start();
        }

        // Camera, volume, timer, screen and clock values are refreshed before the status packet is
        // sent. The long list below replies with whatever is stored, and any other address replies
        // only if it falls in the user data range.
        switch (data.address) {
            case ControlTable.CT_FACE_DETECT_AREA:
            case ControlTable.CT_MOVEMENT_DETECT_AREA:
            case ControlTable.CT_LINE_DETECT_AREA:
                Log.i("ROBOTIS", "### CameraDataView.mDetectedArea : " + CameraDataView.mDetectedArea);
                // One shared detected-area value answers all three detection kinds; it reflects
                // whichever function CameraDataView is running.
                mSmartHandler.setValue(data.address, CameraDataView.mDetectedArea);
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
            case ControlTable.CT_DETECTED_COLOR:
                mSmartHandler.setValue(data.address, CameraDataView.mDetectedColorIndex);
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
            case ControlTable.CT_OBJECT_CLASSIFY_ID:
                Log.i("ROBOTIS", "### CameraDataView.mClassifierId : " + CameraDataView.mClassifierId);
                mSmartHandler.setValue(data.address, CameraDataView.mClassifierId);
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
            case ControlTable.CT_VOLUME:
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mSmartHandler.setValue(data.address, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
            case ControlTable.CT_TIMER:
                // remaining timer seconds
                if (mTimer == null) {
                    mSmartHandler.resetValue(data.address);
                } else if (mTimer.before(Calendar.getInstance())) {
                    mSmartHandler.resetValue(data.address);
                } else {
                    // Whole seconds left, truncated. Example: 59600 ms left gives 59.
                    int i = (int) ((mTimer.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000);
                    mSmartHandler.setValue(ControlTable.CT_TIMER, i);
                }
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
            case ControlTable.CT_FACE_DETECT_DIRECTION:
                mSmartHandler.setValue(data.address, CameraDataView.mFaceDirection);
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
            case ControlTable.CT_FACE_DETECT_LEFT_EYE_OPEN:
                mSmartHandler.setValue(data.address, CameraDataView.mFaceLeftEyeOpen);
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
            case ControlTable.CT_FACE_DETECT_RIGHT_EYE_OPEN:
                mSmartHandler.setValue(data.address, CameraDataView.mFaceRightEyeOpen);
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
            case ControlTable.CT_FACE_DETECT_SMILE:
                mSmartHandler.setValue(data.address, CameraDataView.mFaceSmile);
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
            case ControlTable.CT_FACE_EYES_DISTANCE:
                mSmartHandler.setValue(data.address, (int) CameraDataView.mEyesDistance);
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
            case ControlTable.CT_SCREEN_WIDTH:
            case ControlTable.CT_SCREEN_HEIGHT:
                // Recomputed on every size read, so the reply follows the latest orientation.
                setScreenWidthHeight();
                if (data.address == ControlTable.CT_SCREEN_WIDTH) {
                    Log.i("ROBOTIS", "#### CT_SCREEN_WIDTH : " + mSmartHandler.getData(ControlTable.CT_SCREEN_WIDTH).currentValue);
                } else if (data.address == ControlTable.CT_SCREEN_HEIGHT) {
                    Log.i("ROBOTIS", "#### CT_SCREEN_HEIGHT : " + mSmartHandler.getData(ControlTable.CT_SCREEN_HEIGHT).currentValue);
                }
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
            case ControlTable.CT_CURRENT_TIME:
                // current time in minutes of the day
                Calendar cal = Calendar.getInstance();
                // Example: 14:35 gives 14 × 60 + 35 = 875.
                mSmartHandler.setValue(ControlTable.CT_CURRENT_TIME, (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE));
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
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
            case ControlTable.CT_DISPLAY_POSITION_X:
            case ControlTable.CT_DISPLAY_POSITION_Y:
            case ControlTable.CT_PLAY_AUDIO_1_PITCH:
            case ControlTable.CT_PLAY_AUDIO_1_SPEED:
            case ControlTable.CT_PLAY_AUDIO_2_PITCH:
            case ControlTable.CT_PLAY_AUDIO_2_SPEED:
            case ControlTable.CT_RPI_CAMERA:
                mSmartHandler.sendStatusPacket(address, length, data, false);
                break;
            default:
                // User data answers from CT_USER_DATA up to 20199. Table addresses not listed
                // above get no reply.
                if (data.address >= ControlTable.CT_USER_DATA && data.address < 20200) {
                    mSmartHandler.sendStatusPacket(address, length, data, false);
                }
        }
    }

    /**
     * Fills a MemoryInfo from the ActivityManager; onCreate keeps only its total memory.
     */
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Packet length thresholds. The code reads a second data byte only when the packet is longer
     * than 13, and a third and fourth only when it is longer than 14. Missing bytes fall back to 0
     * or to a table default.
     */
    private static final int WRITE_BYTE_LENGTH = 13;
    private static final int WRITE_WORD_LENGTH = 14;
    /**
     * Total device memory, set in onCreate and passed along when background bitmaps are decoded.
     */
    private long mMemSize = 0;

    /**
     * Decodes the target address as handleReadInstruction does and dispatches on it. Most cases
     * compare the new value with the stored one and return early when nothing changes; otherwise
     * they apply the effect and store the value with setValue. A controller that repeats the same
     * write therefore triggers nothing.
     */
    private void handleWriteInstruction(int[] packet) {
        int address = packet[Dynamixel.PKT.PARAMETER.idx] | packet[Dynamixel.PKT.PARAMETER.idx + 1] << 8;
        ControlTable.Data data;
        try {
            data = mSmartHandler.getData(address);
            if (data == null) {
                Log.i("ROBOTIS", "###### handleWriteInstruction : data null.");
                return;
            }
        } catch (Exception e) {
            return;
        }


        switch (data.address) {
            case ControlTable.CT_DEBUG:
                // debug view bit flags, 4 bytes
                try {
                    // Four bytes, low byte first, with a missing byte counted as 0. They are
                    // stored and turned into mBitSet only when at least one byte differs from what
                    // is stored.
                    int[] value = new int[]{packet[Dynamixel.PKT.PARAMETER.idx + 2], packet.length > WRITE_BYTE_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 3] : 0, packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 4] : 0, packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 5] : 0};
                    if (mSmartHandler.getData(address).currentValue != value[0] ||
                            mSmartHandler.getData(address + 1).currentValue != value[1] ||
                            mSmartHandler.getData(address + 2).currentValue != value[2] ||
                            mSmartHandler.getData(address + 3).currentValue != value[3]) {


                        // Little-endian packing. Example: bytes 3, 1, 0, 0 give 3 + 256 = 259.
                        long pack = 0;
                        pack += value[0];
                        pack += value[1] * 256L;
                        pack += value[2] * 65536L;
                        pack += value[3] * 16777216L;
                        mBitSet = Utils.convert(pack);

                        mSmartHandler.setValue(ControlTable.CT_DEBUG, value[0]);
                        mSmartHandler.setValue(ControlTable.CT_DEBUG_EXP_1, value[1]);
                        mSmartHandler.setValue(ControlTable.CT_DEBUG_EXP_2, value[2]);
                        mSmartHandler.setValue(ControlTable.CT_DEBUG_EXP_3, value[3]);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_PHONE_ORIENTATION:
                // ignored while recording
                if (mSmartHandler.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 1) {
                    return;
                }
                try {
                    // 1 asks for portrait and 2 for landscape on the side the display is currently
                    // turned to. Any other value releases the orientation and stores 0.
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmartHandler.getData(address).currentValue == i) {
                        return;
                    } else {
                        if (i == 1) {
                            mSmartHandler.setValue(ControlTable.CT_PHONE_ORIENTATION, 1);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else if (i == 2) {
                            mSmartHandler.setValue(ControlTable.CT_PHONE_ORIENTATION, 2);
                            if (Build.VERSION.SDK_INT < 8) {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

                                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                } else {
                                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                }
                            }
                        } else {
                            mSmartHandler.setValue(ControlTable.CT_PHONE_ORIENTATION, 0);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_CAMERA_ZOOM:
                if (mCanCamera) {
                    try {
                        if (mCameraView != null) {
                            // The zoom level goes straight to the camera view and is then stored.
                            int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                            if (mSmartHandler.getData(address).currentValue == i) {
                                return;
                            } else {
                                mSmartHandler.setValue(ControlTable.CT_CAMERA_ZOOM, i);
                                mCameraView.setZoom(i);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ControlTable.CT_CAMERA_DIRECTION:
                // camera mode: 1 back, 2 front, otherwise off
                if (mCanCamera) {
                    if (mSmartHandler.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 1) {
                        return;
                    }
                    try {
                        // Any change of direction resets the zoom. 1 opens the back camera and 2
                        // the front one, reopening only when a different id is open, and enlarges
                        // the view to fill the screen. Other values shrink the view back to 1 by
                        // 1, so the preview keeps running hidden.
                        int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                        if (mSmartHandler.getData(address).currentValue == i) {
                            return;
                        } else {
                            mSmartHandler.resetValue(ControlTable.CT_CAMERA_ZOOM);

                            if (i == 1 || i == 2) {
                                if (i == 1) {
                                    if (mCameraView.mCameraId != mCameraFacingBackId)
                                        mCameraView.openCamera(mCameraFacingBackId);
                                } else {
                                    if (mCameraView.mCameraId != mCameraFacingFrontId)
                                        mCameraView.openCamera(mCameraFacingFrontId);
                                }

                                if (mCameraView.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT &&
                                        mCameraView.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT) {
                                    // Layout changes go through mMainHandler so they run on the
                                    // main looper.
                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCameraView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                        }
                                    });
                                }
                            } else {
                                if (mCameraView.getLayoutParams().height != 1 && mCameraView.getLayoutParams().width != 1) {
                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCameraView.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
                                        }
                                    });
                                }
                            }
                            mSmartHandler.setValue(ControlTable.CT_CAMERA_DIRECTION, i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ControlTable.CT_CAMERA_FUNCTION:
                if (mCanCamera) {
                    try {
                        // Each detection function sets the color mode it needs: none for
                        // FUNCTION_NULL, RGB for face, movement, color and object detection, and
                        // the color chosen with CT_SET_DETECT_COLOR for line detection. An unknown
                        // value is stored but leaves the camera as it was.
                        int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                        if (mSmartHandler.getData(address).currentValue == i) {
                            return;
                        } else {
                            if (i == CameraDataView.FUNCTION_NULL) {
                                mCameraView.setColorIndex(ControlTable.COLORS.UNKNOWN.index);
                                CameraDataView.setFunction(CameraDataView.FUNCTION_NULL);
                            } else if (i == CameraDataView.FUNCTION_FACE_DETECT) {
                                mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
                                CameraDataView.setFunction(CameraDataView.FUNCTION_FACE_DETECT);
                            } else if (i == CameraDataView.FUNCTION_MOVEMENT_DETECT) {
                                mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
                                CameraDataView.setFunction(CameraDataView.FUNCTION_MOVEMENT_DETECT);
                            } else if (i == CameraDataView.FUNCTION_COLOR_DETECT) {
                                mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
                                CameraDataView.setFunction(CameraDataView.FUNCTION_COLOR_DETECT);
                            } else if (i == CameraDataView.FUNCTION_LINE_DETECT) {
                                mCameraView.setColorIndex(mCameraColorIndex);
                                CameraDataView.setFunction(CameraDataView.FUNCTION_LINE_DETECT);
                            } else if (i == CameraDataView.FUNCTION_OBJECT_CLASSIFIER) {
                                mCameraView.setColorIndex(ControlTable.COLORS.RGB.index);
                                CameraDataView.setFunction(CameraDataView.FUNCTION_OBJECT_CLASSIFIER);
                            }
                            mSmartHandler.setValue(ControlTable.CT_CAMERA_FUNCTION, i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ControlTable.CT_SET_DETECT_COLOR:
                if (mCanCamera) {
                    try {
                        if (mCameraView != null) {
                            int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                            if (mSmartHandler.getData(address).currentValue == i) {
                                return;
                            } else {
                                // Only color indexes 2 to 5 are passed on; anything else selects
                                // UNKNOWN. The raw value is stored either way.
                                if (i == 2 || i == 3 || i == 4 || i == 5) {
                                    mCameraColorIndex = i;
                                } else {
                                    mCameraColorIndex = ControlTable.COLORS.UNKNOWN.index;
                                }
                                mCameraView.setColorIndex(mCameraColorIndex);
                                mSmartHandler.setValue(ControlTable.CT_SET_DETECT_COLOR, i);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ControlTable.CT_CAMERA_RECORD:
                // camera recording
                if (mCanCamera) {
                    try {
                        if (mCameraView != null) {
                            int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                            if (mSmartHandler.getData(address).currentValue == i) {
                                return;
                            } else {
                                // Recording starts only from the stopped state: the microphone is
                                // freed first, then recording starts and 1 is stored. Any other
                                // value stops a running recording, stores 0, and restarts the
                                // microphone only if record(false) reports success.
                                if (i == 0x01) {
                                    if (mSmartHandler.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 0) {
                                        soundMeterStopWithCheck(1);
                                        mCameraView.record(true);
                                        mSmartHandler.setValue(ControlTable.CT_CAMERA_RECORD, i);
                                    }
                                    return;
                                } else {
                                    if (mSmartHandler.getData(ControlTable.CT_CAMERA_RECORD).currentValue == 0x01) {
                                        if (mCameraView.record(false)) {
                                            mSoundMeter.start();
                                            mSoundMeterStopped = false;
                                        }
                                        mSmartHandler.setValue(ControlTable.CT_CAMERA_RECORD, 0);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ControlTable.CT_CAMERA_CAPTURE:
                // camera capture
                if (mCanCamera) {
                    try {
                        if (mCameraView != null) {
                            int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                            if (mSmartHandler.getData(address).currentValue == i) {
                                return;
                            } else {
                                // 1 is stored only when the capture succeeds, so a failed capture
                                // can be retried by writing 1 again. Any other value stores 0.
                                if (i == 0x01) {
                                    boolean result = mCameraView.capture(isShowDebugView(), mSmartHandler);
                                    if (result)
                                        mSmartHandler.setValue(ControlTable.CT_CAMERA_CAPTURE, i);
                                } else {
                                    mSmartHandler.setValue(ControlTable.CT_CAMERA_CAPTURE, 0);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ControlTable.CT_DISPLAY_BG:
                // background image
                try {
                    int index = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmartHandler.getData(address).currentValue == index) {
                        return;
                    } else {
                        // The custom overlay image is decoded once, on the first background write,
                        // from .custom.png in the background folder.
                        if (mCustomBitmap == null) {
                            MediaRowModel m = new MediaRowModel(0, 0, ((ApplicationROBOTIS) getApplicationContext()).IMAGE_BG_DIR + File.separator + ".custom.png", null, MediaListActivity.MEDIA_TYPE_BG_IMAGE, 0, null, null);
                            m.setBitmap(mScreenWidth, mScreenHeight, mMemSize);
                            mCustomBitmap = m.bitmap;
                        }

                        // A known item decodes its bitmap once and becomes the background. An
                        // unknown number, including 0, clears the background and resets the value.
                        // The root is redrawn in both cases.
                        MediaRowModel model = getMediaModel(index, mBgList);
                        if (model != null) {
                            if (index != mSmartHandler.getData(ControlTable.CT_DISPLAY_BG).currentValue) {
                                if (model.bitmap == null)
                                    model.setBitmap(mScreenWidth, mScreenHeight, mMemSize);

                                mBackgroundBitmap = model.bitmap;
                                mBackgroundItemNo = index;
                                mSmartHandler.setValue(ControlTable.CT_DISPLAY_BG, index);
                            }
                        } else {
                            mBackgroundBitmap = null;
                            mBackgroundItemNo = 0;
                            mSmartHandler.resetValue(ControlTable.CT_DISPLAY_BG);
                        }

                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRootLayout.invalidate();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_DISPLAY_FG_ITEM:
                // foreground image item: position, item, size
                try {
                    // The bytes are area, image item and size. Area 0 places the image at the free
                    // position held in CT_DISPLAY_POSITION_X and Y. A free-position write is never
                    // skipped as unchanged; only an area write whose three bytes all match is
                    // skipped.
                    int index = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    final int which = packet.length > WRITE_BYTE_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 3] : 0;
                    final int x = packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 4] : mSmartHandler.getData(address + 2).defaultValue;

                    Position position = new Position();
                    position.pos = index;
                    if (position.pos == 0) {
                        position.point.x = mSmartHandler.getData(ControlTable.CT_DISPLAY_POSITION_X).currentValue;
                        position.point.y = mSmartHandler.getData(ControlTable.CT_DISPLAY_POSITION_Y).currentValue;
                    }

                    if (position.pos > 0 && mSmartHandler.getData(address).currentValue == index
                            && mSmartHandler.getData(address + 1).currentValue == which
                            && mSmartHandler.getData(address + 2).currentValue == x) {
                        return;
                    } else {
                        MediaRowModel model = getMediaModel(which, mFgList);
                        // Decodes the image at display size the first time it is used.
                        if (model != null) {
                            if (model.bitmap == null)
                                model.setBitmap(getWindowManager().getDefaultDisplay());
                        }
                        mDisplayView.addMediaItem(MediaListActivity.MEDIA_TYPE_FG_IMAGE, which, position, x);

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
            case ControlTable.CT_DISPLAY_FG_AUTO:
                // foreground image following the detected face
                try {
                    // The item's bitmap follows detected faces in onDraw. An unknown number,
                    // including 0, stops that overlay.
                    int index = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmartHandler.getData(address).currentValue == index) {
                        return;
                    } else {
                        MediaRowModel model = getMediaModel(index, mFgList);
                        if (model != null) {
                            model.setBitmap();
                            mFgAuto = model.bitmap;
                        } else {
                            mFgAuto = null;
                        }
                        mSmartHandler.setValue(address, index);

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
            case ControlTable.CT_DISPLAY_SHAPE_ITEM: {
                // shape item: position, shape, size, color
                try {
                    // The bytes are area, shape item, size and color index. The shape name comes
                    // from SHAPE_TYPE_ARRAY by item number, so a number outside the array throws
                    // and the write is dropped by the catch.
                    int index = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    final int which = packet.length > WRITE_BYTE_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 3] : 0;
                    final int x = packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 4] : mSmartHandler.getData(address + 2).defaultValue;
                    final int y = packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 5] : mSmartHandler.getData(address + 3).defaultValue;

                    Position position = new Position();
                    position.pos = index;
                    if (position.pos == 0) {
                        position.point.x = mSmartHandler.getData(ControlTable.CT_DISPLAY_POSITION_X).currentValue;
                        position.point.y = mSmartHandler.getData(ControlTable.CT_DISPLAY_POSITION_Y).currentValue;
                    }

                    if (position.pos > 0 && mSmartHandler.getData(address).currentValue == index
                            && mSmartHandler.getData(address + 1).currentValue == which
                            && mSmartHandler.getData(address + 2).currentValue == x
                            && mSmartHandler.getData(address + 3).currentValue == y) {
                        return;
                    } else {
                        Paint p = new Paint();

                        mDisplayView.addShapeItem(ShapeListActivity.SHAPE_TYPE, which, position, p, x, y, ShapeListActivity.SHAPE_TYPE_ARRAY[which]);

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
            }
            break;
            case ControlTable.CT_DISPLAY_TEXT_ITEM: {
                // text item: position, text, size, color
                try {
                    int index = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    final int which = packet.length > WRITE_BYTE_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 3] : 0;
                    final int x = packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 4] : mSmartHandler.getData(address + 2).defaultValue;
                    final int y = packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 5] : mSmartHandler.getData(address + 3).defaultValue;

                    Position position = new Position();
                    position.pos = index;
                    if (position.pos == 0) {
                        position.point.x = mSmartHandler.getData(ControlTable.CT_DISPLAY_POSITION_X).currentValue;
                        position.point.y = mSmartHandler.getData(ControlTable.CT_DISPLAY_POSITION_Y).currentValue;
                    }

                    // item 200 is always redrawn
                    if (which != 200 && position.pos > 0 && mSmartHandler.getData(address).currentValue == index
                            && mSmartHandler.getData(address + 1).currentValue == which
                            && mSmartHandler.getData(address + 2).currentValue == x
                            && mSmartHandler.getData(address + 3).currentValue == y) {
                        return;
                    } else {
                        Paint p = new Paint();

                        // A text item with no matching row is still placed, but onDraw skips it
                        // because its text is null.
                        TextRowModel model = getTextModel(which, mTextList);
                        if (model != null) {
                            mDisplayView.addTextItem(TextListActivity.TEXT_TYPE, which, position, p, x, y, model.text);
                        } else {
                            mDisplayView.addTextItem(TextListActivity.TEXT_TYPE, which, position, p, x, y, null);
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
            }
            break;
            case ControlTable.CT_DISPLAY_NUMBER_ITEM: {
                // number item: position, number, size, color
                try {
                    int index = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    final int which = packet.length > WRITE_BYTE_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 3] : 0;
                    final int x = packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 4] : mSmartHandler.getData(address + 2).defaultValue;
                    final int y = packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 5] : mSmartHandler.getData(address + 3).defaultValue;

                    Position position = new Position();
                    position.pos = index;
                    if (position.pos == 0) {
                        position.point.x = mSmartHandler.getData(ControlTable.CT_DISPLAY_POSITION_X).currentValue;
                        position.point.y = mSmartHandler.getData(ControlTable.CT_DISPLAY_POSITION_Y).currentValue;
                    }

                    if (position.pos > 0 && mSmartHandler.getData(address).currentValue == index
                            && mSmartHandler.getData(address + 1).currentValue == which
                            && mSmartHandler.getData(address + 2).currentValue == x
                            && mSmartHandler.getData(address + 3).currentValue == y) {
                        return;
                    } else {
                        Paint p = new Paint();

                        // The displayed string is the item number itself, so writing item 42 draws
                        // "42".
                        mDisplayView.addTextItem(TextListActivity.NUMBER_TYPE, which, position, p, x, y, Integer.toString(which));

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
            }
            break;
            case ControlTable.CT_DISPLAY_POSITION_X: {
                // free position x (and y when a word pair is sent)
                try {
                    // x comes from the first two bytes and y from the next two, each low byte
                    // first. y is stored only when the packet carries four bytes. Example: bytes
                    // 44 and 1 give x = 44 + 256 = 300.
                    int[] value = new int[]{packet[Dynamixel.PKT.PARAMETER.idx + 2], packet.length > WRITE_BYTE_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 3] : 0, packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 4] : 0, packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 5] : 0};

                    final long newX = value[0] + value[1] * 256L;
                    final long newY = value[2] + value[3] * 256L;
                    if (packet.length <= WRITE_WORD_LENGTH) {
                        mSmartHandler.setValue(ControlTable.CT_DISPLAY_POSITION_X, (int) newX);
                    } else {
                        mSmartHandler.setValue(ControlTable.CT_DISPLAY_POSITION_X, (int) newX);
                        mSmartHandler.setValue(ControlTable.CT_DISPLAY_POSITION_Y, (int) newY);
                    }
                    Log.i("ROBOTIS", "### CT_DISPLAY_FG_ITEM xy : " + newX + " / " + newY + " (" + value[0] + ", " + value[1] + ", " + value[2] + ", " + value[3] + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case ControlTable.CT_DISPLAY_POSITION_Y: {
                try {
                    // A one-byte write gives a high byte of 0, so only 0 to 255 can be set that
                    // way.
                    int[] value = new int[]{packet[Dynamixel.PKT.PARAMETER.idx + 2], packet.length > WRITE_BYTE_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 3] : 0};

                    final long newY = value[0] + value[1] * 256L;
                    mSmartHandler.setValue(ControlTable.CT_DISPLAY_POSITION_Y, (int) newY);
                    Log.i("ROBOTIS", "### CT_DISPLAY_FG_ITEM y : " + newY + " (" + value[0] + ", " + value[1] + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case ControlTable.CT_TTS:
                // text to speech, or the custom voice file with random pitch and speed
                try {
                    int index = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    // Current speech is stopped before anything else, so every write interrupts
                    // what is being said.
                    mTts.stop();
                    // Items 110 to 142 play the custom voice file instead of speech whenever that
                    // file exists.
                    if (new File(((ApplicationROBOTIS) getApplicationContext()).AUDIO_DIR + File.separator + ".custom.wav").exists() && index >= 110 && index <= 142) {
                        Log.i("ROBOTIS", "### tts voice file exist.");
                        if (mPlayerCustomVoice == null) {
                            mPlayerCustomVoice = new MediaPlayer();
                        }
                        mPlayerCustomVoice.reset();
                        mPlayerCustomVoice.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayerCustomVoice.setDataSource(((ApplicationROBOTIS) getApplicationContext()).AUDIO_DIR + File.separator + ".custom.wav");
                        mPlayerCustomVoice.prepare();
                        if (Build.VERSION.SDK_INT >= 23) {
                            Random r = new Random();
                            PlaybackParams params = new PlaybackParams();
                            // Pitch and speed are drawn uniformly from 0.2 up to 1.8. Example:
                            // nextFloat 0.5 gives 0.5 × 1.6 + 0.2 = 1.0.
                            float pitchRange = 1.8f - 0.2f;
                            float speedRange = 1.8f - 0.2f;
                            float pitch = r.nextFloat() * pitchRange + 0.2f;
                            float speed = r.nextFloat() * speedRange + 0.2f;
                            Log.i("ROBOTIS", "### pitch : speed = " + pitch + " : " + speed);
                            params.setPitch(pitch);
                            params.setSpeed(speed);
                            mPlayerCustomVoice.setPlaybackParams(params);
                        }
                        mPlayerCustomVoice.start();
                    } else {
                        Log.i("ROBOTIS", "### tts item : " + index);
                        // 0 only clears the value. A positive item is spoken with QUEUE_FLUSH, and
                        // the item number is stored until the completion listener resets it.
                        // Negative values do nothing.
                        if (index == 0) {
                            mSmartHandler.resetValue(ControlTable.CT_TTS);
                        } else if (index > 0) {
                            mTts.speak(getTextModel(index, mTextList).text, TextToSpeech.QUEUE_FLUSH, mTtsParams);
                            mSmartHandler.setValue(ControlTable.CT_TTS, index);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_MUSICAL_INSTRUMENT_SCALE:
                // musical instrument: note, instrument, bpm
                try {
                    // The bytes are note, instrument and tempo. Missing bytes take the defaults of
                    // the next two table entries.
                    int note = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    int instrument = packet.length > WRITE_BYTE_LENGTH ?
                            packet[Dynamixel.PKT.PARAMETER.idx + 3] :
                            mSmartHandler.getData(address + 1).defaultValue;
                    int bpm = packet.length > WRITE_WORD_LENGTH ?
                            packet[Dynamixel.PKT.PARAMETER.idx + 4] :
                            mSmartHandler.getData(address + 2).defaultValue;

                    mPlayerMusicalInstrument.reset();

                    // Tempo 0 stops the instrument. The player was already reset above, so only
                    // the three values need clearing.
                    if (bpm == 0) {
                        mSmartHandler.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE);
                        mSmartHandler.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE);
                        mSmartHandler.resetValue(ControlTable.CT_MUSICAL_INSTRUMENT_ITEM);
                    } else if (bpm > 0) {
                        // The generated MIDI bytes go to a temporary cache file, which is played
                        // through its file descriptor. The stream may be closed as soon as
                        // setDataSource returns.
                        File file = File.createTempFile("tmp", "mid", getCacheDir());
                        file.deleteOnExit();
                        FileOutputStream outputStream = new FileOutputStream(file);
                        outputStream.write(MidiMaker.createMidiByte(bpm, instrument, note));
                        outputStream.close();
                        FileInputStream fileInputStream = new FileInputStream(file);
                        mPlayerMusicalInstrument.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayerMusicalInstrument.setDataSource(fileInputStream.getFD());
                        fileInputStream.close();
                        mPlayerMusicalInstrument.prepare();
                        mPlayerMusicalInstrument.start();
                        // Stored as note, instrument and tempo in the SCALE, OCTAVE and ITEM
                        // entries respectively; the completion listener clears all three.
                        mSmartHandler.setValue(ControlTable.CT_MUSICAL_INSTRUMENT_SCALE, note);
                        mSmartHandler.setValue(ControlTable.CT_MUSICAL_INSTRUMENT_OCTAVE, instrument);
                        mSmartHandler.setValue(ControlTable.CT_MUSICAL_INSTRUMENT_ITEM, bpm);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case ControlTable.CT_PLAY_AUDIO_1:
                try {
                    // The player is reset on every write, with no unchanged check, so writing the
                    // same item again restarts it from the beginning. 0 stops it.
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    mPlayerAudio1.reset();
                    if (i == 0) {
                        mSmartHandler.resetValue(ControlTable.CT_PLAY_AUDIO_1);
                    } else if (i > 0) {
                        mPlayerAudio1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // The pitch and speed from the last pitch and speed writes are applied
                        // before start.
                        mPlayerAudio1.setDataSource(getMediaModel(i, mAudioList).path);
                        mPlayerAudio1.prepare();
                        if (Build.VERSION.SDK_INT >= 23) {
                            PlaybackParams params = new PlaybackParams();
                            params.setPitch(mPlayerAudio1Pitch);
                            params.setSpeed(mPlayerAudio1Speed);
                            mPlayerAudio1.setPlaybackParams(params);
                        }
                        mPlayerAudio1.start();
                        mSmartHandler.setValue(ControlTable.CT_PLAY_AUDIO_1, i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_PLAY_AUDIO_2:
                try {
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    mPlayerAudio2.reset();
                    if (i == 0) {
                        mSmartHandler.resetValue(ControlTable.CT_PLAY_AUDIO_2);
                    } else if (i > 0) {
                        mPlayerAudio2.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayerAudio2.setDataSource(getMediaModel(i, mAudioList).path);
                        mPlayerAudio2.prepare();
                        if (Build.VERSION.SDK_INT >= 23) {
                            PlaybackParams params = new PlaybackParams();
                            params.setPitch(mPlayerAudio2Pitch);
                            params.setSpeed(mPlayerAudio2Speed);
                            mPlayerAudio2.setPlaybackParams(params);
                        }
                        mPlayerAudio2.start();
                        mSmartHandler.setValue(ControlTable.CT_PLAY_AUDIO_2, i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_PLAY_VIDEO:
                // play video
                try {
                    // Any change first stops and hides the current video. 0 shows the camera
                    // again. A positive item hides the camera, shows and starts the video, and
                    // stores the item. View visibility changes run on the UI thread.
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmartHandler.getData(address).currentValue == i) {
                        return;
                    } else {
                        mVideoView.stopPlayback();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mVideoView.setVisibility(View.GONE);
                            }
                        });
                        if (i == 0) {
                            if (mCanCamera) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCameraView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            mSmartHandler.resetValue(ControlTable.CT_PLAY_VIDEO);
                        } else if (i > 0) {
                            if (mCanCamera) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCameraView.setVisibility(View.GONE);
                                    }
                                });
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mVideoView.setVisibility(View.VISIBLE);
                                }
                            });
                            mVideoView.setVideoPath(getMediaModel(i, mVideoList).path);
                            mVideoView.start();
                            mSmartHandler.setValue(ControlTable.CT_PLAY_VIDEO, i);
                        }
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mVideoView.invalidate();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_PLAY_VIDEO_PAUSE:
                // pause / resume video
                try {
                    // 0 resumes the video and a positive value pauses it; each change is stored
                    // and the view redrawn.
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmartHandler.getData(address).currentValue == i) {
                        return;
                    } else {
                        if (i == 0) {
                            mVideoView.start();
                            mSmartHandler.resetValue(ControlTable.CT_PLAY_VIDEO_PAUSE);
                        } else if (i > 0) {
                            mVideoView.pause();
                            mSmartHandler.setValue(ControlTable.CT_PLAY_VIDEO_PAUSE, i);
                        }
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mVideoView.invalidate();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_VOICE_INPUT:
                // voice input dialog
                try {
                    // Both branches run on the main looper. 0 closes the dialog if it is open and
                    // restarts the microphone. Any other value frees the microphone, opens the
                    // dialog and stores 1. The result is filled in by the dismiss listener set in
                    // onCreate.
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmartHandler.getData(address).currentValue == i) {
                        return;
                    } else {
                        if (i == 0) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mRecognizerDialog.isShowing()) {
                                        mRecognizerDialog.dismiss();
                                        mSoundMeter.start();
                                        mSoundMeterStopped = false;
                                    }
                                    mSmartHandler.resetValue(ControlTable.CT_VOICE_INPUT);
                                }
                            });
                        } else {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mRecognizerDialog.isShowing()) {
                                        soundMeterStopWithCheck(1);
                                        mRecognizerDialog.show();
                                    }
                                    mSmartHandler.setValue(ControlTable.CT_VOICE_INPUT, 1);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_VOICE_INPUT_RESULT:
                try {
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    // Negative values are ignored; otherwise the controller can set the result
                    // directly.
                    if (mSmartHandler.getData(address).currentValue == i || i < 0) {
                        return;
                    } else {
                        mSmartHandler.setValue(ControlTable.CT_VOICE_INPUT_RESULT, i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_VOLUME:
                // speaker volume
                try {
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // The system volume slider is shown only while the debug view is on.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, isShowDebugView() ? AudioManager.FLAG_SHOW_UI : 0);
                    mSmartHandler.setValue(ControlTable.CT_VOLUME, i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_SMS_NUMBER:
                try {
                    // The bytes are a phone number item and a message item. Each is stored only if
                    // it is not negative, and a missing second byte takes the table default.
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    int i2 = packet.length > WRITE_BYTE_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 3] : mSmartHandler.getData(address + 1).defaultValue;
                    if (mSmartHandler.getData(address).currentValue == i && mSmartHandler.getData(address + 1).currentValue == i2) {
                        return;
                    } else {
                        if (i >= 0) {
                            mSmartHandler.setValue(ControlTable.CT_SMS_NUMBER, i);
                        }
                        if (i2 >= 0) {
                            mSmartHandler.setValue(ControlTable.CT_SMS_CONTEXT, i2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_SMS_CONTEXT:
                try {
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmartHandler.getData(address).currentValue == i || i < 0) {
                        return;
                    } else {
                        mSmartHandler.setValue(ControlTable.CT_SMS_CONTEXT, i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_STATUSBAR_CONTEXT:
                try {
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmartHandler.getData(address).currentValue == i || i < 0) {
                        return;
                    } else {
                        mSmartHandler.setValue(ControlTable.CT_STATUSBAR_CONTEXT, i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_GESTURE:
                try {
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmartHandler.getData(address).currentValue == i || i < 0) {
                        return;
                    } else {
                        mSmartHandler.setValue(ControlTable.CT_GESTURE, i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_TIMER: {
                // timer in seconds, low byte first
                try {
                    // Seconds are high byte << 8 | low byte. Example: 0x2C and 0x01 give 300, so
                    // the deadline is set to now plus 300 s. The stored value is not set here;
                    // reads compute it from the deadline.
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    int i2 = packet.length > WRITE_BYTE_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 3] : 0;
                    int second = i2 << 8 | i;
                    if (mSmartHandler.getData(address).currentValue == second) {
                        return;
                    } else {
                        if (second == 0) {
                            // 0 stops the timer as well, so later reads report the reset value.
                            mSmartHandler.resetValue(ControlTable.CT_TIMER);
                            mTimer = null;
                        } else {
                            mTimer = Calendar.getInstance();
                            mTimer.add(Calendar.SECOND, second);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case ControlTable.CT_VIBRATION: {
                // vibration in units of 10 ms
                try {
                    // 0 cancels. Otherwise the phone vibrates for the value × 10 ms, so 50 gives
                    // 500 ms, and a countdown of the same length resets the value when it ends.
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (i == 0) {
                        mVibrator.cancel();
                        mSmartHandler.resetValue(ControlTable.CT_VIBRATION);
                    } else {
                        long time = i * 10;
                        mVibrator.vibrate(time);
                        mSmartHandler.setValue(ControlTable.CT_VIBRATION, i);

                        // The tick interval equals the total length, so onFinish is the only
                        // callback that does work.
                        new CountDownTimer(time, time) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                mSmartHandler.resetValue(ControlTable.CT_VIBRATION);
                            }
                        }.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case ControlTable.CT_FLASH: {
                // flash
                if (!mCanFlashOn) {
                    return;
                }
                try {
                    // 1 turns the flash on; any other value turns it off and resets the value. The
                    // stored value changes even when the camera is unavailable.
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmartHandler.getData(address).currentValue == i) {
                        return;
                    } else {
                        if (i == 1) {
                            if (mCanCamera) {
                                mCameraView.setFlash(true);
                            }
                            mSmartHandler.setValue(ControlTable.CT_FLASH, 1);
                        } else {
                            if (mCanCamera) {
                                mCameraView.setFlash(false);
                            }
                            mSmartHandler.resetValue(ControlTable.CT_FLASH);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case ControlTable.CT_RUN_APP:
                // start an external app, 0 returns to this activity
                try {
                    // 0 broadcasts the action that brings this screen back and resets the value.
                    // Any other number looks up the app item, starts its launch intent in a new
                    // task, and stores the number only if the launch succeeds. An unknown item or
                    // package shows a toast instead.
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    if (mSmartHandler.getData(address).currentValue == i) {
                        return;
                    } else {
                        if (i == 0) {
                            sendBroadcast(new Intent("com.prinotra.smart.SmartActivity"));
                            mSmartHandler.resetValue(ControlTable.CT_RUN_APP);
                        } else {
                            try {
                                String packageName = getAppModel(i, mAppList).packageName;
                                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                mSmartHandler.setValue(ControlTable.CT_RUN_APP, i);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), getString(R.string.activity_can_not_be_run), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_RPI_CAMERA:
                // RPi camera web view
                try {
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    // 0 hides the stream and stores 0. A positive value starts a load only when
                    // none is in progress. 1 is stored later by onPageFinished on success, not
                    // here.
                    if (i >= 0) {
                        if (i == 0) {
                            mWebViewUse = false;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.setVisibility(View.INVISIBLE);
                                }
                            });
                            mSmartHandler.setValue(ControlTable.CT_RPI_CAMERA, i);
                        } else {
                            if (!mWebViewLoading) {
                                mWebViewLoading = true;
                                mWebViewUse = true;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.setVisibility(View.VISIBLE);
                                    }
                                });
                                loadRpiCameraView();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_SEND_GMAIL:
                // send the latest captured (1) or recorded (2) file by mail
                try {
                    int i = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                    // 1 picks the capture folder and 2 the recording folder; the file sent is the
                    // last name in sorted order. A new path starts a mail task on the thread pool
                    // and stores 1, while the same path as last time is ignored.
                    if (i == 1 || i == 2) {
                        File gmailAttachment = null;
                        if (i == 1) {
                            gmailAttachment = new File(((ApplicationROBOTIS) getApplicationContext()).CAPTURED_DIR);
                        } else if (i == 2) {
                            gmailAttachment = new File(((ApplicationROBOTIS) getApplicationContext()).RECORDED_DIR);
                        }
                        if (gmailAttachment == null) {
                            return;
                        }

                        String[] fileList = gmailAttachment.list();
                        Arrays.sort(fileList);
                        if (fileList != null && fileList.length > 0) {
                            String fileName = fileList[fileList.length - 1];
                            String attachedFilePath = gmailAttachment.getAbsolutePath() + "/" + fileName;
                            if (!attachedFilePath.equals(mGmailAttachedFilePath)) {
                                mGmailAttachedFilePath = attachedFilePath;
                                mSmartHandler.setValue(ControlTable.CT_SEND_GMAIL, 1);
                                mProcessGmailTask = new ProcessGmailTask();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    mProcessGmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{attachedFilePath, fileName, null});
                                } else {
                                    mProcessGmailTask.execute(new String[]{attachedFilePath, fileName, null});
                                }
                                mProcessGmailTaskList.add(mProcessGmailTask);
                            }
                        }
                    } else {
                        // Any other value stores 0 and cancels the current task. The remembered
                        // path is cleared only if the cancel succeeds, which then allows the same
                        // file to be sent again.
                        mSmartHandler.setValue(ControlTable.CT_SEND_GMAIL, 0);
                        if (mProcessGmailTask != null) {
                            boolean result = mProcessGmailTask.cancel(true);
                            if (result) {
                                try {
                                    mProcessGmailTaskList.remove(mProcessGmailTaskList.indexOf(mProcessGmailTask));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mGmailAttachedFilePath = "";
                            }
                        }
                    }
                } catch (Exception e) {
                    // On any failure 0 is stored, so the controller does not see a send in
                    // progress.
                    mSmartHandler.setValue(ControlTable.CT_SEND_GMAIL, 0);
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_PRINT:
            case ControlTable.CT_PRINTLN:
                // debug print, 10430 keeps the line, 10440 ends it
                try {
                    // Four bytes packed low byte first. Example: 232, 3, 0, 0 give 232 + 768 =
                    // 1000, which is appended with four spaces for CT_PRINT or with a newline for
                    // CT_PRINTLN.
                    int[] value = new int[]{packet[Dynamixel.PKT.PARAMETER.idx + 2], packet.length > WRITE_BYTE_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 3] : 0, packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 4] : 0, packet.length > WRITE_WORD_LENGTH ? packet[Dynamixel.PKT.PARAMETER.idx + 5] : 0};
                    long pack = 0;
                    pack += value[0];
                    pack += value[1] * 256L;
                    pack += value[2] * 65536L;
                    pack += value[3] * 16777216L;
                    // The buffer is emptied once it passes 300 lines or 5000 characters, which
                    // keeps the panel short.
                    if (mPrintValue.split("\n").length > 300 || mPrintValue.length() > 5000)
                        mPrintValue = "";
                    mPrintValue += ("" + pack + (address == ControlTable.CT_PRINT ? "    " : "\n"));

                    // Both print addresses mirror their bytes into the four CT_PRINTLN entries.
                    mSmartHandler.setValue(ControlTable.CT_PRINTLN, value[0]);
                    mSmartHandler.setValue(ControlTable.CT_PRINTLN + 1, value[1]);
                    mSmartHandler.setValue(ControlTable.CT_PRINTLN + 2, value[2]);
                    mSmartHandler.setValue(ControlTable.CT_PRINTLN + 3, value[3]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ControlTable.CT_PLAY_AUDIO_1_PITCH: {
                int value = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                // The raw byte is stored, and the converted factor is used when the next sound
                // starts on player 1.
                mPlayerAudio1Pitch = AudioRecorderActivity.getValueForMediaplayer(value);
                mSmartHandler.setValue(ControlTable.CT_PLAY_AUDIO_1_PITCH, value);
            }
            break;
            case ControlTable.CT_PLAY_AUDIO_1_SPEED: {
                int value = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                mPlayerAudio1Speed = AudioRecorderActivity.getValueForMediaplayer(value);
                mSmartHandler.setValue(ControlTable.CT_PLAY_AUDIO_1_SPEED, value);
            }
            break;
            case ControlTable.CT_PLAY_AUDIO_2_PITCH: {
                int value = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                // Same as player 1: the converted factor takes effect on the next sound of player
                // 2.
                mPlayerAudio2Pitch = AudioRecorderActivity.getValueForMediaplayer(value);
                mSmartHandler.setValue(ControlTable.CT_PLAY_AUDIO_2_PITCH, value);
            }
            break;
            case ControlTable.CT_PLAY_AUDIO_2_SPEED: {
                int value = packet[Dynamixel.PKT.PARAMETER.idx + 2];
                mPlayerAudio2Speed = AudioRecorderActivity.getValueForMediaplayer(value);
                mSmartHandler.setValue(ControlTable.CT_PLAY_AUDIO_2_SPEED, value);
            }
            break;
            default:
                // user data, also stored in the database
                if (data.address >= ControlTable.CT_USER_DATA && data.address < 20200) {
                    // The number of bytes taken, 1, 2 or 4, follows the packet length. Each byte
                    // is stored and persisted to the user_data row for item address − 20000: the
                    // old row is deleted, and a new one is inserted only for a value of 0 or more.
                    // onCreate restores these rows at the next start.
                    int[] value;
                    if (packet.length > WRITE_WORD_LENGTH) {
                        value = new int[4];
                    } else if (packet.length > WRITE_BYTE_LENGTH) {
                        value = new int[2];
                    } else {
                        value = new int[1];
                    }
                    for (int i = 0; i < value.length; i++) {
                        value[i] = packet[Dynamixel.PKT.PARAMETER.idx + 2 + i];
                        mSmartHandler.setValue(data.address, value[i]);
                        int itemNo = data.address - 20000;
                        try {
                            // Same database file choice as the list loaders: the user project
                            // database, or the one with a language suffix.
                            String postfix = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
                            DBHelper helper = new DBHelper(getApplicationContext(), postfix);
                            SQLiteDatabase database = helper.getWritableDB();
                            database.beginTransaction();
                            database.delete("user_data", "item_no=" + itemNo, null);
                            database.setTransactionSuccessful();
                            database.endTransaction();

                            if (value[i] >= 0) {
                                ContentValues values = new ContentValues();
                                values.put("item_no", itemNo);
                                values.put("text", value[i]);

                                database.beginTransaction();
                                database.insert("user_data", null, values);
                                database.setTransactionSuccessful();
                                database.endTransaction();
                            }
                            database.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }


    }

    /**
     * Stops the microphone and checks whether it is free, up to delay × 10 times with 100 ms
     * sleeps on the calling thread. Example: delay 1 blocks for at most about 1 s. The stopped
     * flag is set even if the microphone never reports free.
     */
    private void soundMeterStopWithCheck(int delay) {
        for (int i = 0; i < delay * 10; i++) {
            mSoundMeter.stop();
            mSoundMeterStopped = true;
            if (Utils.getMicrophoneAvailable(getApplicationContext()))
                break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a small page whose only content is a full-size image taken from port 8090 of the saved
     * stream address. The load runs on the UI thread, where WebView calls belong.
     */
    private void loadRpiCameraView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadDataWithBaseURL(null, "<html>\n" + "<head>\n" + "    <head>\n" + "<body>\n" + "<body style=\"margin: 0px; background: #0e0e0e;\">\n"
                        + "<img style=\"-webkit-user-select: none;\" " + "src=\"http://" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(RPiSettingActivity.PREF_RPI_IP, "10.168.0.1") + ":8090/?action=stream\" width=\"100%\" height=\"100%\">\n" + "</body>\n" + "</body>\n" + "</html>", "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Linear search that returns the first item with that number, or null.
     */
    public MediaRowModel getMediaModel(int index, ArrayList<MediaRowModel> list) {
        MediaRowModel model = null;
        for (MediaRowModel m : list) {
            if (m.itemNo == index) {
                model = m;
                break;
            }
        }
        return model;
    }

    public TextRowModel getTextModel(int index, ArrayList<TextRowModel> list) {
        TextRowModel model = null;
        for (TextRowModel m : list) {
            if (m.itemNo == index) {
                model = m;
                break;
            }
        }
        return model;
    }

    public AppRowModel getAppModel(int index, ArrayList<AppRowModel> list) {
        AppRowModel model = null;
        for (AppRowModel m : list) {
            if (m.itemNo == index) {
                model = m;
                break;
            }
        }
        return model;
    }

    /**
     * Cleanup happens in doDestroy, called from onPause, so nothing extra is done here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops SmartHandler first, so no packet drives a player or the camera after they are
     * released. It then frees the players, speech, receiver, camera, bitmaps, mail tasks, sensors
     * and gesture service.
     */
    private void doDestroy() {
        mSmartHandler.stop();
        mHeartBeat.removeMessages(0);
        if (mPlayerAudio1 != null)
            mPlayerAudio1.release();
        if (mPlayerAudio2 != null)
            mPlayerAudio2.release();
        if (mPlayerMusicalInstrument != null)
            mPlayerMusicalInstrument.release();
        if (mPlayerCustomVoice != null)
            mPlayerCustomVoice.release();
        if (mTts != null)
            mTts.shutdown();
        if (mBluetoothReceiver != null) {
            unregisterReceiver(mBluetoothReceiver);
        }
        if (mCanCamera && mCameraView != null) {
            synchronized (mCameraView) {
                if (mCameraView != null) {
                    mCameraView.releaseCamera();
                }
            }
        }
        // Recycles every decoded list bitmap and clears its reference.
        for (MediaRowModel model : mBgList) {
            if (model.bitmap != null) {
                model.bitmap.recycle();
                model.bitmap = null;
            }
        }
        for (MediaRowModel model : mFgList) {
            if (model.bitmap != null) {
                model.bitmap.recycle();
                model.bitmap = null;
            }
        }
        if (mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
        if (mCustomBitmap != null) {
            mCustomBitmap.recycle();
            mCustomBitmap = null;
        }
        for (ProcessGmailTask task : mProcessGmailTaskList) {
            task.cancel(true);
        }

        mSensorManager.unregisterListener(this);

        // Unregistering throws when the service never connected. The error is logged and the
        // unbind still happens.
        try {
            recognitionService.unregisterListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
        } catch (Exception e) {
            e.printStackTrace();
        }
        recognitionService = null;
        unbindService(serviceConnection);
    }

    /**
     * Runs on the calling thread and sleeps throughout: the given delay, five writes of 0 to
     * address 21 spaced 100 ms apart, a 1.2 s pause, one write of 1, then 300 ms more. With delay
     * 500, that is about 500 + 500 + 1200 + 300 = 2500 ms.
     */
    public void restartTask(int delay) {
        Log.i("ROBOTIS", "### restartTask start");
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < 5; i++) {
            try {
                mSmartHandler.sendWritePacket(21, 0);
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            Thread.sleep(200);
            mSmartHandler.sendWritePacket(21, 1);
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i("ROBOTIS", "### restartTask end");
    }

    IGestureRecognitionService recognitionService;
    /**
     * On connect, points the service at the database folder, starts classification with the
     * "Smart" set and registers the listener stub. The reference is dropped on disconnect.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            recognitionService = IGestureRecognitionService.Stub.asInterface(service);
            try {
                recognitionService.setActiveDir(ApplicationROBOTIS.DB_DIR);
                recognitionService.startClassificationMode("Smart");
                recognitionService.registerListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            recognitionService = null;
        }
    };

    /**
     * Only recognition is handled; learning and deletion events are ignored.
     */
    IBinder gestureListenerStub = new IGestureRecognitionListener.Stub() {
        @Override
        public void onGestureLearned(String modelId) throws RemoteException {
        }

        @Override
        public void onGestureRecognized(final Distribution distribution) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A gesture is accepted only when its best distance, truncated, is at most the
                    // configured limit, 15 by default. The best identifier is then parsed as the
                    // gesture number. Example: distance 12.7 becomes 12 and passes.
                    if ((int) distribution.getBestDistance() <= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(getString(R.string.setting_gesture_distance), 15)) {
                        mSmartHandler.setValue(ControlTable.CT_GESTURE, Integer.parseInt(distribution.getBestIdentifier()));
                    }
                }
            });
        }

        @Override
        public void onTrainingSetDeleted(String name) throws RemoteException {
        }
    };

    /**
     * Reads the media rows of one type, ordered by item number, and rebuilds each path from the
     * file name inside that type's folder, preferring a copy with _hidden appended when one
     * exists. Any database error shows a toast and finishes the activity.
     */
    public void initMediaRowModelList(ArrayList<MediaRowModel> list, String type) {
        try {
            String postfix = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            SQLiteDatabase database = new DBHelper(getApplicationContext(), postfix).getReadableDB();
            String selection = "type='" + type + "'";

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("media");

            Cursor c = builder.query(database, new String[0], selection, null, null, null, "item_no ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    int dbId = c.getInt(c.getColumnIndex("_id"));
                    int itemNo = c.getInt(c.getColumnIndex("item_no"));
                    String path = c.getString(c.getColumnIndex("path"));
                    String fileName = c.getString(c.getColumnIndex("file_name"));
                    String types = c.getString(c.getColumnIndex("type"));
                    int dpi = c.getInt(c.getColumnIndex("dpi"));
                    String description = c.getString(c.getColumnIndex("descripton"));
                    String etc = c.getString(c.getColumnIndex("etc"));

                    // prefer the hidden copy of the file when it exists
                    if (MediaListActivity.MEDIA_TYPE_AUDIO.equals(types)) {
                        path = ((ApplicationROBOTIS) getApplicationContext()).AUDIO_DIR + "/" + fileName + "_hidden";
                        if (!new File(path).exists())
                            path = ((ApplicationROBOTIS) getApplicationContext()).AUDIO_DIR + "/" + fileName;
                    } else if (MediaListActivity.MEDIA_TYPE_VIDEO.equals(types)) {
                        path = ((ApplicationROBOTIS) getApplicationContext()).VIDEO_DIR + "/" + fileName + "_hidden";
                        if (!new File(path).exists())
                            path = ((ApplicationROBOTIS) getApplicationContext()).VIDEO_DIR + "/" + fileName;
                    } else if (MediaListActivity.MEDIA_TYPE_BG_IMAGE.equals(types)) {
                        path = ((ApplicationROBOTIS) getApplicationContext()).IMAGE_BG_DIR + "/" + fileName + "_hidden";
                        if (!new File(path).exists())
                            path = ((ApplicationROBOTIS) getApplicationContext()).IMAGE_BG_DIR + "/" + fileName;
                    } else if (MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(types)) {
                        path = ((ApplicationROBOTIS) getApplicationContext()).IMAGE_FG_DIR + "/" + fileName + "_hidden";
                        if (!new File(path).exists())
                            path = ((ApplicationROBOTIS) getApplicationContext()).IMAGE_FG_DIR + "/" + fileName;
                    }

                    list.add(new MediaRowModel(dbId, itemNo, path, fileName, types, dpi, description, etc));
                }
                c.close();
            }
            database.close();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void initTextRowModelList(ArrayList<TextRowModel> list, String type) {
        try {
            String postfix = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            SQLiteDatabase database = new DBHelper(getApplicationContext(), postfix).getReadableDB();
            // The shown text comes from the text column for text items and from phone_no for the
            // other table.
            String selection = type.equals("text") ? "text" : "phone_no";
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(type);

            Cursor c = builder.query(database, new String[0], null, null, null, null, "item_no ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    int dbId = c.getInt(c.getColumnIndex("_id"));
                    int itemNo = c.getInt(c.getColumnIndex("item_no"));
                    String text = c.getString(c.getColumnIndex(selection));
                    String types = c.getString(c.getColumnIndex("type"));
                    String etc = c.getString(c.getColumnIndex("etc"));
                    list.add(new TextRowModel(dbId, itemNo, text, types, etc));
                }
                c.close();
            }
            database.close();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Reads the user data table; its text column holds the numbers restored into the control table
     * in onCreate.
     */
    public void initUserDataRowModelList(ArrayList<TextRowModel> list, String type) {
        try {
            String postfix = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            SQLiteDatabase database = new DBHelper(getApplicationContext(), postfix).getReadableDB();
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(type);
            Cursor c = builder.query(database, new String[0], null, null, null, null, "item_no ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    int dbId = c.getInt(c.getColumnIndex("_id"));
                    int itemNo = c.getInt(c.getColumnIndex("item_no"));
                    String text = c.getString(c.getColumnIndex("text"));
                    String types = c.getString(c.getColumnIndex("type"));
                    String etc = c.getString(c.getColumnIndex("etc"));
                    list.add(new TextRowModel(dbId, itemNo, text, types, etc));
                }
                c.close();
            }
            database.close();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Reads the app items that CT_RUN_APP launches by package name.
     */
    public void initAppRowModelList(ArrayList<AppRowModel> list, String type) {
        try {
            String postfix = ApplicationROBOTIS.isUserProject(getApplicationContext()) ? "" : "-" + ApplicationROBOTIS.getLanguageByDbFile(getApplicationContext());
            SQLiteDatabase database = new DBHelper(getApplicationContext(), postfix).getReadableDB();
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(type);
            Cursor c = builder.query(database, new String[0], null, null, null, null, "item_no ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    int dbId = c.getInt(c.getColumnIndex("_id"));
                    int itemNo = c.getInt(c.getColumnIndex("item_no"));
                    String title = c.getString(c.getColumnIndex("title"));
                    String packageName = c.getString(c.getColumnIndex("package_name"));
                    String etc = c.getString(c.getColumnIndex("etc"));
                    list.add(new AppRowModel(dbId, itemNo, title, packageName, etc));
                }
                c.close();
            }
            database.close();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Where a display item sits: pos above 0 is a 1-based grid area, and pos 0 means the free
     * point. Without equals or hashCode it compares by identity as a map key, so the display maps
     * are searched by content through mapContainsKey and mapRemove.
     */
    class Position {
        int pos = 0;
        Point point = new Point(0, 0);
    }

    class DisplayData {
        int itemNo;
        Position position;
        Paint paint;
        Bitmap bitmap;
        int size;
        int colorIndex;
        String text;
        String shape;

        /**
         * For an area position, the center of that grid cell is written into the shared Position
         * object. size and colorIndex hold the x and y bytes of the write.
         */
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

            @SuppressWarnings("unused")
            MediaRowModel model = null;
            try {
                if (this.bitmap != null)
                    model = getMediaModel(1, mFgList);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps the four kinds of placed items in insertion-ordered maps, so within each kind items
     * are drawn in the order they were added.
     */
    class DisplayView extends View {
        /**
         * mExpanded and mPrevTime drive the pulse of the custom background image, which flips at
         * most once per second.
         */
        boolean mExpanded = false;
        long mPrevTime = Calendar.getInstance().getTimeInMillis();
        LinkedHashMap<Position, DisplayData> fgMap = new LinkedHashMap<>();
        LinkedHashMap<Position, DisplayData> textMap = new LinkedHashMap<>();
        LinkedHashMap<Position, DisplayData> numberMap = new LinkedHashMap<>();
        LinkedHashMap<Position, DisplayData> shapeMap = new LinkedHashMap<>();

        public DisplayView(Context context) {
            super(context);
        }

        /**
         * Recomputes the center point of every area-based item after the screen size changes;
         * free-position items keep their point.
         */
        public void rePos() {
            Iterator<Position> iterator = fgMap.keySet().iterator();
            while (iterator.hasNext()) {
                Position key = iterator.next();
                DisplayData value = fgMap.get(key);
                if (fgMap.get(value.position).position.pos > 0)
                    fgMap.get(value.position).position.point = getCenterPositionFromArea(value.position.pos);
            }

            iterator = textMap.keySet().iterator();
            while (iterator.hasNext()) {
                Position key = iterator.next();
                DisplayData value = textMap.get(key);
                if (textMap.get(value.position).position.pos > 0)
                    textMap.get(value.position).position.point = getCenterPositionFromArea(value.position.pos);
            }

            iterator = numberMap.keySet().iterator();
            while (iterator.hasNext()) {
                Position key = iterator.next();
                DisplayData value = numberMap.get(key);
                if (numberMap.get(value.position).position.pos > 0)
                    numberMap.get(value.position).position.point = getCenterPositionFromArea(value.position.pos);
            }

            iterator = shapeMap.keySet().iterator();
            while (iterator.hasNext()) {
                Position key = iterator.next();
                DisplayData value = shapeMap.get(key);
                if (shapeMap.get(value.position).position.pos > 0)
                    shapeMap.get(value.position).position.point = getCenterPositionFromArea(value.position.pos);
            }
        }

        /**
         * Image items carry their size in x and have no paint or color.
         */
        public void addMediaItem(String type, final int which, final Position position, int x) {
            addItem(type, which, position, null, x, 0, null, null);
        }

        /**
         * The y byte is a color index, turned into the paint color.
         */
        public void addShapeItem(String type, final int which, final Position position, Paint p, final int x, final int y, String shape) {
            p.setColor(ControlTable.COLORS.getValue(y));
            addItem(type, which, position, p, x, y, shape, null);
        }

        /**
         * x is the text size and y the color index.
         */
        public void addTextItem(String type, final int which, final Position position, Paint p, final int x, final int y, String text) {
            p.setColor(ControlTable.COLORS.getValue(y));
            p.setTextSize(x);
            addItem(type, which, position, p, x, y, null, text);
        }

        /**
         * Picks the map and the first of the item's four table entries. An item already at the
         * same area or point is removed and its four entries reset, and a free position at 0,0
         * with item 0 clears every item of that kind. The new item is then added if its place is
         * valid. Example: area 5 with item 0 removes the item at area 5 and adds nothing.
         */
        public void addItem(String type, final int which, final Position position, Paint p, final int x, final int y, String shape, String text) {
            int address = 0;
            LinkedHashMap<Position, DisplayData> map = null;

            if (MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(type)) {
                address = ControlTable.CT_DISPLAY_FG_ITEM;
                map = fgMap;
            } else if (ShapeListActivity.SHAPE_TYPE.equals(type)) {
                address = ControlTable.CT_DISPLAY_SHAPE_ITEM;
                map = shapeMap;
            } else if (TextListActivity.TEXT_TYPE.equals(type)) {
                address = ControlTable.CT_DISPLAY_TEXT_ITEM;
                map = textMap;
            } else if (TextListActivity.NUMBER_TYPE.equals(type)) {
                address = ControlTable.CT_DISPLAY_NUMBER_ITEM;
                map = numberMap;
            }

            if (map == null)
                return;

            if (mapContainsKey(map, position)) {
                mSmartHandler.resetValue(address++);
                mSmartHandler.resetValue(address++);
                mSmartHandler.resetValue(address++);
                mSmartHandler.resetValue(address++);
                mapRemove(map, position);
                // Moves back to the first entry after the four resets.
                address -= 4;
            } else if (position.pos == 0 && position.point.x == 0 && position.point.y == 0 && which == 0) {
                mSmartHandler.resetValue(address++);
                mSmartHandler.resetValue(address++);
                mSmartHandler.resetValue(address++);
                mSmartHandler.resetValue(address++);
                map.clear();
            }

            // A free point needs both coordinates above 0; an area needs pos above 0.
            if ((position.pos == 0 && position.point.x > 0 && position.point.y > 0) || position.pos > 0) {
                if (TextListActivity.NUMBER_TYPE.equals(type)) {
                    // A number item may show 0, so it is gated on its size x instead of on which.
                    // Every other kind needs an item number above 0, and a foreground image one that
                    // is in the list.
                    if (x > 0) {
                        mSmartHandler.setValue(address++, position.pos);
                        mSmartHandler.setValue(address++, which);
                        mSmartHandler.setValue(address++, x);
                        mSmartHandler.setValue(address++, y);
                        map.put(position, new DisplayData(which, position, p, x, y, null, shape, text));
                    }
                } else {
                    // Foreground images must exist in the list so their bitmap can be attached.
                    if (which > 0 && (!MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(type) || getMediaModel(which, mFgList) != null)) {
                        mSmartHandler.setValue(address++, position.pos);
                        mSmartHandler.setValue(address++, which);
                        mSmartHandler.setValue(address++, x);
                        mSmartHandler.setValue(address++, y);
                        if (MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(type)) {
                            MediaRowModel mediaModel = getMediaModel(which, mFgList);
                            map.put(position, new DisplayData(which, position, p, x, y, mediaModel.bitmap, shape, text));
                        } else {
                            map.put(position, new DisplayData(which, position, p, x, y, null, shape, text));
                        }
                    }
                }
            }
        }

        /**
         * Matches by area when p has one, otherwise by exact point.
         */
        public boolean mapContainsKey(LinkedHashMap<Position, DisplayData> m, Position p) {
            Iterator<Position> iterator = m.keySet().iterator();
            while (iterator.hasNext()) {
                Position key = iterator.next();
                DisplayData value = m.get(key);
                if (value == null)
                    continue;
                if (p.pos > 0) {
                    if (value.position.pos == p.pos) {
                        return true;
                    }
                } else if (p.pos == 0) {
                    if (value.position.point.x == p.point.x && value.position.point.y == p.point.y) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Removes every match through the iterator, so the map is not changed under a running
         * iteration.
         */
        public void mapRemove(LinkedHashMap<Position, DisplayData> m, Position p) {
            Iterator<Map.Entry<Position, DisplayData>> iterator = m.entrySet().iterator();
            while (iterator.hasNext()) {
                DisplayData value = iterator.next().getValue();
                if (value == null)
                    continue;
                if (p.pos > 0) {
                    if (value.position.pos == p.pos) {
                        iterator.remove();
                    }
                } else if (p.pos == 0) {
                    if (value.position.point.x == p.point.x && value.position.point.y == p.point.y) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Draws the background, pulsing overlay, shapes, foreground images, face-following image,
         * texts and numbers, then updates the debug and print text. It ends by invalidating
         * itself, so drawing repeats every frame.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (mBackgroundBitmap != null) {
                canvas.drawBitmap(mBackgroundBitmap, null, new Rect(0, 0, mScreenWidth, mScreenHeight), null);
            }
            // pulsing custom image for background items from 49 on
            if (mCustomBitmap != null && mBackgroundItemNo >= 49) {
                if (mExpanded) {
                    canvas.drawBitmap(mCustomBitmap, null, new Rect(0, 0, mScreenWidth, mScreenHeight), null);
                } else {
                    // Inset of 1/50 of each side. Example: a width of 1080 gives 21 px on the left
                    // and right.
                    final int mWidthPadding = mScreenWidth / 50;
                    final int mHeightPadding = mScreenHeight / 50;
                    canvas.drawBitmap(mCustomBitmap, null, new Rect(mWidthPadding, mHeightPadding, mScreenWidth - mWidthPadding, mScreenHeight - mHeightPadding), null);
                }
                // Flips between the full and inset image after more than 1000 ms.
                if (Calendar.getInstance().getTimeInMillis() - mPrevTime > 1000) {
                    mExpanded = !mExpanded;
                    mPrevTime = Calendar.getInstance().getTimeInMillis();
                }
            }

            if (!shapeMap.isEmpty()) {
                try {
                    // Draws from a shallow clone so the item map can change while drawing is in
                    // progress.
                    LinkedHashMap<Position, DisplayData> clone = (LinkedHashMap<Position, DisplayData>) shapeMap.clone();
                    Iterator<Position> iterator = clone.keySet().iterator();
                    while (iterator.hasNext()) {
                        Position key = iterator.next();
                        DisplayData value = clone.get(key);
                        if (value == null)
                            continue;
                        if (ShapeListActivity.SHAPE_TYPE_CIRCLE.equals(value.shape)) {
                            // The circle radius and the square half-side are the size. The
                            // triangle's base lies size/2 below the point and spans x ± size, and
                            // its apex lies size above the point.
                            canvas.drawCircle(value.position.point.x, value.position.point.y, value.size, value.paint);
                        } else if (ShapeListActivity.SHAPE_TYPE_RECTANGLE.equals(value.shape)) {
                            canvas.drawRect(value.position.point.x - value.size, value.position.point.y - value.size, value.position.point.x + value.size, value.position.point.y + value.size, value.paint);
                        } else if (ShapeListActivity.SHAPE_TYPE_TRIANGLE.equals(value.shape)) {
                            int[] colors = new int[]{ControlTable.COLORS.getValue(value.colorIndex), ControlTable.COLORS.getValue(value.colorIndex), ControlTable.COLORS.getValue(value.colorIndex), Color.BLACK, Color.BLACK, Color.BLACK};
                            float[] position = new float[]{value.position.point.x - value.size, value.position.point.y + value.size / 2, value.position.point.x + value.size, value.position.point.y + value.size / 2, value.position.point.x, value.position.point.y - value.size};
                            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, position.length, position, 0, null, 0, colors, 0, null, 0, 0, value.paint);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!fgMap.isEmpty()) {
                try {
                    LinkedHashMap<Position, DisplayData> clone = (LinkedHashMap<Position, DisplayData>) fgMap.clone();
                    Iterator<Position> iterator = clone.keySet().iterator();
                    while (iterator.hasNext()) {
                        Position key = iterator.next();
                        DisplayData value = clone.get(key);
                        if (value == null)
                            continue;

                        Rect rect;

                        try {
                            // size 1..10 enlarges, 11..20 shrinks by (size - 10)
                            if (1 <= value.size && value.size <= 10) {
                                // Sizes 1 to 10 multiply the half-size. Example: a 200 px wide
                                // bitmap at size 3 spans 100 × 3 = 300 on each side, 600 px in
                                // all.
                                int x = value.position.point.x - value.bitmap.getWidth() / 2 * value.size;
                                int y = value.position.point.y - value.bitmap.getHeight() / 2 * value.size;
                                int x2 = value.position.point.x + value.bitmap.getWidth() / 2 * value.size;
                                int y2 = value.position.point.y + value.bitmap.getHeight() / 2 * value.size;
                                rect = new Rect(x, y, x2, y2);
                            } else if (11 <= value.size && value.size <= 20) {

                                // Sizes 11 to 20 divide by size − 10. Example: 200 px at size 13
                                // gives 100 / 3 = 33 on each side, 66 px in all. Any other size
                                // draws the bitmap at its own size.
                                int scale = value.size - 10;
                                int x = value.position.point.x - value.bitmap.getWidth() / 2 / scale;
                                int y = value.position.point.y - value.bitmap.getHeight() / 2 / scale;
                                int x2 = value.position.point.x + value.bitmap.getWidth() / 2 / scale;
                                int y2 = value.position.point.y + value.bitmap.getHeight() / 2 / scale;
                                rect = new Rect(x, y, x2, y2);
                            } else {
                                int x = value.position.point.x - value.bitmap.getWidth() / 2;
                                int y = value.position.point.y - value.bitmap.getHeight() / 2;
                                int x2 = value.position.point.x + value.bitmap.getWidth() / 2;
                                int y2 = value.position.point.y + value.bitmap.getHeight() / 2;
                                rect = new Rect(x, y, x2, y2);
                            }
                            canvas.drawBitmap(value.bitmap, null, rect, null);
                            Log.i("ROBOTIS", "+++ data " + value.itemNo + " / " + value.bitmap + " / " + rect + " / " + value.position.point.x + " / " + value.position.point.y + " / " + value.bitmap.getWidth() + " / " + value.bitmap.getHeight() + " / " + value.size);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failing item, such as one with no bitmap, stops the rest of the
                            // foreground loop for this frame.
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Drawn only while the face direction is 7 to 13 and the face midpoint is positive. It
            // is scaled from the face size, with the x factor used for both axes.
            if (mFgAuto != null && (CameraDataView.mFaceDirection >= 7 && CameraDataView.mFaceDirection <= 13)) {
                PointF objScale = CameraDataView.calculateInSampleSize(mFgAuto, CameraDataView.mFaceWidth, CameraDataView.mFaceHeight);
                int x = (int) (CameraDataView.mObjMidPoint.x - mFgAuto.getWidth() / 2 * objScale.x);
                int y = (int) (CameraDataView.mObjMidPoint.y - mFgAuto.getHeight() / 2 * objScale.x);
                int x2 = (int) (CameraDataView.mObjMidPoint.x + mFgAuto.getWidth() / 2 * objScale.x);
                int y2 = (int) (CameraDataView.mObjMidPoint.y + mFgAuto.getHeight() / 2 * objScale.x);
                Rect r = new Rect(x, y, x2, y2);

                if (CameraDataView.mObjMidPoint.x > 0 && CameraDataView.mObjMidPoint.y > 0) {
                    if (mFgAuto != null && !mFgAuto.isRecycled()) {
                        canvas.drawBitmap(mFgAuto, null, r, null);
                    }
                }
            }

            if (!textMap.isEmpty()) {
                try {
                    LinkedHashMap<Position, DisplayData> clone = (LinkedHashMap<Position, DisplayData>) textMap.clone();
                    Iterator<Position> iterator = clone.keySet().iterator();
                    while (iterator.hasNext()) {
                        Position key = iterator.next();
                        DisplayData value = clone.get(key);
                        if (value == null || value.text == null)
                            continue;
                        float[] widths = new float[value.text.length()];
                        Rect textSize = new Rect();
                        value.paint.getTextBounds(value.text, 0, value.text.length(), textSize);
                        value.paint.getTextWidths(value.text, widths);
                        // The width is the sum of the glyph widths and the height comes from the
                        // bounds; the text is centered on its point.
                        float width = 0;
                        for (float w : widths) {
                            width += w;
                        }
                        float height = Math.abs(textSize.bottom + textSize.top);
                        canvas.drawText(value.text, value.position.point.x - width / 2, value.position.point.y + height / 2, value.paint);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!numberMap.isEmpty()) {
                try {
                    LinkedHashMap<Position, DisplayData> clone = (LinkedHashMap<Position, DisplayData>) numberMap.clone();
                    Iterator<Position> iterator = clone.keySet().iterator();
                    while (iterator.hasNext()) {
                        Position key = iterator.next();
                        DisplayData value = clone.get(key);
                        if (value == null)
                            continue;
                        float[] widths = new float[value.text.length()];
                        Rect textSize = new Rect();
                        value.paint.getTextBounds(value.text, 0, value.text.length(), textSize);
                        value.paint.getTextWidths(value.text, widths);
                        float width = 0;
                        for (float w : widths) {
                            width += w;
                        }
                        float height = Math.abs(textSize.bottom + textSize.top);
                        canvas.drawText(value.text, value.position.point.x - width / 2, value.position.point.y + height / 2, value.paint);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String str = "";
            // Each set debug bit appends one formatted line; bits past 10 add nothing.
            if (isShowDebugView()) {
                int[] list;
                String format;
                for (int i = 0; i < mBitSet.length(); i++) {
                    if (mBitSet.get(i)) {
                        switch (i) {
                            case 0:
                                format = getString(R.string.debug_vision);
                                list = new int[]{CameraDataView.mDetectedArea, CameraDataView.mDetectedColorIndex};
                                str += String.format(format, list[0], list[1]);
                                break;
                            case 1:
                                format = getString(R.string.debug_sensor_shake);
                                list = new int[]{mSmartHandler.getData(ControlTable.CT_SENSOR_SHAKE).currentValue};
                                str += String.format(format, list[0]);
                                break;
                            case 2:
                                format = getString(R.string.debug_sensor_slope);
                                list = new int[]{mSmartHandler.getData(ControlTable.CT_SENSOR_SLOPE_U).currentValue, mSmartHandler.getData(ControlTable.CT_SENSOR_SLOPE_D).currentValue, mSmartHandler.getData(ControlTable.CT_SENSOR_SLOPE_R).currentValue, mSmartHandler.getData(ControlTable.CT_SENSOR_SLOPE_L).currentValue};
                                str += String.format(format, list[0], list[1], list[2], list[3]);
                                break;
                            case 3:
                                format = getString(R.string.debug_sensor_light);
                                list = new int[]{mSmartHandler.getData(ControlTable.CT_SENSOR_LIGHT).currentValue};
                                str += String.format(format, list[0]);
                                break;
                            case 4:
                                format = getString(R.string.debug_sensor_magnetic_field);
                                list = new int[]{mSmartHandler.getData(ControlTable.CT_SENSOR_MAGNETIC_FIELD).currentValue};
                                str += String.format(format, list[0]);
                                break;
                            case 5:
                                format = getString(R.string.debug_sensor_orientation);
                                list = new int[]{mSmartHandler.getData(ControlTable.CT_SENSOR_ORIENTATION).currentValue};
                                str += String.format(format, list[0]);
                                break;
                            case 6:
                                format = getString(R.string.debug_sensor_decibel);
                                list = new int[]{mSmartHandler.getData(ControlTable.CT_SENSOR_DECIBEL).currentValue};
                                str += String.format(format, list[0]);
                                break;
                            case 7:
                                format = getString(R.string.debug_touch_area);
                                list = new int[]{mSmartHandler.getData(ControlTable.CT_TOUCH_AREA_1).currentValue, mSmartHandler.getData(ControlTable.CT_TOUCH_AREA_2).currentValue};
                                str += String.format(format, list[0], list[1]);
                                break;
                            case 8:
                                format = getString(R.string.debug_voice_input);
                                list = new int[]{mSmartHandler.getData(ControlTable.CT_VOICE_INPUT_RESULT).currentValue};
                                str += String.format(format, list[0]);
                                break;
                            case 9:
                                format = getString(R.string.debug_sms);
                                list = new int[]{mSmartHandler.getData(ControlTable.CT_SMS_NUMBER).currentValue, mSmartHandler.getData(ControlTable.CT_SMS_CONTEXT).currentValue};
                                str += String.format(format, list[0], list[1]);
                                break;
                            case 10:
                                format = getString(R.string.debug_status_bar);
                                list = new int[]{mSmartHandler.getData(ControlTable.CT_STATUSBAR_CONTEXT).currentValue};
                                str += String.format(format, list[0]);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            mDebugView.setText(str);

            // New print text scrolls the panel to the bottom unless a finger is down.
            if (!mPrintValuePrev.equals(mPrintValue)) {
                mPrintView.setText(mPrintValue);
                mPrintValuePrev = mPrintValue;
                if (mCanScroll) {
                    mPrintScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }

            invalidate();
        }
    }

    /**
     * Sends one file by mail in the background and reports through mGmailHandler: 1 when starting,
     * 2 on success, 0 on failure and 3 on an exception. handleMessage copies each code into
     * CT_SEND_GMAIL, so the controller can follow the send.
     */
    private class ProcessGmailTask extends AsyncTask<String, Void, Void> {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected Void doInBackground(String... inputs) {
            try {
                mGmailHandler.sendEmptyMessage(1);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Account and password come from preferences and are decoded by Mail.decode. An
                // empty receiver falls back to the sender's own account.
                String sender = Mail.decode(prefs.getString("pref_data_1", null)) + "@gmail.com";
                String password = Mail.decode(prefs.getString("pref_data_2", null));
                Mail mail = new Mail(sender, password);
                String receiver = Mail.decode(prefs.getString("pref_data_3", null));
                if (receiver == null || receiver.length() < 1) {
                    receiver = Mail.decode(prefs.getString("pref_data_1", null));
                }
                receiver += "@gmail.com";
                String[] toArr = {receiver};

                mail.setTo(toArr);
                sender = Mail.decode(prefs.getString("pref_data_1", null)) + "@gmail.com";
                mail.setFrom(sender);
                mail.setSubject(getString(R.string.send_gmail_title));
                mail.setBody(getString(R.string.send_gmail_body));

                // The second input is the attachment's name; without it, the full path is used.
                if (inputs != null && inputs[0] != null) {
                    if (inputs[1] == null)
                        mail.addAttachment(inputs[0], inputs[0]);
                    else
                        mail.addAttachment(inputs[0], inputs[1]);
                }
                if (mail.send()) {
                    mGmailHandler.sendEmptyMessage(2);
                } else {
                    mGmailHandler.sendEmptyMessage(0);
                    // A failure clears the remembered path, so the same file can be tried again.
                    mGmailAttachedFilePath = "";
                }
            } catch (Exception e) {
                mGmailHandler.sendEmptyMessage(3);
                mGmailAttachedFilePath = "";
                e.printStackTrace();
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected void onPostExecute(Void result) {
            try {
                // Removes itself from the running list once done.
                mProcessGmailTaskList.remove(mProcessGmailTaskList.indexOf(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Shake state: time and values of the last sample, the current average, and a ring of the last
     * five readings with its index.
     */
    private long mLastTime;

    private float mLastX;
    private float mLastY;
    private float mLastZ;
    private float mSpeed;
    private float[] mSpeeds = new float[5];
    private int count = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Copies the values, because the event array may be reused after this callback.
        float values[] = event.values.clone();

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // shake level averaged over the last samples, capped at 255
            long time = System.currentTimeMillis();
            long diffTime = time - mLastTime;
            // Samples only after more than 50 ms. The ring index is advanced before writing, and
            // each reading is the change in x + y + z, divided by the elapsed ms and multiplied by
            // 500. Example: a rise of 10 over 100 ms gives 50, and with the other four slots at 0
            // the average is 10. The average is capped at 255.
            if (diffTime > 50) {
                mLastTime = time;
                count++;
                if (count >= mSpeeds.length) {
                    count = 0;
                }
                mSpeeds[count] = Math.round(Math.abs(values[0] + values[1] + values[2] - mLastX - mLastY - mLastZ) / diffTime * 500f);
                mLastX = values[0];
                mLastY = values[1];
                mLastZ = values[2];
                mSpeed = 0;
                for (int i = 0; i < mSpeeds.length; i++) {
                    mSpeed += mSpeeds[i];
                }
                mSpeed = mSpeed / mSpeeds.length;

                if (mSpeed > 255) {
                    mSpeed = 255;
                }
                mSmartHandler.setValue(ControlTable.CT_SENSOR_SHAKE, Math.round(mSpeed));
            }
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            mGravity = values;
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mGeomagnetic = values;
        // Orientation needs both vectors. getRotationMatrix fails in free fall, and then nothing
        // is updated.
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            if (SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);

                float pitch = orientation[1];
                float roll = orientation[2];
                float azimuth = orientation[0];

                // Converts radians to degrees, then truncates to whole degrees toward zero.
                pitch = (float) (pitch * (180 / Math.PI));
                roll = (float) (roll * (180 / Math.PI));

                int pitchInt = (int) pitch;
                int rollInt = (int) roll;

                int rotation = getWindowManager().getDefaultDisplay().getRotation();

                // tilt values 10260..10263 are mapped to the current display rotation
                switch (rotation) {
                    case 0:
                        // Each tilt is split into two non-negative values for opposite directions.
                        // Example: rotation 0 with pitch −20 gives up 20 and down 0.
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_U, Math.round(pitchInt < 0 ? pitchInt * -1 : 0.0f));
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_D, Math.round(pitchInt > 0 ? pitchInt : 0.0f));
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_L, Math.round(rollInt > 0 ? rollInt : 0.0f));
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_R, Math.round(rollInt < 0 ? rollInt * -1 : 0.0f));
                        break;
                    case 1:
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_U, Math.round(rollInt < 0 ? rollInt * -1 : 0.0f));
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_D, Math.round(rollInt > 0 ? rollInt : 0.0f));
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_L, Math.round(pitchInt < 0 ? pitchInt * -1 : 0.0f));
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_R, Math.round(pitchInt > 0 ? pitchInt : 0.0f));
                        break;
                    case 2:
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_U, Math.round(pitchInt > 0 ? pitchInt : 0.0f));
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_D, Math.round(pitchInt < 0 ? pitchInt * -1 : 0.0f));
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_L, Math.round(rollInt < 0 ? rollInt * -1 : 0.0f));
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_R, Math.round(rollInt > 0 ? rollInt : 0.0f));
                        break;
                    case 3:
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_U, Math.round(rollInt > 0 ? rollInt : 0.0f));
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_D, Math.round(rollInt < 0 ? rollInt * -1 : 0.0f));
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_L, Math.round(pitchInt > 0 ? pitchInt : 0.0f));
                        mSmartHandler.setValue(ControlTable.CT_SENSOR_SLOPE_R, Math.round(pitchInt < 0 ? pitchInt * -1 : 0.0f));
                        break;
                    default:
                        break;
                }

                // Azimuth in degrees, wrapped into 0 to 360. Example: −90 becomes 270.
                azimuth = (float) (azimuth * (180 / Math.PI));
                if (azimuth < 0) {
                    azimuth += 360;
                }
                mSmartHandler.setValue(ControlTable.CT_SENSOR_ORIENTATION, Math.round(azimuth));
            }
        }
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            mSmartHandler.setValue(ControlTable.CT_SENSOR_LIGHT, Math.round(values[0]));

        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Field strength is the length of the vector. Example: 30, 40, 0 gives 50.
            double dVec = Math.sqrt(Math.pow(values[0], 2) + Math.pow(values[1], 2) + Math.pow(values[2], 2));

            mSmartHandler.setValue(ControlTable.CT_SENSOR_MAGNETIC_FIELD, (int) Math.round(dVec));
        }
    }

    /**
     * Smoothing factor, smoothed RMS, last level in dB, and a fixed gain of 2500 / 10^4.5, about
     * 0.079.
     */
    private double mAlpha = 0.9;
    private double mRmsSmoothed;
    private double mRmsdB;
    private double mGain = 2500 / Math.pow(10, 4.5);


    /**
     * Takes the RMS of the frame, smooths it keeping 0.9 of the old value, converts it to dB with
     * the gain and stores dB + 20. Silent frames give −20, stored as 0. Example: a smoothed RMS of
     * 1000 gives 20 × log10(79.06) ≈ 38 dB, stored as 58.
     */
    @Override
    public void processAudioFrame(short[] audioData) {

        double rms = 0;

        for (int i = 0; i < audioData.length; i++) {
            rms += audioData[i] * audioData[i];
        }
        rms = Math.sqrt(rms / audioData.length);


        // An empty frame makes rms NaN, which fails this test and is treated as silence.
        if (rms > 0) {
            mRmsSmoothed = (mRmsSmoothed * mAlpha) + (1 - mAlpha) * rms;
            mRmsdB = 20.0 * Math.log10(mGain * mRmsSmoothed);

        } else {
            mRmsdB = -20;

        }

        // Skips the write when the value is already 0 and the frame is silent.
        if (mSmartHandler.getData(ControlTable.CT_SENSOR_DECIBEL).currentValue == 0 && mRmsdB == -20)
            return;

        mSmartHandler.setValue(ControlTable.CT_SENSOR_DECIBEL, (int) Math.round(mRmsdB + 20));
    }

    /**
     * Splits the width and height into GRID_SIZE equal cells and returns the center of cell i on
     * both axes: w × i + w/2 and h × i + h/2.
     */
    private Point[] getCenterPositionsByArea() {
        Point[] position = new Point[ControlTable.GRID_SIZE];

        int w = mScreenWidth / position.length;
        int h = mScreenHeight / position.length;

        for (int i = 0; i < position.length; i++) {
            position[i] = new Point();
            position[i].x = w * i + (w / 2);
            position[i].y = h * i + (h / 2);
        }

        return position;
    }

    /**
     * Areas are 1-based and row-major: area − 1 divided by GRID_SIZE is the row, and the remainder
     * is the column. Example: area GRID_SIZE + 2 is row 1, column 1. 255 passes through as the
     * point 255, 255.
     */
    private Point getCenterPositionFromArea(int area) {
        if (area == 255)
            return new Point(255, 255);

        Point[] position = getCenterPositionsByArea();
        area -= 1;
        int y = area / ControlTable.GRID_SIZE;
        int x = area % ControlTable.GRID_SIZE;
        Point point = new Point(position[x].x, position[y].y);
        return point;
    }

    /**
     * Inverse of getCenterPositionFromArea: row × GRID_SIZE + column + 1, using integer cell
     * sizes.
     */
    private int getAreaFromPoint(PointF pf) {
        int screenWidth = mScreenWidth;
        int screenHeight = mScreenHeight;
        int area = (int) (pf.y / (screenHeight / ControlTable.GRID_SIZE)) * ControlTable.GRID_SIZE + (int) (pf.x / (screenWidth / ControlTable.GRID_SIZE)) + 1;
        return area;
    }

    /**
     * Handles only mGmailHandler messages, showing optional toasts in debug mode and storing the
     * code in CT_SEND_GMAIL.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.getTarget() == mGmailHandler) {
            switch (msg.what) {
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
                default:
                    break;
            }
            mSmartHandler.setValue(ControlTable.CT_SEND_GMAIL, msg.what);
            return true;
        }
        return false;
    }

    /**
     * The debug view is on when any of the four debug bytes is non-zero.
     */
    private boolean isShowDebugView() {
        return mSmartHandler.getData(ControlTable.CT_DEBUG).currentValue != 0 || mSmartHandler.getData(ControlTable.CT_DEBUG_EXP_1).currentValue != 0 || mSmartHandler.getData(ControlTable.CT_DEBUG_EXP_2).currentValue != 0 || mSmartHandler.getData(ControlTable.CT_DEBUG_EXP_3).currentValue != 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only if the platform resource exists and is set to true.
     */
    public boolean isNavigationBar() {
        int id = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && getResources().getBoolean(id);
    }

    /**
     * Publishes the first finger as touch 1 and a second finger as touch 2, each with its area and
     * coordinates. Lifting a finger schedules a reset after RESET_DELAY, and new contact cancels
     * that reset, so a quick re-touch keeps the values. Events are also passed to the print scroll
     * view, and returning true keeps the gesture coming here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mCanScroll = false;
        // message 1 resets the first touch point, message 6 the second one
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                mSmartHandler.setValue(ControlTable.CT_TOUCH_AREA_1, getAreaFromPoint(new PointF(MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex))));
                mSmartHandler.setValue(ControlTable.CT_TOUCH_X_1, (int) MotionEventCompat.getX(event, pointerIndex));
                mSmartHandler.setValue(ControlTable.CT_TOUCH_Y_1, (int) MotionEventCompat.getY(event, pointerIndex));
                mTouchHandler.removeMessages(1);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // With a single finger moving, touch 2 is reset after the delay.
                if (event.getPointerCount() == 1) {
                    mSmartHandler.setValue(ControlTable.CT_TOUCH_AREA_1, getAreaFromPoint(new PointF(MotionEventCompat.getX(event, 0), MotionEventCompat.getY(event, 0))));
                    mSmartHandler.setValue(ControlTable.CT_TOUCH_X_1, (int) MotionEventCompat.getX(event, 0));
                    mSmartHandler.setValue(ControlTable.CT_TOUCH_Y_1, (int) MotionEventCompat.getY(event, 0));
                    mTouchHandler.removeMessages(1);
                    mTouchHandler.sendEmptyMessageDelayed(6, RESET_DELAY);
                } else if (event.getPointerCount() > 1) {
                    mSmartHandler.setValue(ControlTable.CT_TOUCH_AREA_1, getAreaFromPoint(new PointF(MotionEventCompat.getX(event, 0), MotionEventCompat.getY(event, 0))));
                    mSmartHandler.setValue(ControlTable.CT_TOUCH_AREA_2, getAreaFromPoint(new PointF(MotionEventCompat.getX(event, 1), MotionEventCompat.getY(event, 1))));
                    mSmartHandler.setValue(ControlTable.CT_TOUCH_X_1, (int) MotionEventCompat.getX(event, 0));
                    mSmartHandler.setValue(ControlTable.CT_TOUCH_Y_1, (int) MotionEventCompat.getY(event, 0));
                    mSmartHandler.setValue(ControlTable.CT_TOUCH_X_2, (int) MotionEventCompat.getX(event, 1));
                    mSmartHandler.setValue(ControlTable.CT_TOUCH_Y_2, (int) MotionEventCompat.getY(event, 1));
                    mTouchHandler.removeMessages(1);
                    mTouchHandler.removeMessages(6);
                }
                break;
            }
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                mSmartHandler.setValue(ControlTable.CT_TOUCH_AREA_2, getAreaFromPoint(new PointF(MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex))));
                mSmartHandler.setValue(ControlTable.CT_TOUCH_X_2, (int) MotionEventCompat.getX(event, pointerIndex));
                mSmartHandler.setValue(ControlTable.CT_TOUCH_Y_2, (int) MotionEventCompat.getY(event, pointerIndex));
                mTouchHandler.removeMessages(6);
                break;
            }
            case MotionEvent.ACTION_UP: {
                mTouchHandler.sendEmptyMessageDelayed(1, RESET_DELAY);
                mCanScroll = true;
                break;
            }
            case MotionEventCompat.ACTION_POINTER_UP: {
                mTouchHandler.sendEmptyMessageDelayed(6, RESET_DELAY);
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

        mPrintScrollView.dispatchTouchEvent(event);
        return true;
    }

    /**
     * Touch values stay set for 100 ms after release.
     */
    final int RESET_DELAY = 100;
    Handler mTouchHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    mSmartHandler.resetValue(ControlTable.CT_TOUCH_AREA_1);
                    mSmartHandler.resetValue(ControlTable.CT_TOUCH_X_1);
                    mSmartHandler.resetValue(ControlTable.CT_TOUCH_Y_1);
                    break;
                case 6:
                    mSmartHandler.resetValue(ControlTable.CT_TOUCH_AREA_2);
                    mSmartHandler.resetValue(ControlTable.CT_TOUCH_X_2);
                    mSmartHandler.resetValue(ControlTable.CT_TOUCH_Y_2);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Keeps only the digits. Example: "a1b2c3" gives "123".
     */
    private String getNumberOnly(final String s) {
        String result = "";
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                try {
                    if (Character.isDigit(s.charAt(i))) {
                        result += s.charAt(i);
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Connects to the saved device only when not already connected. With disconnected true, it
     * first broadcasts ACTION_ACL_READY so the dialog shows its connecting state. Returns true
     * when the connect call did not throw.
     */
    public boolean doAutoConnection(boolean disconnected) {
        boolean result = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String address = prefs.getString("extra_device_address", null);

        if (!((ApplicationROBOTIS) getApplicationContext()).mConnected && address != null) {
            try {
                if (disconnected) {
                    Intent intent = new Intent("ACTION_ACL_READY");
                    sendBroadcast(intent);
                }
                SmartConnection connection = SmartConnection.getInstance(SmartMaxActivity.this);
                connection.connectToAccessory(address);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private Handler mHandlerLoading = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // animates the trailing dots of the "connecting" text
            if (mBTConnectionDialog != null && mBTConnectionDialog.isShowingCustom()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv = mBTConnectionDialog.getDescriptionView();
                        String string = tv.getText().toString();
                        if (tv != null) {
                            // Cycles connecting, connecting. and connecting.. every 300 ms while
                            // the dialog is shown; any other text stops the cycle.
                            if (string.equalsIgnoreCase(getString(R.string.connecting) + "..")) {
                                tv.setText(R.string.connecting);
                                mHandlerLoading.sendEmptyMessageDelayed(0, 300);
                            } else if (string.equalsIgnoreCase(getString(R.string.connecting) + ".")) {
                                tv.setText(string + ".");
                                mHandlerLoading.sendEmptyMessageDelayed(0, 300);
                            } else if (string.equalsIgnoreCase(getString(R.string.connecting))) {
                                tv.setText(string + ".");
                                mHandlerLoading.sendEmptyMessageDelayed(0, 300);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Microphone source and sample rate in Hz, read by onCreate when it sets up MicrophoneInput.
     */
    private int mAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    private int mSampleRate = 8000;
}
