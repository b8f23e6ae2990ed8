/*
 * Lets the user pick a duration in seconds, from 0 up to 18 hours, using a seek bar, and shows
 * that value as a total and as hours, minutes and seconds. The seek bar's listener is the only
 * place the label text is recomputed. The four step buttons change the value only through
 * setProgress, which triggers that same listener, so the label stays in sync whichever control is
 * used. The views are created in code and added to the root layout: label, seek bar, min/max
 * captions, then the step-button row.
 */
package com.prinotra.smart;

import android.graphics.Color;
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

public class TimerActivity extends AppCompatActivity {

	/**
	 * 60 * 60 * 18 = 64800 seconds, i.e. 18 hours; this is both the seek bar maximum and the
	 * right-hand caption.
	 */
	private static final int MAX_VALUE = 60 * 60 * 18;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_empty);

		// Set toolbar and hide status bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		LinearLayout layout = (LinearLayout) findViewById(R.id.root);

		final TextView curValue = new TextView(this.getApplicationContext());
		curValue.setTextColor(Color.WHITE);
		// The initial text is set by hand because the listener has not fired yet; the format takes
		// four integers in order: total seconds, hours, minutes, seconds.
		curValue.setText(String.format(getString(R.string.timer_description), 0, 0, 0, 0));
		curValue.setGravity(Gravity.CENTER);

		final SeekBar seekbar = new SeekBar(this.getApplicationContext());
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		seekbar.setMax(MAX_VALUE);
		seekbar.setPadding(20, 0, 20, 0);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Splits the total into hours, minutes and seconds. For example, 3725 gives h = 1,
				// m = (3725 - 3600) / 60 = 2, s = 3725 % 60 = 5.
				int h = progress / 3600;
				int m = (progress - (h * 60 * 60)) / 60;
				int s = progress % 60;
				curValue.setText(String.format(getString(R.string.timer_description), progress, h, m, s));
			}
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});

		// A single params object with weight 1 is shared by the captions and the buttons, so the
		// views in each row split the width equally.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.weight = 1;

		TextView startValue = new TextView(this.getApplicationContext());
		startValue.setTextColor(Color.WHITE);
		startValue.setLayoutParams(param);
		startValue.setText("0");
		startValue.setGravity(Gravity.LEFT);

		TextView endValue = new TextView(this.getApplicationContext());
		endValue.setTextColor(Color.WHITE);
		endValue.setLayoutParams(param);
		endValue.setText(String.valueOf(MAX_VALUE));
		endValue.setGravity(Gravity.RIGHT);

		LinearLayout labelLayout = new LinearLayout(this.getApplicationContext());
		labelLayout.setPadding(20, 0, 20, 0);
		labelLayout.addView(startValue);
		labelLayout.addView(endValue);

		Button minusOne = new Button(this.getApplicationContext());
		minusOne.setTextColor(Color.BLACK);
		minusOne.setText("-1");
		minusOne.setLayoutParams(param);
		minusOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// SeekBar clamps setProgress to the range 0..MAX_VALUE, so stepping below 0 or
				// above the maximum stops at the bound; the change still runs onProgressChanged,
				// which refreshes the label.
				seekbar.setProgress(seekbar.getProgress() - 1);
			}
		});

		Button plusOne = new Button(this.getApplicationContext());
		plusOne.setTextColor(Color.BLACK);
		plusOne.setText("+1");
		plusOne.setLayoutParams(param);
		plusOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				seekbar.setProgress(seekbar.getProgress() + 1);
			}
		});

		Button minusTen = new Button(this.getApplicationContext());
		minusTen.setTextColor(Color.BLACK);
		minusTen.setText("-10");
		minusTen.setLayoutParams(param);
		minusTen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				seekbar.setProgress(seekbar.getProgress() - 10);
			}
		});

		Button plusTen = new Button(this.getApplicationContext());
		plusTen.setTextColor(Color.BLACK);
		plusTen.setText("+10");
		plusTen.setLayoutParams(param);
		plusTen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				seekbar.setProgress(seekbar.getProgress() + 10);
			}
		});

		LinearLayout stepLayout = new LinearLayout(this.getApplicationContext());
		stepLayout.setPadding(20, 0, 20, 0);
		stepLayout.addView(minusTen);
		stepLayout.addView(minusOne);
		stepLayout.addView(plusOne);
		stepLayout.addView(plusTen);

		// The order in which views are added here sets their order inside the root layout.
		layout.addView(curValue);
		layout.addView(seekbar);
		layout.addView(labelLayout);
		layout.addView(stepLayout);
	}

	/**
	 * Finishes the activity when the Home/Up button is pressed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
