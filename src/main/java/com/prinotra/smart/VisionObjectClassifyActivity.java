/*
 * Shows the camera preview with an overlay set to object classification, plus a slider for the
 * minimum confidence threshold. The overlay gets the model and label pair from the app's database
 * directory when both files exist, and null otherwise. The slider writes straight into the static
 * TensorFlowImageClassifier.THRESHOLD, and onDestroy saves that value as text to a file in the
 * same directory. The camera is opened in onResume and released in onPause. The camera facing and
 * color index are kept across rotation in the saved bundle.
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

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.db.ControlTable;
import com.prinotra.smart.util.TensorFlowImageClassifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VisionObjectClassifyActivity extends AppCompatActivity
{
	CameraView mCameraView;
	LinearLayout mLayout;
	/**
	 * 0 means the back camera and 1 the front.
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
			// With no default given, a missing key yields 0 rather than the RGB index.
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
		// On failure the activity is closed. The layout is still built, because finish does not
		// stop onCreate.
		if(!mCameraView.openCamera(mCameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK))
			finish();

		final CameraDataView cameraDataView;
		ApplicationROBOTIS applicationROBOTIS = (ApplicationROBOTIS) getApplicationContext();
		String modelFileName = ApplicationROBOTIS.DB_DIR + "/Smart_OC.pb";
		applicationROBOTIS = (ApplicationROBOTIS) getApplicationContext();
		String labelFileName = ApplicationROBOTIS.DB_DIR + "/Smart_OC.txt";

		File modelFile = new File(modelFileName);
		File labelFile = new File(labelFileName);
		// Both files must be present. If either is missing, the overlay is built with null instead
		// of a model path.
		if(modelFile.exists() && labelFile.exists())
		{
			applicationROBOTIS = (ApplicationROBOTIS) getApplicationContext();
			// The path is passed without an extension; the .pb and .txt files share the base name
			// Smart_OC.
			cameraDataView = new CameraDataView(getApplicationContext(), ApplicationROBOTIS.DB_DIR + "/Smart_OC", true);
		}
		else
			cameraDataView = new CameraDataView(getApplicationContext(), null, true);
		// The mode is set through a static call on the class, not on the instance created above.
		CameraDataView.setFunction(CameraDataView.FUNCTION_OBJECT_CLASSIFIER);

		final TextView curValue = new TextView(getApplicationContext());
		// The label starts from the threshold the classifier holds now, which may already differ
		// from its starting value.
		curValue.setText(String.format(getString(R.string.min_oc_value_description), TensorFlowImageClassifier.THRESHOLD));
		curValue.setGravity(Gravity.CENTER);
		curValue.setTextColor(0xFFFFFFFF);	// text color

		final SeekBar seekbar = new SeekBar(getApplicationContext());
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		// Thirty steps cover thresholds from 0.70 to 1.00 in steps of 0.01.
		seekbar.setMax(30);
		// This is the inverse mapping; 0.80 gives 80 - 70 = 10. It is rounded, since 0.85f * 100
		// is just below 85, and a threshold below 0.70 gives a negative value, which SeekBar
		// clamps to 0.
		seekbar.setProgress(Math.round(TensorFlowImageClassifier.THRESHOLD * 100) - 70);
		seekbar.setPadding(20, 0, 20, 0);	// seekbar padding
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{

				// Position 15 shows and sets 0.85; 0 gives 0.70 and 30 gives 1.00, matching the
				// end labels below.
				curValue.setText(String.format(getString(R.string.min_oc_value_description), (float)(progress + 70) * 0.01f));
				// The static field is written on every change, with no further step. This is the
				// value onDestroy saves.
				TensorFlowImageClassifier.THRESHOLD = (float)(progress + 70) * 0.01f;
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
		layoutParams_wrap_center.weight = 1.0f;

		TextView minValue = new TextView(getApplicationContext());
		minValue.setLayoutParams(layoutParams_wrap_center);
		// Fixed text for the two ends of the mapping, progress 0 and 30.
		minValue.setText("0.70");
		minValue.setGravity(Gravity.LEFT);
		minValue.setTextColor(0xFFFFFFFF);

		TextView maxValue = new TextView(getApplicationContext());
		maxValue.setLayoutParams(layoutParams_wrap_center);
		maxValue.setText("1.00");
		maxValue.setGravity(Gravity.RIGHT);
		maxValue.setTextColor(0xFFFFFFFF);

		LinearLayout labels = new LinearLayout(getApplicationContext());
		labels.setPadding(20, 0, 20, 0);	// seekbar padding
		labels.addView(minValue);
		labels.addView(maxValue);

		LinearLayout oc = new LinearLayout(getApplicationContext());
		oc.setOrientation(LinearLayout.VERTICAL);
		oc.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		oc.addView(curValue);
		oc.addView(seekbar);
		oc.addView(labels);

		LinearLayout ocContainer = new LinearLayout(getApplicationContext());
		ocContainer.setOrientation(LinearLayout.VERTICAL);
		ocContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		ocContainer.addView(oc);

		final ImageView changeImageView = new ImageView(getApplicationContext());
		changeImageView.setImageResource(R.drawable.camera_mode);
		changeImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		changeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Unlike the movement screen, switching cameras here leaves the slider alone,
				// since the threshold does not depend on the camera.
				if(mCameraId != 0) {
					mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
					mCameraId = 0;
				} else {
					mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
					mCameraId = 1;
				}
			}
		});

		LinearLayout buttonContainer = new LinearLayout(getApplicationContext());
		buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonContainer.addView(changeImageView);

		// add layout
		FrameLayout frameLayout = new FrameLayout(getApplicationContext());
		frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Children are drawn in the order they are added: preview at the back, then the overlay,
		// then the button and slider controls on top.
		frameLayout.addView(mCameraView);
		frameLayout.addView(cameraDataView);
		frameLayout.addView(buttonContainer);
		frameLayout.addView(ocContainer);

		mLayout.addView(frameLayout);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		// This also runs right after onCreate, which has already opened the camera, and again
		// after each release in onPause.
		if(!mCameraView.openCamera(mCameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK))
			finish();

		mCameraView.setColorIndex(mColorIndex);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Gives up the camera while the screen is not in front.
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

	@Override
	protected void onDestroy()
	{
		try
		{
			ApplicationROBOTIS applicationROBOTIS = (ApplicationROBOTIS) getApplicationContext();
			// The threshold is stored as plain float text, for example 0.85, and replaces any
			// earlier contents of the file.
			String fileName = ApplicationROBOTIS.DB_DIR + "/ocvalue.txt";
			FileOutputStream fo = new FileOutputStream(fileName);
			String text = "" + TensorFlowImageClassifier.THRESHOLD;

			fo.write(text.getBytes());
			fo.close();
		}
		catch (IOException e)
		{
			// A write failure is only logged; destruction still continues through the superclass.
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
