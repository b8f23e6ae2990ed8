/*
 * Builds the capture screen in code over a CameraView. A facing switch sits at the top, and a zoom
 * label, seek bar and capture button sit at the bottom, layered in a FrameLayout added to
 * preview_empty's root. The camera opens in onResume and is released in onPause, and the chosen
 * facing is kept across recreation. In result mode, mWaitForPicture polls every 100 ms on the main
 * handler after a capture starts, until the view has a saved path; it then returns the file name
 * and finishes, and onPause cancels the poll.
 */
package com.prinotra.smart;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

/**
 * Takes a still photo through CameraView, with zoom and the back/front switch. Started for a
 * result (extra "startActivityForResult") it saves into IMAGE_DIR and returns the file's name as
 * "savedFilePath"; on its own it saves into CAPTURED_DIR with a media-store row.
 */
public class CameraCaptureActivity extends AppCompatActivity {

	CameraView mCameraView;
	/**
	 * Current facing; saved in onSaveInstanceState and read back in onCreate, with 0 when the key
	 * is missing.
	 */
	int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	boolean mForResult;
	final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			mCameraId = savedInstanceState.getInt("cameraId", 0);
		mForResult = getIntent().getBooleanExtra("startActivityForResult", false);

		setContentView(R.layout.preview_empty);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mCameraView = new CameraView(this, false);
		// Opens the back camera here; onResume reopens with mCameraId, which may differ after
		// recreation. finish does not return, so the rest of onCreate still runs when opening
		// fails.
		if (!mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK))
			finish();

		final TextView curValue = new TextView(getApplicationContext());
		curValue.setText(String.format(getString(R.string.zoom_description), 0));
		curValue.setGravity(Gravity.CENTER);
		final SeekBar seekbar = new SeekBar(getApplicationContext());
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		// The zoom range comes from the open camera and is set again after each switch.
		seekbar.setMax(mCameraView.getMaxZoom());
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
				curValue.setText(String.format(getString(R.string.zoom_description), progress));
				mCameraView.setZoom(progress);
			}
		});

		ImageView change = new ImageView(getApplicationContext());
		change.setImageResource(R.drawable.camera_mode);
		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zoom goes back to 0 before the switch, since the old value may lie outside the
				// new camera's range.
				seekbar.setProgress(0);
				mCameraId = mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
				mCameraView.openCamera(mCameraId);
				seekbar.setMax(mCameraView.getMaxZoom());
			}
		});
		LinearLayout top = new LinearLayout(getApplicationContext());
		top.setGravity(Gravity.CENTER_HORIZONTAL);
		top.addView(change);

		Button capture = new Button(getApplicationContext());
		capture.setTextColor(Color.BLACK);
		capture.setText(R.string.camera_capture);
		capture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared so the poll waits for this capture's path and not an earlier one.
				mCameraView.mSavedFilePath = null;
				// The poll starts only when capture reports success and the activity was started
				// for a result.
				if (mCameraView.capture(!mForResult, mForResult) && mForResult)
					mHandler.post(mWaitForPicture);
			}
		});

		LinearLayout bottom = new LinearLayout(getApplicationContext());
		bottom.setOrientation(LinearLayout.VERTICAL);
		bottom.setGravity(Gravity.BOTTOM);
		bottom.addView(curValue);
		bottom.addView(seekbar);
		bottom.addView(capture);

		FrameLayout mainLayout = new FrameLayout(getApplicationContext());
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mainLayout.addView(mCameraView);
		mainLayout.addView(top);
		mainLayout.addView(bottom);
		((LinearLayout) findViewById(R.id.root)).addView(mainLayout);
	}

	/** Returns the picture once CameraView has written it. */
	private final Runnable mWaitForPicture = new Runnable() {
		@Override
		public void run() {
			// Keeps waiting until the view can capture again and a path has been set.
			if (!mCameraView.mCanCapture || mCameraView.mSavedFilePath == null) {
				mHandler.postDelayed(this, 100);
				return;
			}
			Intent intent = new Intent();
			// Only the file name is returned, without its directory.
			intent.putExtra("savedFilePath", new File(mCameraView.mSavedFilePath).getName());
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Reopens the camera before super.onResume; a failure closes the screen.
		if (!mCameraView.openCamera(mCameraId))
			finish();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops the poll so no result is set while the camera is released.
		mHandler.removeCallbacks(mWaitForPicture);
		mCameraView.releaseCamera();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("cameraId", mCameraId);
		super.onSaveInstanceState(outState);
	}
}
