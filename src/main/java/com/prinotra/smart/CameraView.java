/*
 * Shows a live camera preview and, through the old android.hardware.Camera API, decodes preview
 * frames into the static mData/mDataOld pair, takes rotated JPEG pictures and records 3gp video.
 * Preview frames go from previewCallback through mHandler to handleMessage, which decodes them. In
 * thread mode, each decoded frame also starts CameraDataView.mRunnable on a new thread. Pictures
 * leave through takePicture to onPictureTaken and a ProcessTakePicture task, and recording goes
 * through startRecord/stopRecord around a MediaRecorder. A camera must be open (openCamera or
 * surfaceCreated) before capture, zoom, flash or record, and releaseCamera, called on surface
 * destruction, undoes all of them.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.db.ControlTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Camera preview surface that decodes frames into the shared static mData/mDataOld and takes
 * pictures and video. Each setParams call replaces both static objects, so every instance shares
 * the most recently opened camera's data.
 */
class CameraView extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PictureCallback, Handler.Callback {
	
	public final static String PREF_CAMERA_ID = "cameraId";	
	
	/**
	 * Id given to Camera.open(int), also used for display rotation, facing lookup and the
	 * camcorder profile; openCamera() without an id leaves it unchanged.
	 */
	public int						mCameraId				= 0;
	public  static CameraData		mData;
	public  static CameraData		mDataOld;	

	public SurfaceHolder 			mHolder;
	public Camera 					mCamera;
	/**
	 * Frames are decoded only while this equals RGB, BLACK, RED, GREEN or BLUE, so with the
	 * default UNKNOWN handleMessage skips every frame.
	 */
	int 							mColorIndex				= ControlTable.COLORS.UNKNOWN.index;
	boolean							mDebugMode				= false;
	boolean							mTempImage				= false;

	/**
	 * Capture gate: set after a successful open, cleared when a picture is requested, set again at
	 * the end of ProcessTakePicture.doInBackground.
	 */
	boolean							mCanCapture				= false;
	ProcessTakePicture				mPictureTaken;	
	
	/**
	 * Orientation the activity asked for before recording locked it; stopRecord puts it back.
	 */
	int 							mRequestedOrientation 	= ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	/**
	 * Together with mRecordStopTime this is the recording state: while recording, start holds the
	 * start millis and stop is -1; after a stop, stop holds the stop millis and start is -1.
	 * startRecord needs stop >= 0 and stopRecord needs start > 0.
	 */
	long 							mRecordStartTime 		= 0;
	/**
	 * Milliseconds required between pictures and the minimum recording length before stopRecord
	 * will stop.
	 */
	int 							mTimeInterval 			= 1000;
	long 							mRecordStopTime 		= 0;
	/**
	 * Stamped in onPostExecute once a picture has been written; capture refuses until more than
	 * mTimeInterval has passed since then.
	 */
	long							mCaptureTime 			= 0;
	String 							mSavedFilePath 			= null;	
	/**
	 * Requested preview size, also forced as the video size when recording.
	 */
	Point						 	preViewSize 			= new Point(640,480);
	/**
	 * Preview size read back from the camera after configuration; handleMessage decodes frames
	 * with these dimensions.
	 */
	public static Camera.Size		mPreviewSize;


	
	Activity 						mActivity;

	MediaRecorder 					mMediaRecorder 			= null;
	Handler							mHandler;
	/**
	 * True while handleMessage runs; the preview callback forwards no frame while it is set.
	 */
	boolean 						mHandlerFlag			= false;
	boolean 						mRunnableFlag			= false;
	/**
	 * When true, frames are throttled to one per 200 ms and each decoded frame starts
	 * CameraDataView.mRunnable on its own thread.
	 */
	boolean							mRunAsThread			= false;
	
	Smart 							mSmart					= null;
	SmartHandler 					mSmartHandler			= null;

	/**
	 * Stamped at the end of each preview callback that does not return on the 200 ms throttle, so
	 * the throttle measures from the last frame let through or skipped for other reasons.
	 */
	long							mDataOldUpdatedTime;
		
