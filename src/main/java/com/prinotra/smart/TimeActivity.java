/*
 * Shows the current local time in two stacked white labels, one as minutes since midnight and one
 * as HH:mm, and refreshes both once a second while the activity is in the foreground. onCreate
 * builds the labels and the Handler. onResume sets mRun and runs mRunnable once. The runnable
 * updates both labels and reposts itself to the Handler for as long as mRun stays true. onPause
 * clears mRun, so the chain ends after the next tick.
 */
package com.prinotra.smart;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeActivity extends AppCompatActivity {

	// Variables
	Handler mHandler;
	TextView mTextViewMin, mTextViewDate;
	/**
	 * Start empty, so the labels show nothing until the first tick in onResume fills them.
	 */
	String mDate = "";
	String mMin = "";
	/**
	 * Checked by mRunnable after each update to decide whether to schedule the next tick.
	 */
	boolean mRun = false;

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

		// Init timer
		mHandler = new Handler();

		// Init linearlayout and textviews
		LinearLayout layout = (LinearLayout) findViewById(R.id.root);
		mTextViewMin = new TextView(this.getApplicationContext());
		mTextViewMin.setTextColor(Color.WHITE);
		mTextViewMin.setGravity(Gravity.CENTER);
		mTextViewMin.setTextSize(50);
		mTextViewMin.setText(mMin);
		layout.addView(mTextViewMin);

		mTextViewDate = new TextView(this.getApplicationContext());
		mTextViewDate.setTextColor(Color.WHITE);
		mTextViewDate.setGravity(Gravity.CENTER);
		mTextViewDate.setTextSize(25);
		mTextViewDate.setText(mDate);
		layout.addView(mTextViewDate);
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

	@Override
	protected void onResume() {
		mRun = true;
		// Running the runnable directly fills the labels immediately instead of after a one-second
		// delay, and the run starts the repeating schedule.
		mRunnable.run();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mRun = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Timer function
	Runnable mRunnable = new Runnable() {
		// Reads the clock once per tick, so both labels are built from the same instant.
		public void run() {

			// Set mins
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			// For example, 14:05 gives 14 * 60 + 5 = 845, shown as "845 mins"; the value ranges
			// from 0 to 1439.
			int mins = hour * 60 + min;
			mMin = String.format("%d mins", mins);
			mTextViewMin.setText(mMin);

			// Set date
			SimpleDateFormat dateFormat = new SimpleDateFormat("( HH:mm )");
			// Formats the same Calendar that was read above, so the HH:mm text always matches the
			// minute count.
			mDate = dateFormat.format(cal.getTime());
			mTextViewDate.setText(mDate);

			// Post timer
			if(mRun)
				mHandler.postDelayed(this, 1000);
		}
	};
}
