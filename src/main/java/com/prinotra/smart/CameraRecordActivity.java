/*
 * Full-screen camera screen with a live preview, a zoom bar, a front/back switch and a start/stop
 * record button, all built in code on top of a CameraView. The camera is opened in onCreate so the
 * zoom range can be read, released in onPause and reopened in onResume, and the chosen camera id
 * is saved so recreation restores the same camera. While recording, the switch button is hidden.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

public class CameraRecordActivity extends AppCompatActivity {

	Activity mActivity;

	LinearLayout mLayout;

	// CameraView Class
	CameraView mCameraView;

	// Camera Parameter
    Camera mCamera;
    SurfaceHolder mHolder;

	int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	
	/**
	 * Tracks whether recording is active; the record button flips it and passes it to the
	 * CameraView.
	 */
	boolean mRecord = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;

		if(savedInstanceState != null) {
			// Falls back to 0, which is CAMERA_FACING_BACK.
			mCameraId = savedInstanceState.getInt("cameraId", 0);
		}

		// init Views
		setContentView(R.layout.preview_empty);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mLayout = (LinearLayout) findViewById(R.id.root);

		mCameraView = new CameraView(mActivity, false);

		// The camera mCameraId names is opened so getMaxZoom has a camera to query. onResume
		// reopens it. finish() only schedules the close, so the rest of onCreate still runs.
		if(!mCameraView.openCamera(mCameraId)) {
			finish();
		}

		final TextView curValue = new TextView(getApplicationContext());
		// Starts the label at zoom 0 to match the seek bar's initial progress.
		String strCurrent = String.format(getString(R.string.zoom_description), 0);
		curValue.setText(strCurrent);
		curValue.setGravity(Gravity.CENTER);

		final SeekBar seekbar = new SeekBar(getApplicationContext());
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		// The camera opened above supplies the upper zoom limit, so progress stays within the
		// range it supports.
		seekbar.setMax(mCameraView.getMaxZoom());

		seekbar.setPadding(20, 0, 20, 0);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				String strCurrent = String.format(getString(R.string.zoom_description), progress);
				curValue.setText(strCurrent);
				// Progress is used directly as the camera zoom level, so the label and the zoom
				// always show the same number.
				mCameraView.setZoom(progress);
			}
		});

		// Both range labels share these params with weight 1, so they split the row, with the low
		// value on the left and the high value on the right.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;

		TextView zoomLevelLow = new TextView(getApplicationContext());
		zoomLevelLow.setLayoutParams(params);
		zoomLevelLow.setText("0");
		zoomLevelLow.setGravity(Gravity.LEFT);

		final TextView zoomLevelHigh = new TextView(getApplicationContext());
		zoomLevelHigh.setLayoutParams(params);
		zoomLevelHigh.setText("" + mCameraView.getMaxZoom());
		zoomLevelHigh.setGravity(Gravity.RIGHT);

		final ImageView change = new ImageView(getApplicationContext());
		change.setImageResource(R.drawable.camera_mode);
		change.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Resetting first fires onProgressChanged when progress was not 0, setting the
				// label and the currently open camera to zoom 0 before the other camera is opened.
				seekbar.setProgress(0);
				// Any id other than back switches to back, so the toggle always lands on one of
				// the two facings.
				if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
					mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
					mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

				} else {
					mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
					mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				}

				// The maximum is refreshed from the newly opened camera because front and back
				// cameras can differ in zoom range.
				zoomLevelHigh.setText("" + mCameraView.getMaxZoom());
				seekbar.setMax(mCameraView.getMaxZoom());

			}
		});


		LinearLayout camera_filp_layout = new LinearLayout(getApplicationContext());
		camera_filp_layout.setGravity(Gravity.CENTER_HORIZONTAL);
		camera_filp_layout.addView(change);
		camera_filp_layout.setWeightSum(1.0f);


		LinearLayout settingLayout = new LinearLayout(getApplicationContext());
		settingLayout.setPadding(20, 0, 20, 0);
		settingLayout.addView(zoomLevelLow);
		settingLayout.addView(zoomLevelHigh);


		final Button record = new Button(getApplicationContext());
		record.setTextColor(Color.BLACK);
		record.setText("START");
		record.getBackground().setAlpha(200);

		record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The flag is flipped before CameraView is told, so record always receives the new
				// state.
				mRecord = !mRecord;
				mCameraView.record(mRecord);
				if(mRecord) {
					// Hiding the switch button prevents changing cameras while recording.
					change.setVisibility(View.INVISIBLE);
					((Button) arg0).setText("STOP");
				} else {
					change.setVisibility(View.VISIBLE);
					((Button) arg0).setText("START");
				}

			}
		});

		LinearLayout bottom = new LinearLayout(getApplicationContext());
		bottom.setOrientation(LinearLayout.VERTICAL);
		bottom.setGravity(Gravity.BOTTOM);
		bottom.addView(curValue);
		bottom.addView(seekbar);
		bottom.addView(settingLayout);
		bottom.addView(record);

		// The frame stacks the preview, the switch button and the bottom controls, so the controls
		// draw over the preview.
		FrameLayout mainLayout = new FrameLayout(getApplicationContext());
		mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainLayout.addView(mCameraView);
		mainLayout.addView(camera_filp_layout);
		mainLayout.addView(bottom);
		mLayout.addView(mainLayout);


		Toast.makeText(getApplicationContext(), getString(R.string.camera_record_description), Toast.LENGTH_LONG).show();

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow closes the screen.
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onResume() {
		// Maps the saved id to front or back; the camera is released on pause, so it must be
		// reopened each time the activity resumes.
		if(!mCameraView.openCamera(mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
			finish();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Frees the camera whenever the activity leaves the foreground; onResume opens it again.
		mCameraView.releaseCamera();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so onCreate can reopen the same camera after the activity is recreated.
		outState.putInt("cameraId", mCameraId);
		super.onSaveInstanceState(outState);
	}
}
