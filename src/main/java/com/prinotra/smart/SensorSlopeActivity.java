/*
 * Shows how far the device is tilted toward the up, down, left and right edges of the screen, in
 * whole degrees from 0 to 90. Accelerometer and magnetometer readings arrive in onSensorChanged,
 * and the latest of each is kept in its own field. Once both exist, SensorManager combines them
 * into a rotation matrix and then into pitch and roll. Those angles are mapped to the four screen
 * directions according to the current display rotation and written into four text views built in
 * onCreate. Listeners are registered in onResume and removed in onPause, and a check box can lock
 * the screen to its current orientation.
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
import android.widget.TextView;

public class SensorSlopeActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Both sensors are needed, because the rotation matrix in onSensorChanged is built from a
     * gravity vector and a magnetic vector.
     */
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private SensorManager mSensorManager;

    private CheckBox mFixOrientation;
    /**
     * Value labels for the four directions. For each axis, one label of the pair shows the tilt
     * and the other shows 0.
     */
    private TextView mValueU;
    private TextView mValueL;
    private TextView mValueR;
    private TextView mValueD;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView
        setContentView(R.layout.preview_empty);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // root
        LinearLayout root = (LinearLayout)findViewById(R.id.root);
        // Top gravity keeps the check box row at the top, while the mid area fills the rest of the
        // screen.
        root.setGravity(Gravity.TOP);

        // top area layout
        LinearLayout top = new LinearLayout(getApplicationContext());
        top.setGravity(Gravity.CENTER);

        // 회전방향고정 checkbox
        mFixOrientation = new CheckBox(getApplicationContext());
        mFixOrientation.setButtonDrawable(R.drawable.checkbox_white);
        mFixOrientation.setTextColor(Color.WHITE);
        mFixOrientation.setText( getString(R.string.label_fix_orientation));
        mFixOrientation.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Locks to the orientation the screen has now by choosing between the normal and
                // reversed constant from the display rotation. Below API 8 only the normal
                // constants are used.
                if ( isChecked ) {

                    int orientation = getResources().getConfiguration().orientation;

                    if ( Configuration.ORIENTATION_PORTRAIT == orientation ) {
                        if (Build.VERSION.SDK_INT < 8) {
                            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                        }
                        else {
                            int rotation = getWindowManager().getDefaultDisplay().getRotation();
                            // A portrait configuration with rotation 90 or 180 is locked as
                            // reverse portrait; rotation 0 or 270 locks normal portrait.
                            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                                setRequestedOrientation( android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
                            } else {
                                setRequestedOrientation( android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                            }
                        }
                    } else if ( Configuration.ORIENTATION_LANDSCAPE == orientation ) {
                        if (Build.VERSION.SDK_INT < 8) {
                            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                        } else {
                            int rotation = getWindowManager().getDefaultDisplay().getRotation();
                            // In landscape, rotation 0 or 90 locks normal landscape and rotation
                            // 180 or 270 locks reverse landscape.
                            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                            } else {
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
        top.addView(mFixOrientation);

        // top layout add
        root.addView(top);

        // mid area layout
        LinearLayout mid = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT in both directions lets the mid block take the rest of root, so its centred
        // content sits in the middle of the screen.
        mid.setLayoutParams(lParam);
        mid.setGravity(Gravity.CENTER);
        mid.setOrientation(LinearLayout.VERTICAL);

        // mid(up)
        TextView labelU = new TextView(getApplicationContext());
        labelU.setTextColor(Color.WHITE);
        labelU.setGravity(Gravity.CENTER);
        labelU.setText(R.string.label_up_value);

        mValueU = new TextView(getApplicationContext());
        mValueU.setTextColor(Color.WHITE);
        mValueU.setGravity(Gravity.CENTER);
        mValueU.setTextSize(25);

        // mid(left)
        TextView labelL = new TextView(getApplicationContext());
        labelL.setTextColor(Color.WHITE);
        labelL.setGravity(Gravity.CENTER);
        labelL.setText(R.string.label_left_value);

        mValueL = new TextView(getApplicationContext());
        mValueL.setTextColor(Color.WHITE);
        mValueL.setGravity(Gravity.CENTER);
        mValueL.setTextSize(25);

        // mid layout(left)
        LinearLayout midLeft = new LinearLayout(getApplicationContext());        
        // This 50 px right padding, together with the left padding on the right column, keeps the
        // left and right values apart around the centre.
        midLeft.setPadding(0, 0, 50, 0);
        midLeft.setGravity(Gravity.CENTER);
        midLeft.setOrientation(LinearLayout.VERTICAL);
        midLeft.addView(labelL);
        midLeft.addView(mValueL);

        // mid(right)
        TextView labelR = new TextView(getApplicationContext());
        labelR.setTextColor(Color.WHITE);
        labelR.setGravity(Gravity.CENTER);
        labelR.setText(R.string.label_right_value);

        mValueR = new TextView(getApplicationContext());
        mValueR.setTextColor(Color.WHITE);
        mValueR.setGravity(Gravity.CENTER);
        mValueR.setTextSize(25);

        // mid layout(right)
        LinearLayout midRight = new LinearLayout(getApplicationContext());        
        midRight.setPadding(50, 0, 0, 0);
        midRight.setGravity(Gravity.CENTER);
        midRight.setOrientation(LinearLayout.VERTICAL);
        midRight.addView(labelR);
        midRight.addView(mValueR);

        // mid layout(left/right)
        LinearLayout midLR = new LinearLayout(getApplicationContext());        
        midLR.setGravity(Gravity.CENTER);
        midLR.setOrientation(LinearLayout.HORIZONTAL);
        midLR.addView(midLeft);
        midLR.addView(midRight);

        // mid(down)
        TextView labelD = new TextView(getApplicationContext());
        labelD.setTextColor(Color.WHITE);
        labelD.setGravity(Gravity.CENTER);
        labelD.setText(R.string.label_down_value);

        mValueD = new TextView(getApplicationContext());
        mValueD.setTextColor(Color.WHITE);
        mValueD.setGravity(Gravity.CENTER);
        mValueD.setTextSize(25);

        // mid layout
        mid.addView(labelU);
        mid.addView(mValueU);
        mid.addView(midLR);
        mid.addView(labelD);
        mid.addView(mValueD);

        // mid layout add
        root.addView(mid);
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
        // Both sensors report to this one listener, and onSensorChanged tells them apart by sensor
        // type.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // A single call removes both registrations made in onResume.
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        //Do nothing
    }

    /**
     * Latest reading of each sensor. Each stays null until that sensor first reports, and the
     * calculation waits until both are set.
     */
    float[] mGravity;
    float[] mGeomagnetic;

    @Override
    public void onSensorChanged(SensorEvent event) {

    	// A copy is taken because the framework may reuse the event's values array for later
    	// events, while these arrays are kept in fields across events.
    	float[] values = event.values.clone();

        if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
            mGravity = values;
        }
        if ( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ) {
            mGeomagnetic = values;
        }
        // Nothing is shown until both readings have arrived. After that, every event from either
        // sensor recomputes the angles using the newest stored value of the other.
        if ( mGravity != null && mGeomagnetic != null ) {
            float R[] = new float[9];
            float I[] = new float[9];

            // getRotationMatrix returns false when the two vectors cannot give an orientation, for
            // instance near free fall. The labels then keep their last values.
            if ( SensorManager.getRotationMatrix( R, I, mGravity, mGeomagnetic ) ) {
                float orientation[] = new float[3];

                SensorManager.getOrientation( R, orientation );

                // orientation contains: azimuth, pitch and roll
                //   azimuth(data[0]) :    -180 ~ 180
                //   pitch(data[1])   :      90 ~ -90
                //   roll(data[2])    :     180 ~ -180

                // 센서값 radian -> degree, 0~90, 0~-90으로 변환
            	float pitch = (float)(orientation[1] * (180/Math.PI));
                float roll = (float)(orientation[2] * (180/Math.PI));

                // +-90 제한.
                if (pitch > 90) pitch = 90;
                else if (pitch < -90) pitch = -90;

                // Per the ranges noted above, pitch already stays within ±90, but roll can reach
                // ±180, so this clamp matters there: a roll of 135 is shown as 90.
                if (roll > 90) roll = 90;
                else if (roll < -90) roll = -90;

                // 단말기 화면 방향에 따라서 처리
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // Each direction shows the size of one side of an angle. A negative angle goes to
                // one direction and a positive angle to the opposite one, and the unused side
                // shows 0.
                int value_up;
                int value_down;
                int value_left;
                int value_right;
                switch ( rotation ) {
                // In normal portrait, negative pitch shows as up and positive as down, while
                // positive roll shows as left. The int cast truncates toward zero: a pitch of
                // -30.7 becomes -30, giving up 30 and down 0, and a roll of 12.4 gives left 12 and
                // right 0.
                case Surface.ROTATION_0:
                    // Portrait Top
                	value_up = pitch < 0 ? (int)pitch * (-1) : 0;
                	value_down = pitch > 0 ? (int)pitch : 0;
                	mValueU.setText( Integer.toString(value_up) );
                    mValueD.setText( Integer.toString(value_down) );

                    value_left = roll > 0 ? (int)roll : 0;
                    value_right = roll < 0 ? (int)roll * (-1) : 0;
                    mValueL.setText( Integer.toString(value_left) );
                    mValueR.setText( Integer.toString(value_right) );
                    break;
                // At rotation 90 the screen is turned, so roll drives up and down and pitch drives
                // left and right. Negative roll shows as up and negative pitch as left.
                case Surface.ROTATION_90:
                    // Landscape Left Side Up
                    value_up = roll < 0 ? (int)roll * (-1) : 0 ;
                    value_down = roll > 0 ? (int)roll : 0 ;
                    mValueU.setText( Integer.toString(value_up) );
                    mValueD.setText( Integer.toString(value_down) );

                    value_left = pitch < 0 ? (int)pitch * (-1) : 0;
                    value_right = pitch > 0 ? (int)pitch : 0;
                    mValueL.setText( Integer.toString(value_left) );
                    mValueR.setText( Integer.toString(value_right) );
                    break;
                // Upside-down portrait uses the same axes as rotation 0 with every sign flipped:
                // positive pitch shows as up and negative roll as left.
                case Surface.ROTATION_180:
                    // Portrait Bottom
                    value_up = pitch > 0 ? (int)pitch : 0;
                	value_down = pitch < 0 ? (int)pitch * (-1) : 0;
                	mValueU.setText( Integer.toString(value_up) );
                    mValueD.setText( Integer.toString(value_down) );

                    value_left = roll < 0 ? (int)roll * (-1) : 0;
                    value_right = roll > 0 ? (int)roll : 0;
                    mValueL.setText( Integer.toString(value_left) );
                    mValueR.setText( Integer.toString(value_right) );
                    break;
                // Rotation 270 mirrors rotation 90: positive roll shows as up and positive pitch
                // as left.
                case Surface.ROTATION_270:
                    // Landscape Right Side Up
                    value_up = roll > 0 ? (int)roll : 0 ;
                    value_down = roll < 0 ? (int)roll * (-1) : 0 ;
                    mValueU.setText( Integer.toString(value_up) );
                    mValueD.setText( Integer.toString(value_down) );

                    value_left = pitch > 0 ? (int)pitch : 0;
                    value_right = pitch < 0 ? (int)pitch * (-1) : 0;
                    mValueL.setText( Integer.toString(value_left) );
                    mValueR.setText( Integer.toString(value_right) );
                    break;
                }
            }
        }
    }
}
