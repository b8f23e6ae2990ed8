/*
 * Asks the platform media scanner to scan every file and folder under a root, optionally with a
 * progress dialog. scan records the root and either connects or, if already connected, calls
 * onMediaScannerConnected directly. That callback walks the tree on a new thread and submits each
 * path. onScanCompleted counts completions down, advances the dialog and disconnects at zero. An
 * optional CountDownTimer, restarted after each completion, disconnects if nothing arrives within
 * the interval. mHandler moves dialog and toast work onto the thread that built this object.
 */
package com.prinotra.smart.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.prinotra.smart.R;

import java.io.File;
import java.util.ArrayList;

public class CustomMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	Context mContext;
	Activity mActivity;
	private File mFile;
	private MediaScannerConnection mMs;
	private ArrayList<File> mFileList;
	/**
	 * Volatile because the walker thread sets it while onScanCompleted decrements it from the
	 * scanner callback.
	 */
	volatile int mScanFileCount = 0;
	boolean mShowDialog;
	
	public  ProgressDialog mDialog;
	public static int WAITING_LIMIT_TIME = 2000;
	/**
	 * 미디어 스캔 완료 대기 시간 초과를 판단하기 위한 타이머
	 */
	CountDownTimer mTimer;

	int mProgress;
	int mCompletedNo = 1; 

	/**
	 * @param context
	 * 다이얼로그 출력없이 미디스 스캔만을 위한 경우
	 */
	public CustomMediaScanner(Context context, int interval) {
		// In this form mDialog stays null, so onScanCompleted does no progress work, and the
		// timer, created only when interval > 0, just disconnects.
		mContext = context;
		mMs = new MediaScannerConnection(mContext, this);
		if (interval > 0) {
			mTimer = new CountDownTimer(interval, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {}
				
				@Override
				public void onFinish() {
					mMs.disconnect();
				}
			};
		}
	}

	/**
	 * @param activity
	 * @param flag
	 * @param interval 이미지 스캔 일료 판단 간격
	 */
	public CustomMediaScanner(Activity activity, boolean flag, int interval) {
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
		mMs = new MediaScannerConnection(activity, this);
		if (interval > 0) {
			mTimer = new CountDownTimer(interval, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {}
				
				@Override
				public void onFinish() {
					if (mDialog != null && mDialog.isShowing()) {
						mHandler.sendEmptyMessage(0);
					}
					
					mMs.disconnect();
				}
			};
		}
		mShowDialog = flag;
		// The dialog is built even when flag is false, but only message 1 shows it, and that
		// message is sent only when mShowDialog is set.
		mDialog = new ProgressDialog(mActivity);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setCancelable(false);
	}

	@Override
	public void onMediaScannerConnected() {

		mHandler.sendEmptyMessage(2);
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				recurse(mFile, 0);
				if (mShowDialog) {
					mHandler.sendEmptyMessage(1);
				}
				// Counts the scans to submit, set before the first one so that an early completion
				// cannot reach zero. onScanCompleted decrements it and disconnects at zero.
				mScanFileCount = mFileList.size();
				Log.i("ROBOTIS", "mediascan started");
				try {
					for (File f : mFileList) {
						// Paths are submitted only while connected. If the timer or the count
						// disconnects in the middle of the loop, the remaining paths are skipped
						// and mScanFileCount is not adjusted.
						if (mMs.isConnected()) {
							mMs.scanFile(f.getAbsolutePath(), null);
						}
					}
				} catch (Exception e) {
					Log.e("ROBOTIS", e.toString());
				}
				Log.i("ROBOTIS", "mediascan end");
				// Started after every path has been submitted, so the interval measures idle time
				// after the last submission, not the time taken by the walk.
				if (mTimer != null) mTimer.start();
			}
		}).start();		
	}

	public void scan(File file) {
		mFile = file;
		mFileList = new ArrayList<File>();
		// When already connected, onMediaScannerConnected does not fire again, so the walk is
		// started here.
		if (!mMs.isConnected()) mMs.connect();
		else onMediaScannerConnected();
	}

	public void stop() {
		mMs.disconnect();
	}

	@Override
	public synchronized void onScanCompleted(String path, Uri uri) {

		// The method is synchronized, so concurrent completions cannot lose a decrement.
		mScanFileCount--;
		if (mScanFileCount <= 0) {
			mMs.disconnect();
		}

		if (mDialog != null) {
			mDialog.setProgress(++mProgress);

			// 모두 scan 되였으면, 다이얼로그 제거
			if (mDialog.getProgress() == mDialog.getMax()) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer.start();
		}
	}

	void recurse(File f, int level) {

		mFileList.add(f);
		// check for sub-dirs of this dir to be added also
		String[] fileList = f.list();
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				File child = new File(f, fileList[i]);
				if (child.isDirectory()) {
					recurse(child, level + 1);
				} else
					mFileList.add(child);
			}
		}
	}

	/**
	 * Queries the media scanner Uri and reports true only when its first row has a non-null volume
	 * value.
	 */
	public boolean isMediaScannerRunning() {

		Cursor cursor = mContext.getContentResolver().query(
				MediaStore.getMediaScannerUri(),
				new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null,
				null, null);

		if (cursor != null) {
			// is the media scanner running on one of the volumes?
			if (cursor.moveToFirst()) {
				String vol = cursor.getString(cursor
						.getColumnIndex(MediaStore.MEDIA_SCANNER_VOLUME));
				if (vol != null) {
					cursor.close();
					return true;
				}
			}
			cursor.close();
		}
		return false;
	}

	
	/**
	 * Built in a field initializer, so it is bound to the Looper of the thread that constructs
	 * this object, usually the UI thread. Code 0 dismisses the dialog, 1 sizes it to the file list
	 * and shows it from zero, and 2 shows a loading toast.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.what) {
			case 0:
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				break;
			case 1:
				 mDialog.setMax(mFileList.size());
		         mDialog.show();
		         mProgress = 0;
		         mDialog.setProgress(mProgress);
		         break;
			case 2:
				Toast.makeText(mContext,
						mContext.getString(R.string.loading_list), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
			
			return true;
		}
	});
}
