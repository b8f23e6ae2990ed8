/*
 * Shows a full-screen camera preview with an overlay set to line detection, a zoom seekbar, four
 * buttons that choose the line color, and a camera switch button. onCreate builds the views in
 * code. The seekbar drives CameraView.setZoom. Each color button stores its COLORS index in
 * mColorIndex, passes it to CameraView.setColorIndex and marks itself through
 * setButtonTextColorOn. onResume reopens the camera, applies the index again and restores the
 * marked button, and onPause releases the camera. mCameraId and mColorIndex are saved and read
 * back across recreation.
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

public class VisionLineFollowerActivity extends AppCompatActivity {

    CameraView mCameraView;

    LinearLayout mLayout;
    /**
     * Color choice buttons; setButtonTextColorOn gives the chosen one white text and the others
     * black.
     */
    Button mBlack, mRed, mGreen, mBlue;

    /**
     * Selects the camera: 0 means back-facing and 1 means front-facing, in every open call and in
     * the switch toggle.
     */
    int mCameraId = 0;
    /**
     * Starts at COLORS.BLACK.index, which matches mBlack being created with white text and the
     * other buttons with black.
     */
    int mColorIndex = COLORS.BLACK.index;


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( savedInstanceState != null ){
            mCameraId = savedInstanceState.getInt("cameraId", 0);
            // No default is passed here, so a bundle without this key yields 0.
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


        mLayout = (LinearLayout)findViewById(R.id.root);

        // If the camera fails to open, the screen closes. finish() does not return from onCreate,
        // so the rest of the views are still built.
        mCameraView = new CameraView(this, mColorIndex, false);
        if( false == mCameraView.openCamera(mCameraId==1?Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK ) ){
            finish();
        }

        // step.1 add cameraDataView
        final CameraDataView cameraDataView = new CameraDataView(getApplicationContext(), null, true);

        // step.2 set function properly
        CameraDataView.setFunction(CameraDataView.FUNCTION_LINE_DETECT);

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

        // This single object is shared by minValue, maxValue and all four color buttons. Weight 1
        // on each gives equal widths within a row, so each color button takes a quarter of the
        // bottom row.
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


        mBlack = new Button(getApplicationContext());
        mBlack.setTextColor(Color.WHITE);
        mBlack.setText("BLACK");
        // A background alpha of 200 out of 255 keeps each button partly see-through over the
        // preview.
        mBlack.getBackground().setAlpha(200);
        mBlack.setLayoutParams(layoutParams);
        mBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three steps: store the index so it is saved and applied again on resume, pass it
                // to the camera view, then move the white text to this button.
                mColorIndex = COLORS.BLACK.index;
                mCameraView.setColorIndex(mColorIndex);
                setButtonTextColorOn(Color.BLACK);
            }
        });
        mRed = new Button(getApplicationContext());
        mRed.setTextColor(Color.BLACK);
        mRed.setText("RED");
        mRed.getBackground().setAlpha(200);
        mRed.setLayoutParams(layoutParams);
        mRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same three steps as the BLACK button, using COLORS.RED.index and Color.RED.
                mColorIndex = COLORS.RED.index;
                mCameraView.setColorIndex(mColorIndex);
                setButtonTextColorOn(Color.RED);
            }
        });
        mGreen = new Button(getApplicationContext());
        mGreen.setTextColor(Color.BLACK);
        mGreen.setText("GREEN");
        mGreen.getBackground().setAlpha(200);
        mGreen.setLayoutParams(layoutParams);
        mGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same three steps, using COLORS.GREEN.index and Color.GREEN.
                mColorIndex = COLORS.GREEN.index;
                mCameraView.setColorIndex(mColorIndex);
                setButtonTextColorOn(Color.GREEN);
            }
        });
        mBlue = new Button(getApplicationContext());
        mBlue.setTextColor(Color.BLACK);
        mBlue.setText("BLUE");
        mBlue.getBackground().setAlpha(200);
        mBlue.setLayoutParams(layoutParams);
        mBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same three steps, using COLORS.BLUE.index and Color.BLUE.
                mColorIndex = COLORS.BLUE.index;
                mCameraView.setColorIndex(mColorIndex);
                setButtonTextColorOn(Color.BLUE);
            }
        });

        LinearLayout colorButtonBottom = new LinearLayout(getApplicationContext());
        colorButtonBottom.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        colorButtonBottom.addView(mBlack);
        colorButtonBottom.addView(mRed);
        colorButtonBottom.addView(mGreen);
        colorButtonBottom.addView(mBlue);

        // Stacks the zoom controls above the row of color buttons, with both anchored to the
        // bottom.
        final LinearLayout colorButtonsWrap = new LinearLayout(getApplicationContext());
        colorButtonsWrap.setOrientation(LinearLayout.VERTICAL);
        colorButtonsWrap.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        colorButtonsWrap.addView(zoomSeekbarWrap);
        colorButtonsWrap.addView(colorButtonBottom);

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
        LinearLayout cameraSwitchWrap = new LinearLayout(getApplicationContext());
        cameraSwitchWrap.setGravity(Gravity.CENTER_HORIZONTAL);
        cameraSwitchWrap.addView(mCameraSwitchView);

        // Later children draw on top: the preview, then the overlay, the switch button, and the
        // zoom and color controls. colorButtonsWrap fills the frame, so its bottom gravity places
        // those controls at the lower edge.
        FrameLayout layout = new FrameLayout(getApplicationContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(mCameraView);
        layout.addView(cameraDataView);
        layout.addView(cameraSwitchWrap);
        layout.addView(colorButtonsWrap);
        mLayout.addView(layout);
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
        // Applies the color index again after reopening, including a value restored from saved
        // state.
        mCameraView.setColorIndex(mColorIndex);

        // Maps the stored index back to a display color to restore the marked button. An index
        // that matches none of the four leaves every button with black text.
        if( mColorIndex == COLORS.BLACK.index ){
            setButtonTextColorOn(Color.BLACK);
        }
        else if( mColorIndex == COLORS.RED.index ){
            setButtonTextColorOn(Color.RED);
        }
        else if( mColorIndex == COLORS.GREEN.index ){
            setButtonTextColorOn(Color.GREEN);
        }
        else if( mColorIndex == COLORS.BLUE.index ){
            setButtonTextColorOn(Color.BLUE);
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
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreate, and onResume turns the color index back into the
        // marked button.
        outState.putInt("cameraId", mCameraId);
        outState.putInt("colorIndex", mColorIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets all four buttons to black text, then turns the one matching color to white. For
     * example, Color.GREEN gives mGreen white text and the rest black; any other color leaves all
     * four black. The buttons must already exist, so it is called only from click handlers and
     * onResume, after onCreate has built them.
     */
    void setButtonTextColorOn( int color ) {
        mBlack.setTextColor(Color.BLACK);
        mRed.setTextColor(Color.BLACK);
        mGreen.setTextColor(Color.BLACK);
        mBlue.setTextColor(Color.BLACK);

        if( Color.BLACK == color ) {
            mBlack.setTextColor(Color.WHITE);
        }
        else if( Color.RED == color ) {
            mRed.setTextColor(Color.WHITE);
        }
        else if( Color.GREEN == color ) {
            mGreen.setTextColor(Color.WHITE);
        }
        else if( Color.BLUE == color ) {
            mBlue.setTextColor(Color.WHITE);
        }
    }
}
