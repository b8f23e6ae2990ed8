/*
 * Builds a vibration preview screen in code: a label showing the current value, a slider from 0 to
 * MAX_VALUE, captions for both ends and a preview button, added to the layout's root in that
 * order. Moving the slider rewrites the label, and the button vibrates the device for ten times
 * the slider value in milliseconds.
 */
package com.prinotra.smart;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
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

public class VibrationActivity extends AppCompatActivity {

    /**
     * Sets both the slider maximum and the right-hand caption.
     */
    private static final int MAX_VALUE = 255;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_empty);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

        // 상태바 숨기기
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Toolbar 의 Back 버튼 (main 홈 상위 메뉴) 생성관련 [시작]
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);     // 업버튼 생성관련
        // Toolbar 의 Back 버튼 (main 홈 상위 메뉴) 생성관련 [끝]

        LinearLayout root = (LinearLayout) findViewById(R.id.root);

        final TextView curValue = new TextView(getApplicationContext());
        curValue.setTextColor(Color.WHITE);
        // Starts at 0 to match the slider's initial progress, formatted with the
        // vibration_description string.
        curValue.setText(String.format(getString(R.string.vibration_description), 0));
        curValue.setGravity(Gravity.CENTER);

        final SeekBar seekbar = new SeekBar(getApplicationContext());
        seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
        seekbar.setMax(MAX_VALUE);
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
                // Runs for user drags and for code changes alike, so the label always matches the
                // slider.
                curValue.setText(String.format(getString(R.string.vibration_description), progress));
            }
        });

        // Both captions share weight 1, so they split the row equally and the left and right
        // gravity puts them at the two ends.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;

        TextView minValue = new TextView(getApplicationContext());
        minValue.setTextColor(Color.WHITE);
        minValue.setLayoutParams(params);
        minValue.setText(Integer.toString(0));
        minValue.setGravity(Gravity.LEFT);

        TextView maxValue = new TextView(getApplicationContext());
        maxValue.setTextColor(Color.WHITE);
        maxValue.setLayoutParams(params);
        maxValue.setText(Integer.toString(MAX_VALUE));
        maxValue.setGravity(Gravity.RIGHT);

        LinearLayout labels = new LinearLayout(getApplicationContext());
        labels.setPadding(20, 0, 20, 0);
        labels.addView(minValue);
        labels.addView(maxValue);

        Button preview = new Button(getApplicationContext());
        preview.setTextColor(Color.BLACK);
        preview.setText(R.string.preview);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    int value = seekbar.getProgress();
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // The slider value is scaled by 10 into milliseconds; 100 gives a 1000 ms
                    // vibration and 255 gives 2550 ms.
                    v.vibrate(value * 10);
                } catch (NumberFormatException e) {

                }
            }
        });

        root.addView(curValue);
        root.addView(seekbar);
        root.addView(labels);
        root.addView(preview);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        switch( id ){
            // Consumes the up button by closing the screen; any other item goes to the superclass.
            case android.R.id.home:
                // Toolbar 의 back 키 눌렀을 때 동작
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
