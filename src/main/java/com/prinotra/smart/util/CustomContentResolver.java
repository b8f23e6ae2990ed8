/*
 * Brings MediaStore's external Files table in line with the directory tree under a base path, in
 * two background passes that each show a progress dialog. start stores the activity and base path,
 * then runs DeleteContentTask, which removes rows under that path whose files no longer exist. Its
 * onPostExecute then launches UpdateContentTask, which walks the tree, inserts or retags folder
 * rows, and passes files not yet indexed to the media scanner. A two-second CountDownTimer in the
 * update pass works as a watchdog: each folder or file handled restarts it, and if it runs out
 * while the dialog is showing, the dialog is closed with an error toast.
 */
package com.prinotra.smart.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.R;

import java.io.File;
import java.util.ArrayList;

public class CustomContentResolver {

	Activity mActivity;
	String mPath;
	private ArrayList<File> mFileList;
	/**
	 * Shared by both tasks: it starts at 1 and is post-incremented once per item, so after n items
	 * it holds n + 1, which UpdateContentTask.onPostExecute compares with the dialog maximum.
	 */
	int mProgressValue;
	
	public CustomContentResolver() {}
	
	public void start(Activity activity, String baseDir) {
		mActivity = activity;
		mPath = baseDir;
		
		// From Honeycomb on, the task runs on the thread pool executor instead of the default
		// serial one. The array of nulls is never read by doInBackground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DeleteContentTask()
			.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, 
					new String[] {null, null, null});
		} else {
			new DeleteContentTask()
			.execute(
					new String[] {null, null, null});
		}
	}
	
    private class UpdateContentTask extends AsyncTask<String, Void, Void> {
    	ProgressDialog mDlgProgress;
    	
    	/**
    	 * The tick interval equals the total time, so onTick is never needed. onFinish acts only
    	 * while the dialog is still up, that is, when nothing restarted the timer within two
    	 * seconds.
    	 */
    	final CountDownTimer cdTimer = new CountDownTimer(2000, 2000) {
			
			@Override
			public void onTick(long millisUntilFinished) {}
			
			@Override
			public void onFinish() {
				
				if(mDlgProgress != null && mDlgProgress.isShowing()){
					mDlgProgress.dismiss();
					Toast.makeText(mActivity,
							mActivity.getString(R.string.media_scan_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
    	
        @Override
        protected void onPreExecute() {
        	mDlgProgress = new ProgressDialog(mActivity);
        	mDlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	mDlgProgress.setCancelable(false);
        	mDlgProgress.setMessage(mActivity.getString(R.string.media_scan_update));
        	mDlgProgress.show();
        	cdTimer.start();
        }

        @Override
        protected Void doInBackground(String... urls) {

        	// Rebuilt on every run, because recurse only appends to it.
        	mFileList = new ArrayList<File>(); 
			// The watchdog waits while the tree is walked.
			cdTimer.cancel();
			recurse(new File(mPath), 0);
			cdTimer.start();

			// Makes sure the app's fixed directory is always processed, even when it lies outside
			// the base path. indexOf relies on File.equals, which compares path strings.
			if (mFileList.indexOf(new File(ApplicationROBOTIS.ROBOPLUS_DIR)) < 0) {
				mFileList.add(new File(ApplicationROBOTIS.ROBOPLUS_DIR));
			}
			
			int folderCount = 0, fileCount = 0;
			// The list holds at least the base path and the fixed directory here, so the loop
			// always runs.
			if (mFileList.size() > 0) {
				Log.i("ROBOTIS", "# files count : " + mFileList.size());
				mDlgProgress.setMax(mFileList.size());
				mProgressValue = 1;
				for (int i = 0; i < mFileList.size(); i++) {
					String path = mFileList.get(i).getAbsolutePath();
					if ((new File(path)).isDirectory() == true) {
						// For a directory, the rows whose DATA equals the exact path are looked
						// up. Each match goes through modifyFolderFormat, and a path with no row
						// gets a new folder row.
						Uri contentUri = MediaStore.Files.getContentUri("external");
						String selection = 
								MediaStore.Files.FileColumns.DATA + " = ?";
						Cursor cursor = mActivity.getContentResolver().query(contentUri,
								new String[] {MediaStore.Files.FileColumns._ID},
								selection, new String[] {path}, null);
						
						if (cursor != null && cursor.getCount() > 0) {
							while (cursor.moveToNext()) {
								Log.i("ROBOTIS", "update : " + modifyFolderFormat(mActivity, cursor.getString(0)) + " : " + 
										cursor.getString(0) + " " +
										path);
							}
						} else {
							insertFolderFormat(mActivity, path);
							Log.i("ROBOTIS", "insert :  : " + path);
						}
						if (cursor != null) cursor.close();
						// A folder restarts the watchdog too, as a file does below.
						synchronized (cdTimer) {
							cdTimer.cancel();
							cdTimer.start();
						}
						folderCount++;
					} else {
						// For a file, an existing row only restarts the watchdog. Otherwise
						// scanFile runs asynchronously and restarts the watchdog from its
						// completion callback, so a scan that takes longer than two seconds from
						// the last restart leads to the error toast.
						Uri contentUri = MediaStore.Files.getContentUri("external");
						String selection = 
								MediaStore.Files.FileColumns.DATA + " = ?";
						Cursor cursor = mActivity.getContentResolver().query(contentUri,
								new String[] {MediaStore.Files.FileColumns.DATA},
								selection, new String[] {path}, null);
						if (cursor != null && cursor.getCount() > 0) {
							synchronized (cdTimer) {
								cdTimer.cancel();
								cdTimer.start();
							}
						} else {
							MediaScannerConnection.scanFile(mActivity,
									new String[] { path }, null, 
									new MediaScannerConnection.OnScanCompletedListener() {
								
								@Override
								public void onScanCompleted(String scannedPath, Uri uri) {
									synchronized (cdTimer) {
										cdTimer.cancel();
										cdTimer.start();
									}
								}
							});
						}
						if (cursor != null) cursor.close();
						fileCount++;
					}
					mDlgProgress.setProgress(mProgressValue++);
				}
				Log.i("ROBOTIS", "# files count : " + fileCount + " / " + folderCount);
			}
			
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	
        	// Success is shown only if every list entry advanced the bar. For example, with 5
        	// entries the max is 5 and mProgressValue ends at 6. If the watchdog already closed
        	// the dialog, nothing happens here.
        	if (mDlgProgress != null && mDlgProgress.isShowing() && mProgressValue > mDlgProgress.getMax()) {
        		mDlgProgress.dismiss();
            	Toast.makeText(mActivity,
            			mActivity.getString(R.string.media_scan_complete),
            			Toast.LENGTH_SHORT).show();
        	}
        }
    }
    
    private class DeleteContentTask extends AsyncTask<String, Void, Void> {
    	ProgressDialog mDlgProgress;
    	
        @Override
        protected void onPreExecute() {
            mDlgProgress = new ProgressDialog(mActivity);
        	mDlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	mDlgProgress.setCancelable(false);
        	mDlgProgress.setMessage(mActivity.getString(R.string.media_scan_search));
        	mDlgProgress.show();
        }

        @Override
        protected Void doInBackground(String... urls) {

        	// Matches the base path itself or anything whose path begins with it plus a slash.
        	// With base /sdcard/X, this matches /sdcard/X and /sdcard/X/a.png but not /sdcard/XY.
        	Uri contentUri = MediaStore.Files.getContentUri("external");
			String selection = 
					MediaStore.Files.FileColumns.DATA + " LIKE ? OR " + 
					MediaStore.Files.FileColumns.DATA + " = ?";
			Cursor cursor = mActivity.getContentResolver().query(contentUri,
					new String[] {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns._ID}, selection,
					new String[] {mPath + "/%", mPath}, 
					android.provider.MediaStore.Files.FileColumns.DATA + ", " + android.provider.MediaStore.Files.FileColumns._ID + " ASC");
			if (cursor != null) {
				mDlgProgress.setMax(cursor.getCount());
				mProgressValue = 1;
				Log.i("ROBOTIS", "# db count : " + cursor.getCount());
				while (cursor.moveToNext()) {
					String name = cursor.getString(0);
					String id = cursor.getString(1);
					// Rows with a null DATA are kept. Only rows whose file is gone from disk are
					// deleted, one at a time by _ID.
					if (name != null && !new File(name).exists()) {
						selection = MediaStore.Files.FileColumns._ID + " = ?";
						
						Log.i("ROBOTIS", "- " + mActivity.getContentResolver().delete(MediaStore.Files.getContentUri("external"), selection, new String[] {id}) + " deleted.");
					}
					mDlgProgress.setProgress(mProgressValue++);
				}
			}
			if (cursor != null) cursor.close();

			return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The delete pass has to finish before the update pass starts, so the update never
            // sees stale rows that are about to be removed.
            mDlgProgress.dismiss();
            
            try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			new UpdateContentTask()
    			.executeOnExecutor(
    					AsyncTask.THREAD_POOL_EXECUTOR, 
    					new String[] {null, null, null});
    		} else {
    			new UpdateContentTask()
    			.execute(
    					new String[] {null, null, null});
    		}
        }
    }

	/**
	 * Reads the FORMAT of row id and, when it is not the literal compared below, sets it to
	 * MtpConstants.FORMAT_ASSOCIATION. It returns the update's row count. It returns -1 when the
	 * row is missing, when its format already matches, or when the update throws.
	 */
	public int modifyFolderFormat(Activity activity, String id) {
		Uri contentUri = MediaStore.Files.getContentUri("external");
		String selection = MediaStore.Files.FileColumns._ID + " = ?";
		Cursor cursor = mActivity.getContentResolver().query(contentUri,
				new String[] { MediaStore.Files.FileColumns.FORMAT }, selection, new String[] { id },
				null);

		int result = -1;
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				String format = cursor.getString(0);
				if (!"12289".equals(format)) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Files.FileColumns.FORMAT, MtpConstants.FORMAT_ASSOCIATION);
					String where = MediaStore.Files.FileColumns._ID + " = ?";
					try {
						result = activity.getContentResolver().update(MediaStore.Files.getContentUri("external"), values, where, new String[] { id });
					} catch (Exception e) {
						Log.e("ROBOTIS", e.toString());
						e.printStackTrace();
						result = -1;
					}
					
				}
			}
		}
		if (cursor != null)
			cursor.close();
		
		return result;
	}

	/**
	 * Creates a folder row for path with DATE_MODIFIED in seconds since the epoch, and returns the
	 * Uri that insert gives back.
	 */
	public Uri insertFolderFormat(Activity activity, String path) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Files.FileColumns.DATA, path);
		values.put(MediaStore.Files.FileColumns.FORMAT, MtpConstants.FORMAT_ASSOCIATION);
		values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
		Uri uri = activity.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
		return uri;
	}

	// recurse through the base dir to collect the list of files
	public void recurse(File f, int level) {
		// Each directory is added before its contents (preorder). When f.list() returns null, as
		// for a plain file or an unreadable directory, only f itself is recorded.
		mFileList.add(f);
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
}
