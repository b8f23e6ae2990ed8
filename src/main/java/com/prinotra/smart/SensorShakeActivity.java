/*
 * Shows a shake-strength meter from the accelerometer and vibrates the device while the reading is
 * above a threshold the user picks on a seek bar. onCreate builds the views in code inside the
 * layout's root. onResume registers this activity as the accelerometer listener and onPause
 * removes it, so onSensorChanged only runs while the screen is in front. Each accepted reading
 * becomes a speed value kept in a five-slot ring (mSpeeds, indexed by count). The ring's average,
 * capped at 255, is shown and compared with the seek bar progress, and a check box can lock the
 * screen to its current orientation.
 */
package com.prinotra.smart;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SensorShakeActivity extends AppCompatActivity implements SensorEventListener{

    /**
     * Five samples are averaged in onSensorChanged. count starts at 0 and is advanced before each
     * write, so the first sample lands in slot 1.
     */
    public SensorShakeActivity() {

        mSpeeds = new float[5];
        count = 0;
    }

    /**
     * Upper end of the seek bar and of its right-hand label; onSensorChanged caps the average at
     * the same 255 as a literal.
     */
    private static final int MAX_VALUE = 255;
    /**
     * Starting threshold, used both for the seek bar position and for the text shown above it.
     */
    private final int DEFAULT_VALUE = 80;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preview_empty);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        //전체 영역
        LinearLayout root = (LinearLayout)findViewById(R.id.root);

        //방향고정
        mFixOrientation = new CheckBox(getApplicationContext());
        mFixOrientation.setButtonDrawable(R.drawable.checkbox_white);
        mFixOrientation.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams fixParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        mFixOrientation.setLayoutParams(fixParams);
        mFixOrientation.setText(getString(R.string.label_fix_orientation));
        mFixOrientation.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Locks to the orientation the screen has now by choosing between the normal and
                // reversed constant from the display rotation. Below API 8 only the normal
                // constants are used.
                if (isChecked) {

                    int orientation = getResources().getConfiguration().orientation;
                    if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                        if (Build.VERSION.SDK_INT < 8) {
                            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                        }
                        else {
                            int rotation = getWindowManager().getDefaultDisplay().getRotation();
                            // A portrait configuration with rotation 90 or 180 is locked as
                            // reverse portrait; rotation 0 or 270 locks normal portrait.
                            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                                setRequestedOrientation( android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
                            }
                            else {
                                setRequestedOrientation( android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                            }
                        }
                    } else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                        if (Build.VERSION.SDK_INT < 8) {
                            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                        }
                        else {
                            int rotation = getWindowManager().getDefaultDisplay().getRotation();
                            // In landscape, rotation 0 or 90 locks normal landscape and rotation
                            // 180 or 270 locks reverse landscape.
                            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                            }
                            else {
                                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
                            }
                        }
                    }
                } else {
                    // Unchecking hands rotation back to the system.
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
                }
            }
        });

        // Shows the current threshold; it is final so the seek bar listener below can update it.
        final TextView curSetValue = new TextView(getApplicationContext());
        curSetValue.setText(String.format(getString(R.string.volume_description), 0));
        curSetValue.setGravity(Gravity.CENTER);
        curSetValue.setText(String.format(getString(R.string.shake_description), DEFAULT_VALUE));
        curSetValue.setTextColor(Color.WHITE);

        //체감센서레벨
        mSeekbar = new SeekBar(getApplicationContext());
        mSeekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));

        mSeekbar.setMax(MAX_VALUE);
        mSeekbar.setPadding(20,0,20,0);
        mSeekbar.setProgress(DEFAULT_VALUE);
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The text follows the thumb at once. The threshold itself is read from mSeekbar
                // on every sensor event, so no separate field holds it.
                curSetValue.setText(String.format(getString(R.string.shake_description), progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Do nothing;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Do nothing;
            }
        });

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The shared weight of 1 splits the range row in two, so the left-aligned "0" and the
        // right-aligned maximum sit under the two ends of the seek bar.
        lparams.weight = 1.0f;

        TextView minValue = new TextView(getApplicationContext());
        minValue.setLayoutParams(lparams);
        minValue.setText("0");
        minValue.setGravity(Gravity.LEFT);
        minValue.setTextColor(Color.WHITE);

        TextView maxValue = new TextView(getApplicationContext());
        maxValue.setLayoutParams(lparams);
        maxValue.setText(MAX_VALUE+"");
        maxValue.setGravity(Gravity.RIGHT);
        maxValue.setTextColor(Color.WHITE);

        LinearLayout sensorLevel = new LinearLayout(getApplicationContext());
        sensorLevel.setPadding(20, 0, 20, 0);
        sensorLevel.addView(minValue);
        sensorLevel.addView(maxValue);

        LinearLayout valueShakeSensor = new LinearLayout(getApplicationContext());
        valueShakeSensor.setLayoutParams(lparams);
        valueShakeSensor.setGravity(Gravity.CENTER);
        valueShakeSensor.setOrientation(LinearLayout.VERTICAL);

        TextView valueShake = new TextView(getApplicationContext());
        valueShake.setTextColor(Color.WHITE);
        valueShake.setGravity(Gravity.CENTER);
        valueShake.setText(R.string.label_shake_cur_value);

        mValueShake = new TextView(getApplicationContext());
        mValueShake.setTextColor(Color.WHITE);
        mValueShake.setGravity(Gravity.CENTER);
        mValueShake.setTextSize(25);

        valueShakeSensor.addView(valueShake);
        valueShakeSensor.addView(mValueShake);

        // The order of adds sets the vertical order on screen: check box, live value, threshold
        // text, seek bar, range labels.
        root.addView(mFixOrientation);
        root.addView(valueShakeSensor);
        root.addView(curSetValue);
        root.addView(mSeekbar);
        root.addView(sensorLevel);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // Paired with the unregister in onPause so no readings arrive while the activity is
        // hidden. SENSOR_DELAY_GAME gives frequent events, which the 50 ms gate in onSensorChanged
        // then thins.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        super.onResume();
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        //Do nothing
    }

    private Sensor mAccelerometer;
    private SensorManager mSensorManager;

    private SeekBar mSeekbar;
    private CheckBox mFixOrientation;
    private TextView mValueShake;

    /**
     * Axis values and time of the last accepted reading, which the next accepted reading is
     * compared against.
     */
    private float mLastX;
    private float mLastY;
    private float mLastZ;
    private float mSpeed;

    private long mLastTime;

    private float[] mSpeeds;
    private int count;

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        long currentTime = System.currentTimeMillis();
        long gapOfTime  =(currentTime - mLastTime);
        // Only readings more than 50 ms after the last accepted one add a sample; other readings
        // still recompute and show the average below. The first event sees mLastTime at 0, so its
        // huge gap makes that first sample about 0.
        if(gapOfTime > 50){

            mLastTime = currentTime;

            count++;

            if(count >= mSpeeds.length)
                count = 0;

            // Change of the summed axes divided by the elapsed milliseconds, scaled by 500 and
            // rounded. For example, a sum going from 9.8 to 12.8 over 60 ms gives round(3 / 60 *
            // 500) = 25. Because the three axes are summed before the difference is taken, a rise
            // on one axis and an equal drop on another give 0.
            mSpeeds[count] = Math.round((Math.abs(
                      event.values[SensorManager.DATA_X]
                    + event.values[SensorManager.DATA_Y]
                    + event.values[SensorManager.DATA_Z]
                    - mLastX
                    - mLastY
                    - mLastZ)
                    / gapOfTime) * 500);

            mLastX = event.values[SensorManager.DATA_X];
            mLastY = event.values[SensorManager.DATA_Y];
            mLastZ = event.values[SensorManager.DATA_Z];
        }

        // Mean of all five slots, including slots not yet written, which hold 0. The value
        // therefore ramps up over the first readings: 25, 0, 0, 0, 0 averages to 5.
        mSpeed = 0;

        for(int i = 0 ; i < mSpeeds.length ; i++)
            mSpeed += mSpeeds[i];

        mSpeed /= mSpeeds.length;

        // Keeps the shown value within the seek bar range of 0 to 255.
        if(mSpeed > 255)
            mSpeed = 255;

        // Requests a 100 ms vibration on every event while the average stays above the threshold,
        // not only when it first crosses it.
        if(mSpeed > mSeekbar.getProgress())
            ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);

        mValueShake.setText(Math.round(mSpeed) + "");
    }
}