	public CameraView(Activity activity, AttributeSet attrs, boolean runAsThread) {
		super(activity, attrs);
		mCanCapture 		= false;
		mActivity 			= activity;
		mRunAsThread		= runAsThread;
		
		init();
	}
	
	/**
	 * Only this constructor sets a color; the others keep UNKNOWN until setColorIndex is called,
	 * so no frame is decoded before then.
	 */
	public CameraView(Activity activity, int colorIndex, boolean runAsThread) {
		super(activity);
		mColorIndex 		= colorIndex;
		mCanCapture 		= false;
		mActivity 			= activity;		
		mRunAsThread		= runAsThread;
		
		init();
	}
	
	public CameraView(Activity activity, boolean runAsThread) {
		super(activity);
		mCanCapture 		= false;
		mActivity 			= activity;	
		mRunAsThread		= runAsThread;
		init();
	}
	
	/**
	 * Registers this view for surface callbacks, so surfaceCreated and surfaceDestroyed drive the
	 * camera's lifetime. The Handler binds to the looper of the thread that builds the view, and
	 * handleMessage runs there.
	 */
	public void init() {
		mHolder 			= getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mHandler			= new Handler(this);		
	}
	/**
	 * releaseCamera always leaves mCamera null, so the default camera is opened anew each call.
	 * setParams gets 0 whatever mCameraId holds.
	 */
	public boolean openCamera() throws Exception {
		try {
			
			mRequestedOrientation = mActivity.getRequestedOrientation();
			releaseCamera();
			
			if(mCamera == null){
				try {			
					mCamera = Camera.open();
				} catch(Exception e) {
					e.printStackTrace();
					Toast.makeText(getContext(), getContext().getString(R.string.error_camera_reboot) , Toast.LENGTH_LONG).show();
					return false;
				}
			}
			setParams(0);
			mCanCapture = mCamera != null;
			return mCanCapture;
		} catch(Exception e) {
			// Failures from setParams surface as an Exception wrapping the cause. An open failure
			// instead shows a toast and returns false.
			throw new Exception(e);
		}		
	}	
	
	/**
	 * Ids beyond the last camera are rejected with a toast; with two cameras, id 2 fails the check
	 * because 2 > 2 - 1. mCameraId is stored before that check.
	 */
	public boolean openCamera(int cameraId) {
		mRequestedOrientation = mActivity.getRequestedOrientation();
		
		releaseCamera();
		if(mCamera == null){
			mCameraId = cameraId;
			try {
				if(cameraId > Camera.getNumberOfCameras() - 1){
					Toast.makeText(getContext(), getContext().getString(R.string.not_support_the_device) , Toast.LENGTH_LONG).show();
					return false;
				}
				
				mCamera = Camera.open(cameraId);				
			} catch(Exception e) {
				e.printStackTrace();
				Toast.makeText(getContext(), getContext().getString(R.string.error_camera_reboot) , Toast.LENGTH_LONG).show();
				return false;
			}
		}
		setParams(cameraId);
		mCanCapture = mCamera != null;
		return mCanCapture;
	}
	
