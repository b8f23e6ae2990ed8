/*
 * Rebuilds the MediaStore image, video and audio rows for everything under
 * ApplicationROBOTIS.SMART_DIR. scan() records a root folder and connects a
 * MediaScannerConnection, and the connection callback starts a background thread for all the work.
 * That thread renames and then bulk-deletes every existing row under SMART_DIR. When a gallery
 * preference is on, it also walks the root and inserts rows for paths holding /Bg/, /Fg/, /Video/
 * or /Audio/. An optional CountDownTimer disconnects after the timeout, and each reported scan
 * completion restarts it.
 */
package com.prinotra.smart.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.R;

import java.io.File;
import java.util.ArrayList;

public class CustomMediaScanner_backup implements MediaScannerConnection.MediaScannerConnectionClient {
	Context mContext;
	Activity mActivity;
	/**
	 * Created once in the constructor and reused by every scan() and stop() call.
	 */
	private MediaScannerConnection mMs;
	/**
	 * Walk results for the current pass; replaced by scan() and filled by recurse() on the
	 * background thread.
	 */
	private ArrayList<File> mFileList;
	/**
	 * Root handed to recurse(); it is set by scan() before connecting so the callback thread can
	 * read it.
	 */
	private File mFile;
	int mCompletedNo = 1;
	/**
	 * Stays null when the constructor's timeout is zero or negative, so each use checks for null
	 * first.
	 */
	CountDownTimer mTimer;
	public CustomMediaScanner_backup(Context context, int timeout)
	{
		mContext=context;
		mMs=new MediaScannerConnection(mContext, this);
		if(timeout>0)
		{
			// The 1000 ms ticks do nothing and only onFinish matters: with timeout 5000, the
			// connection is dropped five seconds after the latest start().
			mTimer=new CountDownTimer(timeout, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {					
				}
				
				@Override
				public void onFinish() {					
					mMs.disconnect();					
				}
			};
		}
	}
	@Override
	public void onMediaScannerConnected() {
		// All ContentResolver work runs on a new thread so the connection callback returns at
		// once; the thread reads mFile and mFileList as scan() left them.
		Thread scan=new Thread(new Runnable() {
			
			@Override
			public void run() {                  
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
				// Defaults to false, in which case existing rows are removed and nothing is
				// reinserted.
				boolean display = settings.getBoolean(mContext.getString(R.string.setting_image_display_in_gallery), false);
				Log.i("ROBOTIS", "------------ display : "+display);

				Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				// % in LIKE stands for any trailing characters, so this matches every row whose
				// DATA path starts with SMART_DIR.
				String select = MediaStore.Images.ImageColumns.DATA + " LIKE '"+ ApplicationROBOTIS.SMART_DIR +"%'";

				ContentResolver resolver = mContext.getContentResolver();
				Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE }, select, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String Path = cursor.getString(1);
						// Rename the entry's path before the bulk delete below
						String selection = MediaStore.Images.ImageColumns.DATA + " = ?";
						ContentValues cv = new ContentValues(1);
						cv.put(MediaStore.Images.Media.DATA, Path + "_delete");
						mContext.getContentResolver().update(contentUri, cv, selection, new String[] { Path });
					}
				}					
				if (cursor != null) {
					cursor.close();
				}                                                                            

				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				select = MediaStore.Video.VideoColumns.DATA + " LIKE '"	+ ApplicationROBOTIS.SMART_DIR + "%'";

				resolver = mContext.getContentResolver();
				cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE }, select, null, null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						String Path = cursor.getString(1);						
						// Rename the entry's path before the bulk delete below
						String selection = MediaStore.Video.VideoColumns.DATA + " = ?";
						ContentValues cv = new ContentValues(1);						
						cv.put(MediaStore.Video.Media.DATA, Path + "_delete");
						mContext.getContentResolver().update(contentUri, cv, selection, new String[] { Path });
					}
				}
				if (cursor != null) {
					cursor.close();
				}

				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				select = MediaStore.Audio.AudioColumns.DATA + " LIKE '" + ApplicationROBOTIS.SMART_DIR + "%'";                

				resolver = mContext.getContentResolver();
				cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE }, select, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String Path = cursor.getString(1);
						// Rename the entry's path before the bulk delete below
						String selection = MediaStore.Audio.AudioColumns.DATA + " = ?";
						ContentValues cv = new ContentValues(1);
						cv.put(MediaStore.Audio.Media.DATA, Path + "_delete");
						mContext.getContentResolver().update(contentUri, cv, selection, new String[] { Path });
					}
				}
				if (cursor != null) {
					cursor.close();
				}

				// The renamed paths still begin with SMART_DIR, so these deletes remove them as
				// well; for example SMART_DIR + "/demo/Video/a.3gp" became ".../a.3gp_delete" and
				// still matches the LIKE pattern.
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				select = MediaStore.Images.ImageColumns.DATA + " LIKE '"+ ApplicationROBOTIS.SMART_DIR +"%'";
				mContext.getContentResolver().delete(contentUri, select, null);

				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				select = MediaStore.Video.VideoColumns.DATA + " LIKE '"	+ ApplicationROBOTIS.SMART_DIR + "%'";                
				mContext.getContentResolver().delete(contentUri, select, null);

				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				select = MediaStore.Audio.AudioColumns.DATA + " LIKE '" + ApplicationROBOTIS.SMART_DIR + "%'";                
				mContext.getContentResolver().delete(contentUri, select, null);

				if(display){
					// Depth 0 marks the root; afterwards the list holds the root itself and every
					// entry below it.
					CustomMediaScanner_backup.this.recurse(mFile,0);
					for(File f:mFileList)
					{
						// Branches are tried in order and the first match wins, so a file at
						// .../Video/Bg/x.jpg is stored as an image; a folder path such as
						// .../Image/Bg has no trailing slash and matches none of them.
						if(f.getAbsolutePath().startsWith(ApplicationROBOTIS.SMART_DIR)&&(f.getAbsolutePath().indexOf("/Bg/")>=0||f.getAbsolutePath().indexOf("/Fg/")>=0))
						{                          
							ContentValues values = new ContentValues(4);       
							values.put(MediaStore.Images.ImageColumns.TITLE, f.getName());  
							values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, f.getName());         
							// Every Bg or Fg entry is labelled image/jpeg whatever its extension.
							values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");  
							values.put(MediaStore.Images.ImageColumns.DATA, f.getAbsolutePath());  
							mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);   
						} else if(f.getAbsolutePath().startsWith(ApplicationROBOTIS.SMART_DIR)&&f.getAbsolutePath().indexOf("/Video/")>=0)   
						{
							ContentValues values = new ContentValues(3);       
							values.put(MediaStore.Video.VideoColumns.TITLE, f.getName());           
							values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/3gp");  
							values.put(MediaStore.Video.VideoColumns.DATA, f.getAbsolutePath());  
							mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);   
						} else if(f.getAbsolutePath().startsWith(ApplicationROBOTIS.SMART_DIR)&&f.getAbsolutePath().indexOf("/Audio/")>=0) {
							ContentValues values = new ContentValues(3);       
							values.put(MediaStore.Audio.AudioColumns.TITLE, f.getName());           
							values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio");  
							values.put(MediaStore.Audio.AudioColumns.DATA, f.getAbsolutePath());  
							mContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);                            
						}                        
					}
					// The countdown is started only on this branch; with display off, the
					// connection stays open until stop() is called or a scan completion starts the
					// timer.
					if(mTimer!=null){
						mTimer.start();
					}                
				}
			} 
		});
		scan.start();			
	}
	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Cancelling first makes start() count the full timeout again, so disconnection comes one
		// timeout after the latest completion.
		if(mTimer!=null){
			mTimer.cancel();
			mTimer.start();			
		}
	}
	public void scan(File file)
	{
		mFile=file;
		mFileList=new ArrayList<File>();
		// onMediaScannerConnected fires only when a connection is made, so calling scan() while
		// already connected just replaces the root and empties the list without starting a new
		// pass.
		if(!mMs.isConnected()){
			mMs.connect();			
		}
	}	
	public void stop()
	{
		mMs.disconnect();
	}	
	/**
	 * Depth-first walk that appends to mFileList. Each subdirectory is added twice, once by its
	 * parent's loop and once at the start of its own call, while plain files are added once. A
	 * null from list(), as for a plain file, ends the walk at that entry.
	 */
	void recurse(File path,int depth)
	{		
		mFileList.add(path);
		String[] s = path.list();
		if(s!=null){
			for(int i=0;i<s.length;i++){
				File newfile = new File(path, s[i]);
				mFileList.add(newfile);				
				if(newfile.isDirectory()) recurse(newfile,depth+1);
			}
		}
	}
	/**
	 * Returns true only when the scanner URI yields a first row whose volume column is non-null. A
	 * null or empty cursor gives false, and the cursor is closed on each path.
	 */
	public boolean isMediaScannerRunning(){		
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cur = resolver.query(MediaStore.getMediaScannerUri(), new String[] {MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null);
		if(cur != null){
			if (cur.moveToFirst()){
				String ret = cur.getString(cur.getColumnIndex(MediaStore.MEDIA_SCANNER_VOLUME));
				if(ret != null){
					cur.close();
					return true;
				}
			}
			cur.close();
		}
		return false;
	}
}
