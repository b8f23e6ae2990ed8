/*
 * Displays the latest reading of one hardware sensor as text under a label. Subclasses choose the
 * sensor type, the label and how a reading's values become text, and the rest of the screen is
 * shared. onCreate looks up the default sensor and builds the views. onResume starts delivery only
 * when that sensor exists, each event is formatted into the value text, and onPause stops
 * delivery. On a device without the sensor, the value text shows a not-supported message and
 * nothing replaces it.
 */
package com.prinotra.smart;

import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the light sensor's reading in whole lux, as the runtime reports it at 10270.
 */
public class SensorLightActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Kept as fields because onResume and onPause register and unregister with the same manager,
     * sensor and listener.
     */
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private TextView mValue;

    protected int getSensorType() {
        return Sensor.TYPE_LIGHT;
    }

    protected int getLabel() {
        return R.string.sensor_light;
    }

    /** The value shown for a reading. */
    protected String getValue(float[] values) {
        // Math.round on a float gives an int, so a reading of 12.5 shows as "13 lux".
        return Math.round(values[0]) + " lux";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_empty);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Null when the device has no sensor of this type, which later disables registration.
        mSensor = mSensorManager.getDefaultSensor(getSensorType());

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.root);
        mainLayout.setGravity(Gravity.CENTER);

        TextView label = new TextView(getApplicationContext());
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setText(getLabel());

        mValue = new TextView(getApplicationContext());
        mValue.setTextColor(Color.WHITE);
        mValue.setGravity(Gravity.CENTER);
        mValue.setTextSize(25);
        // Without a sensor the value text keeps this message, because no events ever arrive to
        // overwrite it.
        if (mSensor == null)
            mValue.setText(R.string.not_support_the_device);

        mainLayout.addView(label);
        mainLayout.addView(mValue);
    }

    @Override
    protected void onResume() {
        // Registration happens on every resume and only for an existing sensor.
        if (mSensor != null)
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Runs on every pause so readings stop while the screen is hidden.
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        mValue.setText(getValue(event.values));
    }

    /**
     * Accuracy changes do not affect what is shown.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
