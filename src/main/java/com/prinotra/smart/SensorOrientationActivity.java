/*
 * Shows the compass heading in whole degrees. The activity registers for the accelerometer and the
 * magnetometer in onResume and unregisters in onPause. onSensorChanged keeps the latest reading
 * from each sensor, and once both exist it builds a rotation matrix, takes the azimuth, maps it to
 * the range 0–360 and writes it to mValue.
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

public class SensorOrientationActivity extends AppCompatActivity implements SensorEventListener {

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;

    private TextView mValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView( R.layout.preview_empty );
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon( getResources().getDrawable( R.drawable.ico_menu ) );

        /*
        실행중인 앱 밑에 status Bar (액션바 아닌종... 와이파이 시간 표시되는 애)를 나타나지 않게 한다
         */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Accelerometer and magnetometer sensors
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null on devices that lack the sensor type.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.root);
        mainLayout.setGravity( Gravity.TOP );

        TextView label = new TextView(getApplicationContext());
        label.setTextColor( Color.WHITE );
        label.setText(getString(R.string.label_orientation_desc));
        label.setGravity(Gravity.CENTER);
        mainLayout.addView(label);

        LinearLayout linear = new LinearLayout( getApplicationContext() );
        linear.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
        linear.setGravity(Gravity.CENTER);
        linear.setOrientation(LinearLayout.VERTICAL);


        label = new TextView(getApplicationContext());
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setText(R.string.label_orientation);

        mValue = new TextView(getApplicationContext());
        mValue.setTextColor(Color.WHITE);
        mValue.setGravity(Gravity.CENTER);
        mValue.setTextSize(25);

        linear.addView(label);
        linear.addView(mValue);

        mainLayout.addView(linear);
    }

    protected void onResume()
    {
        // Both sensors share this one listener, so onSensorChanged tells them apart by sensor
        // type.
        mSensorManager.registerListener( this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME );
        mSensorManager.registerListener( this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME );
        super.onResume();
    }

    protected void onPause() {
        // One call removes both registrations.
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    /**
     * These readings are kept across pause and resume, so the first events after resuming pair a
     * fresh reading with the other sensor's last one.
     */
    float []mGravity;
    float []mGeomagnetic;

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Copy the sensor values
        final float[] values;

        // The array is copied because the framework may reuse event.values for later events.
        values = event.values.clone();

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            mGravity = values;
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mGeomagnetic = values;

        // No heading is shown until each sensor has reported at least once.
        if (mGravity != null && mGeomagnetic != null) {
            float Ro[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(Ro, I, mGravity, mGeomagnetic);
            // getRotationMatrix returns false when it cannot compute a matrix, for example in free
            // fall; the display then keeps its last value.
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(Ro, orientation);

                // getOrientation gives the azimuth in radians from -π to π, so this value falls
                // between -180 and 180.
                float azimuth = (float) Math.toDegrees(orientation[0]); // orientation contains: azimuth, pitch and roll
                // A negative heading wraps around: -90 becomes 270.
                if(azimuth < 0) azimuth += 360;

                // The cast truncates toward zero, so 270.8 is shown as 270.
                mValue.setText(Integer.toString((int) azimuth ));
            }
        }
    }

    /* Action Bar */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
