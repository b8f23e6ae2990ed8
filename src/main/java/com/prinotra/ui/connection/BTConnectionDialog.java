/*
 * Builds a dimmed, untitled dialog entirely in code: a row holding a progress bar and a message,
 * above a dark gray row of two equal-width buttons. onCreate creates every view, so setMessage may
 * be called earlier and its text is applied when the views are built, while startSpin and stopSpin
 * need those views to exist. The spinner changes by replacing the first child of the progress row
 * with a fresh ProgressBar that uses a different drawable. Clicks reach this class first and are
 * routed to the registered OnButtonClickListener by comparing view ids.
 */
package com.prinotra.ui.connection;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinotra.smart.R;

/**
 * Dialog with a spinner, a message line and Retry / Select device buttons. Button clicks are
 * passed to the OnButtonClickListener set through setOnClickListener.
 */
public class BTConnectionDialog extends Dialog implements View.OnClickListener {

	/**
	 * Message kept so that text set before onCreate is still shown, because onCreate copies it
	 * into mText.
	 */
	private String mString;
	private TextView mText;
	private ProgressBar mProgress;
	private LinearLayout mProgressLayout;
	private Button mBtnRetry, mBtnDevice;
	private OnButtonClickListener listener;
    /**
     * Spacing in pixels, used for view padding and for the side margins of the progress row.
     */
    private int MARGIN = 20;

	public BTConnectionDialog(Context context) {
		super(context);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before setContentView below, which is why this
        // comes ahead of the layout code.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // A fresh parameter set is applied to the window so that the content behind the dialog is
        // dimmed to 80%.
        WindowManager.LayoutParams lpW = new WindowManager.LayoutParams();
        lpW.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpW.dimAmount = 0.8f;
        getWindow().setAttributes(lpW);

        LinearLayout mainLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(mainParams);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        setContentView(mainLayout);

        // get a size of device
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Only the width is used: the progress row is the screen width minus MARGIN on each side,
        // for example 1080 - 2*20 = 1040 pixels.
        int width = size.x;

        // progress layout
        LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(width-(MARGIN*2), LinearLayout.LayoutParams.WRAP_CONTENT);

        mProgressLayout = new LinearLayout(getContext());
        mProgressLayout.setLayoutParams(progressLayoutParams);
        mProgressLayout.setGravity(Gravity.CENTER_VERTICAL);

        // progress
        mProgress = new ProgressBar(getContext());
        mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
        mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);

        // textview
        mText = new TextView(getContext());
        mText.setPadding(0, 0, MARGIN, 0);
        mText.setText(mString);
        mText.setTextColor(Color.BLACK);

        // The progress bar goes in at index 0 and the text after it; startSpin and stopSpin rely
        // on index 0 being the progress bar.
        mProgressLayout.addView(mProgress, 0);
        mProgressLayout.addView(mText);

        // buttons layout
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 on the shared params makes the two buttons split the row width equally.
        buttonParam.weight = 1;

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setPadding(0, MARGIN, 0, 0);
        buttons.setBackgroundColor(Color.DKGRAY);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        // retry button
        mBtnRetry = new Button(getContext());
        mBtnRetry.setTextColor(Color.GRAY);
        // Ids 0 and 1 are what onClick compares to tell the two buttons apart.
        mBtnRetry.setId(0);
        mBtnRetry.setText(getContext().getString(R.string.retry));
        mBtnRetry.setLayoutParams(buttonParam);
        mBtnRetry.setOnClickListener(this);

        // select device button
        mBtnDevice = new Button(getContext());
        mBtnDevice.setTextColor(Color.GRAY);
        mBtnDevice.setId(1);
        mBtnDevice.setText(getContext().getString(R.string.select_device));
        mBtnDevice.setLayoutParams(buttonParam);
        mBtnDevice.setOnClickListener(this);

        buttons.addView(mBtnRetry);
        buttons.addView(mBtnDevice);

        mainLayout.addView(mProgressLayout);
        mainLayout.addView(buttons);
    }

	public void setMessage(String string) {
		mString = string;
		// Before onCreate, mText is null, so only the stored value changes.
		if(mText != null) {
			mText.setText(mString);
		}
	}

	public void startSpin() {
		// Assumes onCreate has run, since mProgressLayout is only assigned there; the old bar at
		// index 0 is dropped and a new one with the indeterminate drawable takes its place.
		mProgressLayout.removeViewAt(0);
		mProgress = new ProgressBar(getContext());
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
        mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		mProgressLayout.addView(mProgress, 0);
	}

	public void stopSpin() {
		mProgressLayout.removeViewAt(0);
		mProgress = new ProgressBar(getContext());
		// Same swap as startSpin, but the new bar uses the ic_progress drawable.
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress));
        mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		mProgressLayout.addView(mProgress, 0);		
	}

	public void setButtonsEnable(boolean enable) {
		// Called before onCreate, this does nothing, and the buttons keep the state onCreate gives
		// them.
		if((mBtnRetry == null) || (mBtnDevice == null)) return;
		
		mBtnRetry.setEnabled(enable);
		mBtnDevice.setEnabled(enable);

		// The text color follows the state: black when enabled, gray when disabled.
		if(enable) {
			mBtnRetry.setTextColor(Color.BLACK);
			mBtnDevice.setTextColor(Color.BLACK);
		} else {
			mBtnRetry.setTextColor(Color.GRAY);
			mBtnDevice.setTextColor(Color.GRAY);
		}
	}

	public void setOnClickListener(OnButtonClickListener listener) {
		this.listener = listener;
	}

	public interface OnButtonClickListener {
		public void onRetryClick(View v);
		public void onDeviceClick(View v);
	}

	@Override
	public void onClick(View v) {
		if(listener != null) {
			// A null listener drops clicks; otherwise the clicked view's id picks the callback,
			// and any other id is ignored.
			if(v.getId() == mBtnRetry.getId()) {
				listener.onRetryClick(v);
			} else if(v.getId() == mBtnDevice.getId()) {
				listener.onDeviceClick(v);
			}
		}
	}
}
