/*
 * Shows a live sound level taken from the microphone. MicrophoneInput is set up in onCreate,
 * started in onResume and stopped in onPause, and it passes each frame of samples to
 * processAudioFrame. That method computes the frame's RMS, smooths it with a first-order low-pass
 * filter, converts it to decibels and posts the value plus 20 to the UI thread for display.
 */
package com.prinotra.smart;

import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.smart.util.MicrophoneInput;
import com.prinotra.smart.util.MicrophoneInputListener;

import java.text.DecimalFormat;

public class SensorDecibelActivity extends AppCompatActivity implements MicrophoneInputListener {

    private int mSampleRate = 8000;
    private int mAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;

    /**
     * Latest level in decibels; the posted runnable reads this field when it runs, so it shows the
     * newest value rather than the one from its own frame.
     */
    double mRmsdB;
    private TextView mValueDecibel;

    private MicrophoneInput mSoundMeter;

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

        // This activity is the listener that receives the audio frames.
        mSoundMeter = new MicrophoneInput(this);
        mSoundMeter.setSampleRate( mSampleRate );
        mSoundMeter.setAudioSource(  mAudioSource );

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.root);
        mainLayout.setGravity( Gravity.TOP );

        TextView label = new TextView(getApplicationContext());
        label.setTextColor( Color.WHITE );
        label.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        label.setText( R.string.label_decibel_desc );

        LinearLayout linear = new LinearLayout( getApplicationContext() );
        linear.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
        linear.setGravity(Gravity.CENTER);
        linear.setOrientation(LinearLayout.VERTICAL);


        TextView viewValue = new TextView(getApplicationContext());
        viewValue.setTextColor(Color.WHITE);
        viewValue.setGravity(Gravity.CENTER);
        viewValue.setText(R.string.label_decibel);

        mValueDecibel = new TextView(getApplicationContext());
        mValueDecibel.setTextColor(Color.WHITE);
        mValueDecibel.setGravity(Gravity.CENTER);
        mValueDecibel.setTextSize(25);
        mValueDecibel.setText("0");

        linear.addView(viewValue);
        linear.addView(mValueDecibel);

        mainLayout.addView( label );
        mainLayout.addView(linear);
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

    protected void onResume()
    {
        // Start recording of audio for the meter
        mSoundMeter.start();

        super.onResume();
    }

    protected void onPause() {

        // Stop recording of audio
        mSoundMeter.stop();

        super.onPause();

    }

    double mRmsSmoothed;  // Temporally filtered version of the RMS.
    double mAlpha = 0.9;  // Coefficient of a first order low pass filter
    /**
     * Equals 2500 / 31622.78, about 0.0791; a smoothed RMS of 1000 gives 20·log10(79.06), about
     * 37.96 dB, which is displayed as 58.
     */
    double mGain = 2500/Math.pow(10, 4.5);

    @Override
    public void processAudioFrame(short[] audioFrame) {

        // Compute the RMS value. (Note that this does not remove DC).
        double rms = 0 ;
        for (int i = 0; i < audioFrame.length; i++) {
            // The product is computed in int; even -32768 squared is 2^30, which fits, and the sum
            // collects in a double.
            rms += audioFrame[i] * audioFrame[i];
        }
        // An empty frame gives 0/0 = NaN, which fails the rms > 0 test below and so reads as
        // silence.
        rms = rms/audioFrame.length;
        rms = Math.sqrt(rms);

        double rmsdB = 0;

        if(rms > 0) {
            // Compute a smoothed version for less flickering of the display.
            mRmsSmoothed = (mRmsSmoothed*mAlpha) + (1 - mAlpha)*rms;
            rmsdB =  20.0*Math.log10(mGain * mRmsSmoothed);
        } else {
            // Silence skips log10(0), which would be negative infinity, and leaves the smoothed
            // value unchanged; -20 displays as 0 after the offset.
            rmsdB = -20.0;
        }

        mRmsdB = rmsdB;

        // 무음이 계속되면 화면을 갱신하지 않는다
        if( "0".equals(mValueDecibel.getText().toString()) && rmsdB == -20.0 ) {
            return;
        }

        // 화면에 표시
        mValueDecibel.post(new Runnable() {

            @Override
            public void run() {
                // "##" shows no decimals, so 57.96 is displayed as "58".
                DecimalFormat format = new DecimalFormat("##");
                mValueDecibel.setText("" + format.format(mRmsdB + 20));
            }
        });
    }
}