	/**
	 * Expects an open mCamera. It requests the 640x480 preview, autofocus where offered, a picture
	 * size and the display rotation, then replaces both shared CameraData objects and starts the
	 * preview with the frame callback.
	 */
	private void setParams(int cameraId) {		
		Camera.Parameters param;
		param = mCamera.getParameters();

		param.setPreviewSize(preViewSize.x, preViewSize.y);
		
		List<String> focusModes = param.getSupportedFocusModes();
		if (focusModes != null
				&& focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		
		// smallest picture size with at least twice the preview's pixel count
		int pictureMin = preViewSize.x * preViewSize.y * 2;
		
		List<Camera.Size> picturePreviewSizes = param.getSupportedPictureSizes();
		Camera.Size picturePreviewSize = null;

		// The supported list may run small-to-large or large-to-small, so the order is judged by
		// comparing the first and last areas and the scan starts from the small end. Example: for
		// [2560x1920, 1280x960, 640x480], the scan goes backwards: 640x480 = 307200 is below
		// 614400, while 1280x960 = 1228800 is chosen. If no size qualifies, the picture size is
		// left as the camera had it.
		boolean pictureAscending = picturePreviewSizes.get(0).width * picturePreviewSizes.get(0).height <= 
				picturePreviewSizes.get((picturePreviewSizes.size()-1)).width *  picturePreviewSizes.get((picturePreviewSizes.size()-1)).height;

		if(pictureAscending){
			for(Camera.Size s: picturePreviewSizes){
				if (s.width*s.height >= pictureMin ) {
					picturePreviewSize = s;
					break;
				}
			}

		}else{						
			for(int i=(picturePreviewSizes.size()-1); i>=0; i--){		
				Camera.Size s = picturePreviewSizes.get(i);				
				if (s.width*s.height >= pictureMin ) {
					picturePreviewSize = s;
					break;
				}
			}
		}
		
		if (picturePreviewSize != null ) {
			param.setPictureSize(picturePreviewSize.width, picturePreviewSize.height);
		}		
		
		mCamera.setDisplayOrientation( CameraDataView.getDisplayRotationDegree(getContext(),mCameraId));
		
		
		mCamera.setParameters(param);		
		
		// Read back after setParameters, so decoding uses the size the camera reports rather than
		// the one requested.
		mPreviewSize = mCamera.getParameters().getPreviewSize(); 

		// New objects replace the static ones, so every instance and any reader of
		// CameraView.mData sees this camera's frames from now on.
		mData = new CameraData(cameraId); 
		mDataOld = new CameraData(cameraId);
		
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(previewCallback); 							
			mCamera.startPreview();
		} catch(IOException e) {
			// On a display failure the camera is released and nulled, so the caller's mCamera !=
			// null check reports failure.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * stopRecord runs first, which also restores the activity's orientation.
	 */
	public void releaseCamera(){
		if (mActivity != null) {
			stopRecord();
		}
		// A recording shorter than mTimeInterval cannot be stopped, so its recorder is released.
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
			mRecordStartTime = -1;
			mRecordStopTime = 0;
		}

		if(mCamera != null){
			
			try {
				// The frame callback is removed before stopping so no further frames reach the
				// handler; mCamera is nulled in finally even if release throws.
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release();
			} catch(Exception e) {
			} finally{
				mCamera 		= null;
			}
		}
	}
			
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	/**
	 * Opens the stored camera id if none is open, then attaches the new surface and the frame
	 * callback.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {

			if(mCamera == null){
				openCamera(mCameraId);
			} 
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(previewCallback);
		} catch (IOException e) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		} catch (Exception e) {
		}
	}
	
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	
	/**
	 * The frame travels in the shared mYuvData field rather than in the message, so a newer frame
	 * can overwrite it before it is handled. At 33 ms per frame in thread mode, with the last
	 * forward at 0 ms, the frame at 198 ms is dropped (≤ 200) and the one at 231 ms is forwarded.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] _yuvData, Camera _camera) {
			byte[] yuvData = _yuvData;
			if ( yuvData != null && mData != null && mHandlerFlag == false) {
				
				if(mRunAsThread == true){
					if( Calendar.getInstance().getTimeInMillis() - mDataOldUpdatedTime <= 200)	return;
				}
				Message msg = new Message();	
				mYuvData = yuvData;
				mHandler.sendMessage(msg);
			}

			mDataOldUpdatedTime = Calendar.getInstance().getTimeInMillis();

			
		}
	};
	/**
	 * Single slot holding the latest forwarded frame for handleMessage.
	 */
	byte[] mYuvData = null;
	
	/**
	 * Moves the current bitmap into mDataOld before decoding the new frame, so the pair always
	 * holds the latest and the previous frame. The final setBitmap argument is false only for the
	 * classifier and detect functions. Returns true only when a frame was decoded.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean returnFlag = false;

		mHandlerFlag = true;

		if(	mColorIndex == ControlTable.COLORS.RGB.index ||
			mColorIndex == ControlTable.COLORS.BLACK.index ||
			mColorIndex == ControlTable.COLORS.RED.index ||
			mColorIndex == ControlTable.COLORS.GREEN.index ||
			mColorIndex == ControlTable.COLORS.BLUE.index) {

			mDataOld.setBitmap(mData.getBitmap());
			
			if (CameraDataView.mFunction == CameraDataView.FUNCTION_OBJECT_CLASSIFIER ||
				CameraDataView.mFunction == CameraDataView.FUNCTION_OBJECT_DETECT) {
				mData.setBitmap(mYuvData, mPreviewSize.width, mPreviewSize.height, mColorIndex, false);
			} else {
				mData.setBitmap(mYuvData, mPreviewSize.width, mPreviewSize.height, mColorIndex, true);
			}
			

			if(mRunAsThread == true){
				Thread thread = new Thread(CameraDataView.mRunnable);
				thread.setPriority(Thread.MIN_PRIORITY);				
				thread.start();
			}		

			returnFlag = true;			
		}
		mHandlerFlag = false;
		return returnFlag;
	}


	
	/**
	 * Clamps only above the maximum: with a maximum of 30, level 50 sets 30.
	 */
	public void setZoom(int level) {
		if(mCamera == null) return;
		Camera.Parameters params = mCamera.getParameters();
		if (params.isZoomSupported()) {
			params.setZoom(level > params.getMaxZoom() ? params
					.getMaxZoom() : level);
			mCamera.setParameters(params);
		}
	}

	/**
	 * Returns 0 both without a camera and when zoom is unsupported.
	 */
	public int getMaxZoom() {
		if(mCamera == null) return 0;
		Camera.Parameters params = mCamera.getParameters();
		if (params.isZoomSupported()) {
			return params.getMaxZoom();
		}
		return 0;
	}

	public int getZoom() {
		if(mCamera == null) return 0;
		Camera.Parameters params = mCamera.getParameters();
		if (params.isZoomSupported()) {
			return params.getZoom();
		}
		return 0;
	}

	public boolean record(boolean isStart) {
		if (isStart) {
			return startRecord();
		} else {
			return stopRecord();
		}
	}

	/**
	 * Starts a picture only if the camera is free and more than mTimeInterval (1000 ms) has passed
	 * since the last saved one. The frame callback is removed so no frame is decoded while the
	 * picture is taken, and onPictureTaken puts it back. True means the picture was requested, not
	 * that it was saved.
	 */
	public synchronized boolean capture(boolean debugMode) {
		mDebugMode = debugMode;
		
		if (Calendar.getInstance().getTimeInMillis() - mCaptureTime > mTimeInterval && mCanCapture ) {
			mCanCapture = false;
			mCamera.setPreviewCallback(null);
			mCamera.takePicture(null, null, this);
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The tempImage, smart and smartHandler overloads set a field that persists for later captures
	 * until overwritten, then delegate.
	 */
	public synchronized boolean capture(boolean debugMode, boolean tempImage) {
		mTempImage = tempImage;
		return capture(debugMode);
	}
	
	public synchronized boolean capture(boolean debugMode, Smart smart) {
		mSmart = smart;
		return capture(debugMode);
	}
	
	public synchronized boolean capture(boolean debugMode, SmartHandler smartHandler) {
		mSmartHandler = smartHandler;
		return capture(debugMode);
	}
	
	/**
	 * Runs only when not already recording (mRecordStopTime >= 0). The preview is stopped and the
	 * camera unlocked before MediaRecorder.setCamera, which the Camera API requires for handing
	 * the camera over. The low-quality profile is applied first, and its video size is then
	 * overridden with 640x480.
	 */
	private boolean startRecord() {
		if (mCamera != null && mRecordStopTime >= 0) {
			
			try {
				Camera.Parameters params = mCamera.getParameters();
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String filePath = ((ApplicationROBOTIS) getContext().getApplicationContext()).RECORDED_DIR + '/' + simpleDateFormat.format(calendar.getTime()) + ".3gp";

				mCamera.setParameters(params);
				mCamera.stopPreview();
				mCamera.unlock();

				mMediaRecorder = new MediaRecorder();
				mMediaRecorder.setCamera(mCamera);

				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				
				mMediaRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_LOW));
				
				mMediaRecorder.setVideoSize(this.preViewSize.x, preViewSize.y);

				// A front camera in portrait (configuration orientation 1) gets the inverse
				// rotation: 90 becomes 270, and 0 gives (360 - 0) % 360 = 0.
				if (getCameraInfoFacing(mCameraId) == Camera.CameraInfo.CAMERA_FACING_FRONT &&
						getResources().getConfiguration().orientation == 1 ) {
					mMediaRecorder.setOrientationHint((360 - CameraDataView.getDisplayRotationDegree(getContext(),mCameraId)) % 360);
				} else {
					mMediaRecorder.setOrientationHint(CameraDataView.getDisplayRotationDegree(getContext(),mCameraId));
				}

				mMediaRecorder.setOutputFile(filePath);
				mMediaRecorder.setPreviewDisplay(mHolder.getSurface());
				mMediaRecorder.prepare();
				mMediaRecorder.start();
				mRequestedOrientation = mActivity.getRequestedOrientation();

				// lock the screen orientation while recording
				switch ( getResources().getConfiguration().orientation ) {
				case Configuration.ORIENTATION_PORTRAIT:
					if (Build.VERSION.SDK_INT < 8) {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
						if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						} else {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					}
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					if (Build.VERSION.SDK_INT < 8) {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
						if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						}
					}
					break;
				}

				// Marks the recording as running, which blocks startRecord and enables stopRecord.
				mRecordStartTime = Calendar.getInstance().getTimeInMillis();
				mRecordStopTime = -1;
				
				File newFile = new File(filePath);
				ContentValues values = new ContentValues(3);
				values.put(MediaStore.Video.Media.TITLE, newFile.getName());
				values.put(MediaStore.Video.Media.MIME_TYPE, "video/3gp");
				values.put(MediaStore.Video.Media.DATA, filePath);
				// Registers the file in the media store.
				getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
				
				return true;
			} catch(Exception e) {
				e.printStackTrace();
				// The camera is taken back from a recorder that could not start (mRecordStopTime is
				// still at or above 0).
				if (mRecordStopTime >= 0) {
					if (mMediaRecorder != null) {
						mMediaRecorder.release();
						mMediaRecorder = null;
					}
					mCamera.lock();
					mCamera.setPreviewCallback(previewCallback);
					mCamera.startPreview();
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Always restores the saved orientation, even when nothing is being recorded. Stops only after
	 * more than mTimeInterval: a recording started 800 ms ago returns false and keeps running.
	 */
	private boolean stopRecord() {

		
		mActivity.setRequestedOrientation(mRequestedOrientation);
		
		if (mCamera != null && mRecordStartTime > 0
				&& Calendar.getInstance().getTimeInMillis() - mRecordStartTime > mTimeInterval) {
			try	{
				mMediaRecorder.stop();
				mMediaRecorder.reset();
				mMediaRecorder.release();
				mMediaRecorder = null;
				// reconnect takes the camera back from the released recorder before the preview
				// and frame callback restart.
				mCamera.reconnect();
				mCamera.setPreviewCallback(previewCallback);
				mCamera.startPreview();
				mRecordStopTime = Calendar.getInstance().getTimeInMillis();
				mRecordStartTime = -1;
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			
			// Returns true once the time check passes, even if stopping threw.
			return true;
		} else {
			return false;
		}
	}
	
	public void setColorIndex(int index) {
		mColorIndex = index;
	}

	/**
	 * Reports torch support; any exception, including one from a missing camera or flash list,
	 * yields false.
	 */
	public boolean hasFlash() {
		boolean hasLed = false;
		try {
			hasLed = mCamera.getParameters().getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return hasLed;
	}
	
	public void setFlash(boolean isLedOn) {
		// Changes the torch only when mCameraId equals the value of CAMERA_FACING_BACK; otherwise
		// it does nothing.
		if(mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK){
			Camera.Parameters p = mCamera.getParameters();
			if(isLedOn) {
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			} else {
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			mCamera.setParameters(p);
		}
	}
			

	/**
	 * doInBackground decodes the JPEG, rotates it (mirroring for a front camera), writes it,
	 * registers non-temp images, reopens capture and resets CT_CAMERA_CAPTURE. onPostExecute then
	 * shows the debug toast and stamps mCaptureTime, which starts the next interval.
	 */
	private class ProcessTakePicture extends AsyncTask<byte[], Void, Void> {
		File file = null;
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				if (mDebugMode && file != null) {
					Toast.makeText(getContext(), String.format(getContext().getString(R.string.camera_captured), file.getName()), Toast.LENGTH_SHORT).show();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			mCaptureTime = Calendar.getInstance().getTimeInMillis();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(byte[]... params) {
			Bitmap capturedImg = BitmapFactory.decodeByteArray(params[0], 0, params[0].length);
			Bitmap rotatedImg = null;
			Matrix matrix = new Matrix();
			
			if(getCameraInfoFacing(mCameraId) == Camera.CameraInfo.CAMERA_FACING_BACK){
				matrix.postRotate(CameraDataView.getDisplayRotationDegree(getContext(),mCameraId));
			} else {
				// mirror front camera images
				matrix.preScale(-1, 1);
				matrix.postRotate(CameraDataView.getDisplayRotationDegree(getContext(),mCameraId));
			}		

			rotatedImg = Bitmap.createBitmap(capturedImg, 0, 0, 
					capturedImg.getWidth(), capturedImg.getHeight(), matrix, true);

			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

			// Temp images go to IMAGE_DIR and are not added to the media store; others go to
			// CAPTURED_DIR and are registered.
			if (mTempImage) {
				mSavedFilePath = ((ApplicationROBOTIS) getContext().getApplicationContext()).IMAGE_DIR + '/' + simpleDateFormat.format(calendar.getTime()) + ".jpg";
			} else {
				mSavedFilePath = ((ApplicationROBOTIS) getContext().getApplicationContext()).CAPTURED_DIR + '/' + simpleDateFormat.format(calendar.getTime()) + ".jpg";
			}

			try	{
				file = new File(mSavedFilePath);
				OutputStream outStream = new FileOutputStream(file);
				rotatedImg.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.close();
				if (mTempImage == false) {
					ContentValues values = new ContentValues(4);				
					values.put(MediaStore.Images.Media.TITLE, file.getName());
					values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.Media.DATA, mSavedFilePath);
					getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
			} catch(Exception e) {
				e.printStackTrace();
				// A null file stops the debug toast from naming a file that failed to save.
				file = null;
			}
			rotatedImg.recycle();
			// Capture reopens here, on the background thread, before onPostExecute stamps
			// mCaptureTime.
			mCanCapture = true;
			if (mSmart != null) {
				mSmart.resetValue(ControlTable.CT_CAMERA_CAPTURE);
			}
			if (mSmartHandler != null) {
				mSmartHandler.resetValue(ControlTable.CT_CAMERA_CAPTURE);
			}
			return null;
		}
	}
	
	/**
	 * A new task starts only if none is running; otherwise this picture's data is dropped. API 11
	 * and later use the thread pool so the save runs in parallel with other tasks.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		if (mPictureTaken == null || mPictureTaken.getStatus() == AsyncTask.Status.FINISHED) {
			mPictureTaken = new ProcessTakePicture();
			
			if (Build.VERSION.SDK_INT >= 11) {
				mPictureTaken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
			} else {
				mPictureTaken.execute(data);
			}
		}
		
		// takePicture stops the preview, so both the preview and the frame callback removed by
		// capture are restarted here.
		mCamera.setPreviewCallback(previewCallback);
		mCamera.startPreview();
	}
	
	/**
	 * Returns the CameraInfo facing value (back or front) for the given id.
	 */
	public static int getCameraInfoFacing(int cameraId) {
		android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		return cameraInfo.facing;
	}
	
}
