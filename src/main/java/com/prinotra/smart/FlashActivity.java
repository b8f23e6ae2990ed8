/*
 * A screen with one toggle button that switches the camera flash on and off. A CameraView shrunk
 * to one pixel holds the camera. onResume opens camera 0 and enables the toggle only if that
 * succeeds; onPause unchecks the toggle and releases the camera. The toggle calls setFlash only
 * when hasFlash is true; otherwise it unchecks and disables itself and shows a toast.
 */
package com.prinotra.smart;

import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

public class FlashActivity extends AppCompatActivity {
	
	LinearLayout mLayout;
	ToggleButton mButton;
	CameraView mCameraView;
	Camera mCamera;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_empty);

		Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
		setSupportActionBar(toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));

		// Hide status bar
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mLayout = (LinearLayout) findViewById(R.id.root);
		mButton = new ToggleButton(getApplicationContext());
		mButton.setTextColor(Color.BLACK);
		mButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(mCameraView != null && mCameraView.hasFlash()){
					if(isChecked)
						mCameraView.setFlash(true);
					else
						mCameraView.setFlash(false);
				}else{
					// After disabling, presses are ignored until a later onResume succeeds and
					// re-enables the toggle.
					mButton.setChecked(false);
					mButton.setEnabled(false);
					Toast.makeText(getApplicationContext(), getString(R.string.not_support_the_device), Toast.LENGTH_LONG).show();
				}
			}
		});
		mLayout.addView(mButton);
		
		mCameraView = new CameraView(this, false);
		// Index 0 puts the camera view before the toggle in the root layout.
		mLayout.addView(mCameraView, 0);
		
		// The 1x1 size keeps the preview view in the layout while taking up one pixel.
		mCameraView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
	
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onResume() {
		// If opening the camera fails, the toggle is disabled until a later resume opens it.
		if (!mCameraView.openCamera(0)) {
			mButton.setEnabled(false);
			Toast.makeText(getApplicationContext(), getString(R.string.not_support_the_device), Toast.LENGTH_LONG).show();
		} else {
			mButton.setEnabled(true);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unchecking comes first so the listener can call setFlash(false) while the camera is
		// still open.
		mButton.setChecked(false);
		mCameraView.releaseCamera();
	}
}
