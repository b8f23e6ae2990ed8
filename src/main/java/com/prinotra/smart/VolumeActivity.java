/*
 * Lets the user pick a music-stream volume on a slider and apply it with a button. The slider's
 * range comes from the stream's maximum volume and it starts at the current volume. Moving the
 * slider only updates the text; the volume changes only when the button is pressed.
 */
package com.prinotra.smart;

import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Screen with a slider over the music stream's volume range and a button that sets the volume to
 * the slider value.
 */
public class VolumeActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_empty);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The stream's maximum becomes the slider's top value, so any position is a valid volume
        // for this stream.
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        final TextView curValue = new TextView(getApplicationContext());
        curValue.setTextColor(Color.WHITE);
        // The label starts from the current volume, matching the slider's initial position.
        curValue.setText(String.format(getString(R.string.volume_description), current));
        curValue.setGravity(Gravity.CENTER);

        final SeekBar seekbar = new SeekBar(getApplicationContext());
        seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
        // The maximum is set before the progress so the current volume is not clipped to the
        // slider's default range.
        seekbar.setMax(max);
        seekbar.setProgress(current);
        seekbar.setPadding(20, 0, 20, 0);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates the text for every change, including changes made in code. The audio
                // level itself is left untouched here.
                curValue.setText(String.format(getString(R.string.volume_description), progress));
            }
        });

        Button preview = new Button(getApplicationContext());
        preview.setTextColor(Color.BLACK);
        preview.setText(R.string.preview);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the slider value to the music stream, and FLAG_SHOW_UI makes the system
                // show its volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekbar.getProgress(), AudioManager.FLAG_SHOW_UI);
            }
        });

        root.addView(curValue);
        root.addView(seekbar);
        root.addView(preview);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
