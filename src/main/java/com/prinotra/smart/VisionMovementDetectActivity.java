/*
 * Shows a full-screen camera preview with an overlay set to movement detection, a zoom slider, and
 * a button that switches between the back and front cameras. onCreate builds the whole view tree
 * in code and opens the camera. onResume opens it again with the stored facing, and onPause
 * releases it. The chosen camera and color index survive rotation through the saved-instance
 * bundle, under the keys that onCreate reads back.
 */
package com.prinotra.smart;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinotra.smart.db.ControlTable;

public class VisionMovementDetectActivity extends AppCompatActivity
{
	CameraView mCameraView;
	LinearLayout mLayout;
	/**
	 * 0 selects the back camera and 1 the front; onCreate, onResume and the switch button all test
	 * it the same way.
	 */
	int mCameraId = 0;
	int mColorIndex = ControlTable.COLORS.RGB.index;

	//***************************************************************************************
	// FLOW FUNCTION
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* for screen rotation */
		if(savedInstanceState != null)
		{
			mCameraId    = savedInstanceState.getInt("cameraId", 0);
			// No default is given here, so a bundle without this key yields 0, not the RGB index
			// used above.
			mColorIndex  = savedInstanceState.getInt("colorIndex");
		}

		setContentView(R.layout.preview_empty);

		// set up tool bar buttons
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
		setSupportActionBar(toolbar);                           // Setting toolbar as the ActionBar with setSupportActionBar() call
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

		// set full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mLayout = (LinearLayout) findViewById(R.id.root);
		mCameraView = new CameraView(this, mColorIndex, false);
		// If the chosen camera cannot be opened the activity closes itself. finish does not stop
		// onCreate, so the rest of the layout is still built.
		if(!mCameraView.openCamera(mCameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK))
			finish();

		final CameraDataView cameraDataView = new CameraDataView(getApplicationContext(), null, true);
		// The mode is set through a static call on the class, not on the instance created above.
		CameraDataView.setFunction(CameraDataView.FUNCTION_MOVEMENT_DETECT);

		final TextView curValue = new TextView(getApplicationContext());
		curValue.setText(String.format(getString(R.string.zoom_description), 0));
		curValue.setGravity(Gravity.CENTER);
		curValue.setTextColor(0xFFFFFFFF);	// text color

		final SeekBar seekbar = new SeekBar(getApplicationContext());
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		// The slider range is the camera's own zoom range, so progress goes to setZoom unchanged;
		// a camera reporting 10 gives positions 0 to 10.
		seekbar.setMax(mCameraView.getMaxZoom());
		seekbar.setPadding(20, 0, 20, 0);	// seekbar padding
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// This also fires for setProgress calls made in code, such as the reset in the
				// switch button, so the label and zoom stay in step.
				curValue.setText(String.format(getString(R.string.zoom_description), progress));
				mCameraView.setZoom(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		LinearLayout.LayoutParams layoutParams_wrap_center = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// This LayoutParams with weight 1 is shared by the min and max labels. They split the row
		// evenly, and their left and right gravity pins them to the two ends under the slider.
		layoutParams_wrap_center.weight = 1.0f;

		final TextView minValue = new TextView(getApplicationContext());
		minValue.setLayoutParams(layoutParams_wrap_center);
		minValue.setText("0");
		minValue.setGravity(Gravity.LEFT);
		minValue.setTextColor(0xFFFFFFFF);

		final TextView maxValue = new TextView(getApplicationContext());
		maxValue.setLayoutParams(layoutParams_wrap_center);
		maxValue.setText(mCameraView.getMaxZoom() + "");
		maxValue.setGravity(Gravity.RIGHT);
		maxValue.setTextColor(0xFFFFFFFF);

		LinearLayout labels = new LinearLayout(getApplicationContext());
		labels.setPadding(20, 0, 20, 0);	// seekbar padding
		labels.addView(minValue);
		labels.addView(maxValue);

		LinearLayout zoom = new LinearLayout(getApplicationContext());
		zoom.setOrientation(LinearLayout.VERTICAL);
		zoom.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		zoom.addView(curValue);
		zoom.addView(seekbar);
		zoom.addView(labels);

		LinearLayout zoomContainer = new LinearLayout(getApplicationContext());
		zoomContainer.setOrientation(LinearLayout.VERTICAL);
		zoomContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		zoomContainer.addView(zoom);

		final ImageView changeImageView = new ImageView(getApplicationContext());
		changeImageView.setImageResource(R.drawable.camera_mode);
		changeImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		changeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Resetting first drives onProgressChanged, so the label reads 0 and zoom goes
				// back to 0 before the other camera opens. The range is re-read afterwards because
				// the new camera may report a different maximum.
				seekbar.setProgress(0);

				if(mCameraId != 0) {
					mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
					mCameraId = 0;
				} else {
					mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
					mCameraId = 1;
				}

				maxValue.setText(mCameraView.getMaxZoom() + "");
				seekbar.setMax(mCameraView.getMaxZoom());
			}
		});

		LinearLayout buttonContainer = new LinearLayout(getApplicationContext());
		buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonContainer.addView(changeImageView);

		// add layout
		FrameLayout frameLayout = new FrameLayout(getApplicationContext());
		frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// FrameLayout draws children in the order they are added: preview at the back, then the
		// data overlay, then the switch button and zoom controls on top.
		frameLayout.addView(mCameraView);
		frameLayout.addView(cameraDataView);
		frameLayout.addView(buttonContainer);
		frameLayout.addView(zoomContainer);

		mLayout.addView(frameLayout);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The toolbar's up arrow, enabled in onCreate, closes this screen.
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		// This also runs right after onCreate, which has already opened the camera, and after
		// every return from onPause, which released it.
		if(!mCameraView.openCamera(mCameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK))
			finish();

		mCameraView.setColorIndex(mColorIndex);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Frees the camera whenever the screen leaves the foreground; onResume opens it again.
		mCameraView.releaseCamera();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("cameraId", mCameraId);
		outState.putInt("colorIndex", mColorIndex);
		super.onSaveInstanceState(outState);
	}
}
