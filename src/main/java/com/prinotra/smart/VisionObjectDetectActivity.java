/*
 * Camera preview with an object-detection overlay and a back/front camera switch. The camera is
 * opened in onResume and released in onPause, and the chosen camera survives recreation through
 * the saved state. The overlay receives the model's base path only when both the model file and
 * the label file exist; otherwise it gets null.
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

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.db.ControlTable;

import java.io.File;

/**
 * Camera preview with the object-detect overlay, which names what the Smart_OD model finds in the
 * frame, and the back/front camera switch.
 */
public class VisionObjectDetectActivity extends AppCompatActivity {
	CameraView mCameraView;
	/**
	 * 0 means the back camera and 1 the front; the click handler only ever assigns these two
	 * values.
	 */
	int mCameraId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			mCameraId = savedInstanceState.getInt("cameraId", 0);

		setContentView(R.layout.preview_empty);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Built with the RGB color index rather than one of the line colors.
		mCameraView = new CameraView(this, ControlTable.COLORS.RGB.index, false);
		String base = ApplicationROBOTIS.DB_DIR + "/" + ApplicationROBOTIS.TF_OD;
		// Both files must be present, so a model without its label file, or the reverse, passes
		// null to the overlay.
		boolean hasModel = new File(ApplicationROBOTIS.DB_DIR + "/" + ApplicationROBOTIS.TF_OD_MODEL).exists()
				&& new File(ApplicationROBOTIS.DB_DIR + "/" + ApplicationROBOTIS.TF_OD_LABEL).exists();
		CameraDataView cameraDataView = new CameraDataView(getApplicationContext(), hasModel ? base : null, true);
		// Called through the class rather than the overlay instance.
		CameraDataView.setFunction(CameraDataView.FUNCTION_OBJECT_DETECT);

		ImageView changeImageView = new ImageView(getApplicationContext());
		changeImageView.setImageResource(R.drawable.camera_mode);
		changeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between 0 and 1. For example, 0 becomes 1 and the front camera is opened.
				mCameraId = mCameraId != 0 ? 0 : 1;
				// The result is ignored here, whereas a failed open in onResume closes the screen.
				mCameraView.openCamera(mCameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
			}
		});
		LinearLayout buttonContainer = new LinearLayout(getApplicationContext());
		buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonContainer.addView(changeImageView);

		// Child order sets drawing order: preview at the bottom, overlay above it, and the switch
		// on top so it receives touches.
		FrameLayout frameLayout = new FrameLayout(getApplicationContext());
		frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		frameLayout.addView(mCameraView);
		frameLayout.addView(cameraDataView);
		frameLayout.addView(buttonContainer);
		((LinearLayout) findViewById(R.id.root)).addView(frameLayout);
	}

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
		// finish only schedules the close, so super.onResume still runs after a failed open.
		if (!mCameraView.openCamera(mCameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK))
			finish();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The camera is released on every pause, so each resume must open it again.
		mCameraView.releaseCamera();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the camera choice is saved; nothing else on this screen needs restoring.
		outState.putInt("cameraId", mCameraId);
		super.onSaveInstanceState(outState);
	}
}
