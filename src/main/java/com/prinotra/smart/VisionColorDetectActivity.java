/*
 * Shows a full-screen camera preview with an overlay set to color detection, a zoom seekbar and a
 * button that switches between back and front cameras. onCreate builds the views in code and
 * stacks them in a FrameLayout inside the root layout. The seekbar passes its progress to
 * CameraView.setZoom, and the switch button reopens the other camera and resizes the seekbar's
 * range. The camera is opened in onResume and released in onPause, so it is held only while the
 * screen is in the foreground. mCameraId and mColorIndex are saved in onSaveInstanceState and read
 * back in onCreate.
 */
package com.prinotra.smart;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinotra.smart.db.ControlTable.COLORS;

public class VisionColorDetectActivity extends AppCompatActivity {

    CameraView mCameraView;

    LinearLayout mLayout;

    /**
     * Selects the camera: 0 means back-facing and 1 means front-facing. Every open call maps it
     * this way, and the switch button toggles between the two values.
     */
    int mCameraId = 0;
    /**
     * Color index given to CameraView on creation and again on every resume. It starts as
     * COLORS.RGB.index, and in this class it changes only when saved state is restored.
     */
    int mColorIndex = COLORS.RGB.index;


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( savedInstanceState != null ){
            mCameraId = savedInstanceState.getInt("cameraId", 0);
            // No default is passed here, so a bundle without this key yields 0 rather than
            // COLORS.RGB.index.
            mColorIndex = savedInstanceState.getInt("colorIndex");
        }

        setContentView(R.layout.preview_empty);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // step.1 enable up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Root container from preview_empty; every view built below ends up inside it at the end
        // of onCreate.
        mLayout = (LinearLayout)findViewById(R.id.root);

        mCameraView = new CameraView(this, mColorIndex, false);
        // If the camera fails to open, the screen closes. finish() does not return from onCreate,
        // so the rest of the views are still built before the activity goes away.
        if( false == mCameraView.openCamera(mCameraId==1?Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK ) ){
            finish();
        }

        // step.1 add cameraDataView
        final CameraDataView cameraDataView = new CameraDataView(getApplicationContext(), null, true);

        // step.2 set function properly
        CameraDataView.setFunction(CameraDataView.FUNCTION_COLOR_DETECT);

        final TextView curValue = new TextView(getApplicationContext());
        curValue.setText(String.format(getString(R.string.zoom_description), 0));
        curValue.setGravity(Gravity.CENTER);
        curValue.setTextColor(Color.WHITE);

        final SeekBar seekbar = new SeekBar(getApplicationContext());
        seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
        // The range runs from 0 to the open camera's maximum zoom. The switch handler sets it
        // again because the other camera may report a different maximum.
        seekbar.setMax(mCameraView.getMaxZoom());
        seekbar.setPadding(20,0,20,0);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change, whether from the user or from setProgress, rewrites the label and
                // sets the camera zoom to the same step, so the label and the zoom stay equal.
                curValue.setText(String.format(getString(R.string.zoom_description), progress));
                mCameraView.setZoom(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // One LayoutParams object with weight 1 is shared by minValue and maxValue, so the two
        // labels split the row evenly, with 0 at the left and the maximum at the right.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1.f;
        final TextView minValue = new TextView(getApplicationContext());
        minValue.setLayoutParams(layoutParams);
        minValue.setText("0");
        minValue.setGravity(Gravity.LEFT);
        minValue.setTextColor(Color.WHITE);
        final TextView maxValue = new TextView(getApplicationContext());
        maxValue.setLayoutParams(layoutParams);
        maxValue.setText(""+mCameraView.getMaxZoom());
        maxValue.setGravity(Gravity.RIGHT);
        maxValue.setTextColor(Color.WHITE);
        final LinearLayout zoomSeekbarBottom = new LinearLayout(getApplicationContext());
        zoomSeekbarBottom.setPadding(20,0,20,0);
        zoomSeekbarBottom.addView(minValue);
        zoomSeekbarBottom.addView(maxValue);

        final LinearLayout zoomSeekbarWrap = new LinearLayout(getApplicationContext());
        zoomSeekbarWrap.setOrientation(LinearLayout.VERTICAL);
        zoomSeekbarWrap.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        zoomSeekbarWrap.addView(curValue);
        zoomSeekbarWrap.addView(seekbar);
        zoomSeekbarWrap.addView(zoomSeekbarBottom);

        final LinearLayout zoomLayout = new LinearLayout(getApplicationContext());
        zoomLayout.setOrientation(LinearLayout.VERTICAL);
        zoomLayout.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        zoomLayout.addView(zoomSeekbarWrap);

        ImageView mCameraSwitchView = new ImageView(getApplicationContext());
        mCameraSwitchView.setImageResource(R.drawable.camera_mode);
        mCameraSwitchView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        mCameraSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The seekbar is reset before switching. If progress was not 0, this fires
                // onProgressChanged, which calls setZoom(0) and resets the label while the old
                // camera is still open.
                seekbar.setProgress(0);
                // Toggles the camera: with mCameraId 1 (front) it opens the back camera and stores
                // 0; otherwise it opens the front camera and stores 1.
                if( mCameraId != 0 ) {
                    mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                    mCameraId = 0;
                }
                else {
                    mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    mCameraId = 1;
                }
                // Read after openCamera so the label and the seekbar range match the newly opened
                // camera; for example, a camera reporting 30 shows "30" and allows progress from 0
                // to 30.
                maxValue.setText(""+mCameraView.getMaxZoom());
                seekbar.setMax(mCameraView.getMaxZoom());
            }
        });
        LinearLayout cameraSwitchWrap = new LinearLayout(getApplicationContext());
        cameraSwitchWrap.setGravity(Gravity.CENTER_HORIZONTAL);
        cameraSwitchWrap.addView(mCameraSwitchView);

        // A FrameLayout draws later children on top: the preview at the bottom, then the detection
        // overlay, the switch button and the zoom controls. zoomLayout is added without params and
        // fills the frame, so its bottom gravity puts the seekbar at the lower edge.
        FrameLayout layout = new FrameLayout(getApplicationContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(mCameraView);
        layout.addView(cameraDataView);
        layout.addView(cameraSwitchWrap);
        layout.addView(zoomLayout);
        mLayout.addView(layout);
    }


    @Override
    @SuppressWarnings("ResourceType")
    public boolean onOptionsItemSelected(MenuItem item) {
        // step.3 close this activity when the up button is clicked
        if(item.getItemId() == android.R.id.home) {
            // The up arrow closes this activity instead of navigating to a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Reopens the camera because onPause released it. It uses the same mapping as onCreate,
        // where any value other than 1 means the back camera, and it closes the screen if opening
        // fails.
        if( false == mCameraView.openCamera(mCameraId!=1?Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT ) ){
            finish();
        }
        // Applies the color index again once the camera is open.
        mCameraView.setColorIndex(mColorIndex);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Frees the camera each time the screen leaves the foreground; onResume opens it again.
        mCameraView.releaseCamera();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreate, so a recreated activity reopens the same camera
        // with the same color index.
        outState.putInt("cameraId", mCameraId);
        outState.putInt("colorIndex", mColorIndex);
        super.onSaveInstanceState(outState);
    }
}
