/*
 * Shows a full-screen camera preview with an overlay set to face detection, a zoom seekbar, a
 * camera switch button and a toggle for automatic display on detection. onCreate builds the views
 * in code and stacks them in a FrameLayout inside the root layout. The seekbar passes its progress
 * to CameraView.setZoom, and the switch reopens the other camera and resizes the seekbar. The
 * overlay sends face text through a listener into a red TextView. The camera is opened in onResume
 * and released in onPause; only mCameraId survives recreation, and onDestroy turns the
 * auto-display toggle off.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinotra.smart.db.ControlTable.COLORS;
import com.prinotra.smart.util.Classifier;

public class VisionFaceDetectActivity extends AppCompatActivity {

    private static final String INPUT_NAME = "input";
    private static final String OUTPUT_NAME = "output";

    private static final int INPUT_SIZE = 224;
    private static final int IMAGE_MEAN = 117;
    private static final float IMAGE_STD = 1;

    private Classifier classifier;

    CameraView mCameraView;

    LinearLayout mLayout;

    /**
     * Selects the camera: 0 means back-facing and 1 means front-facing, in every open call and in
     * the switch toggle.
     */
    int mCameraId = 0;
    /**
     * Local copy of the auto-display setting. It starts as false on each creation, which matches
     * the false that onDestroy sends to CameraDataView.
     */
    boolean mAutoDisplayFg = false;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( savedInstanceState != null ){
            // Only the camera choice is read back; the auto-display flag is not saved.
            mCameraId = savedInstanceState.getInt("cameraId", 0);
        }

        setContentView(R.layout.preview_empty);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // step.1 enable up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mLayout = (LinearLayout)findViewById(R.id.root);

        // Face detection always uses COLORS.RGB.index; this class neither keeps nor saves a color
        // index.
        mCameraView = new CameraView(this, COLORS.RGB.index, false);

        // If the camera fails to open, the screen closes. finish() does not return from onCreate,
        // so the rest of the views are still built.
        if( false == mCameraView.openCamera(mCameraId==1?Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK ) ){
            finish();
        }

        // step.1 add cameraDataView
        final CameraDataView cameraDataView = new CameraDataView(getApplicationContext(), null, true);

        // step.2 set function properly
        CameraDataView.setFunction(CameraDataView.FUNCTION_FACE_DETECT);

        final TextView curValue = new TextView(getApplicationContext());
        curValue.setText(String.format(getString(R.string.zoom_description), 0));
        curValue.setGravity(Gravity.CENTER);
        curValue.setTextColor(Color.WHITE);

        final SeekBar seekbar = new SeekBar(getApplicationContext());
        seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
        // The range runs from 0 to the open camera's maximum zoom. The switch handler sets it
        // again for the newly opened camera.
        seekbar.setMax(mCameraView.getMaxZoom());
        seekbar.setPadding(20,0,20,0);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change, whether from the user or from setProgress, updates the label and
                // sets the camera zoom to the same step.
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

        // Shared by minValue and maxValue; weight 1 on both splits the row evenly, with 0 at the
        // left and the maximum at the right.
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



        Button mAutoDisplayView = new Button(getApplicationContext());
        mAutoDisplayView.setTextColor(Color.BLACK);
        mAutoDisplayView.setText(R.string.auto_display_fg_on_face_detection);
        mAutoDisplayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the local flag and passes it to the static CameraDataView.autoDisplayFg,
                // so the setting is not tied to one overlay instance. For example, the first tap
                // sends true and the second sends false.
                mAutoDisplayFg = !mAutoDisplayFg;
                CameraDataView.autoDisplayFg(mAutoDisplayFg);
            }
        });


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
                // Toggles the camera: with mCameraId 1 it opens the back camera and stores 0;
                // otherwise it opens the front camera and stores 1.
                if( mCameraId != 0 ) {
                    mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                    mCameraId = 0;
                }
                else {
                    mCameraView.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    mCameraId = 1;
                }
                // Read after openCamera so the label and the seekbar range match the camera that
                // was just opened.
                maxValue.setText(""+mCameraView.getMaxZoom());
                seekbar.setMax(mCameraView.getMaxZoom());
            }
        });

        // Receives face text from the overlay listener registered at the end of onCreate. It spans
        // the full width, below the switch button.
        final TextView face_info = new TextView(getApplicationContext());
        face_info.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        face_info.setTextColor(Color.RED);
        face_info.setPadding(10,0,10,0);

        LinearLayout cameraSwitchWrap = new LinearLayout(getApplicationContext());
        // Vertical column, from top to bottom: the auto-display button, the camera switch, then
        // the face text.
        cameraSwitchWrap.setOrientation(LinearLayout.VERTICAL);
        cameraSwitchWrap.setGravity(Gravity.CENTER_HORIZONTAL);
        cameraSwitchWrap.addView(mAutoDisplayView);
        cameraSwitchWrap.addView(mCameraSwitchView);
        cameraSwitchWrap.addView(face_info);

        // Later children draw on top of earlier ones. zoomSeekbarWrap is added directly, without
        // params, and fills the frame, so its bottom gravity places the zoom controls at the lower
        // edge.
        FrameLayout layout = new FrameLayout(getApplicationContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(mCameraView);
        layout.addView(cameraDataView);
        layout.addView(cameraSwitchWrap);
        layout.addView(zoomSeekbarWrap);
        mLayout.addView(layout);

        cameraDataView.setOnFaceInfoListener(new CameraDataView.OnFaceInfoListener() {
            @Override
            public void onFaceInfoUpdated(final String info) {
                // Each update replaces the previous text rather than adding to it.
                face_info.setText(info);
            }
        });
    }


    @Override
    @SuppressWarnings("ResourceType")
    public boolean onOptionsItemSelected(MenuItem item) {
        // step.3 close this activity when the up button is clicked
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Reopens the camera released in onPause; any value other than 1 means the back camera,
        // and a failed open closes the screen.
        if( false == mCameraView.openCamera(mCameraId!=1?Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT ) ){
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Frees the camera each time the screen leaves the foreground; onResume opens it again.
        mCameraView.releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Because autoDisplayFg is static, the setting would otherwise outlive this activity.
        // Resetting it here also keeps it in step with mAutoDisplayFg, which starts again at false
        // when the activity is recreated.
        CameraDataView.autoDisplayFg(false);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate so a recreated activity opens the same camera.
        outState.putInt("cameraId", mCameraId);
        super.onSaveInstanceState(outState);
    }
}
