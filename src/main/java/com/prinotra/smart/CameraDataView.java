package com.prinotra.smart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.prinotra.smart.db.ControlTable;
import com.prinotra.smart.util.Classifier;
import com.prinotra.smart.util.TensorFlowImageClassifier;

import java.util.List;

/**
 * The vision engine and its overlay. Each camera frame (CameraView.mData, the one before it in
 * mDataOld) is examined in the mode set by setFunction and the results are kept in static fields
 * that the runtime reads: areas are cells of a 5 x 5 grid numbered 1-25 row by row (0: nothing),
 * colours are ControlTable.COLORS indexes. The view draws the grid and what was found.
 */
public class CameraDataView extends View {

	public static final int FUNCTION_NULL = 0;
	public static final int FUNCTION_FACE_DETECT = 1;
	public static final int FUNCTION_MOVEMENT_DETECT = 2;
	public static final int FUNCTION_COLOR_DETECT = 3;
	public static final int FUNCTION_LINE_DETECT = 4;
	public static final int FUNCTION_OBJECT_CLASSIFIER = 5;
	public static final int FUNCTION_OBJECT_DETECT = 6;

	public static final int INPUT_SIZE = 224;
	public static final int IMAGE_MEAN = 128;
	public static final float IMAGE_STD = 128;
	public static final String INPUT_NAME = "input";
	public static final String OUTPUT_NAME = "final_result";
	public static final String ASSET_MODEL = "file:///android_asset/tf_oc_system";

	/** Share of the frame (or, for movement, of a cell) that has to match before it counts. */
	static final float MIN_SHARE = 0.02f;
	static final int MOVEMENT_DIFF = 40;

	public static int mFunction = FUNCTION_NULL;
	public static int mDetectedArea = 0;
	public static int mDetectedColorIndex = ControlTable.COLORS.UNKNOWN.index;
	public static int mClassifierId = 0;
	public static String mClassifierLabel = null;
	public static int mFaceDirection = 0;
	public static int mFaceLeftEyeOpen = 0;
	public static int mFaceRightEyeOpen = 0;
	public static int mFaceSmile = 0;
	public static float mEyesDistance = 0;
	public static float mFaceWidth = 0;
	public static float mFaceHeight = 0;
	public static PointF mObjMidPoint = new PointF();
	static boolean sAutoDisplayFg = false;

	private static Classifier sClassifier;
	private static Context sContext;
	private static OnFaceInfoListener sFaceInfoListener;

	public interface OnFaceInfoListener {
		void onFaceInfoUpdated(String info);
	}

	/** Examines the newest frame; the runtime runs it on a thread after each one. */
	public static final Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			process();
		}
	};

	private final boolean mProcessFrames;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * modelBase is the model and label path without .pb / .txt (null: the system model); with
	 * processFrames the view examines each new frame itself.
	 */
	public CameraDataView(Context context, String modelBase, boolean processFrames) {
		super(context);
		mProcessFrames = processFrames;
		init(context, modelBase);
	}

	public static synchronized void init(Context context, String modelBase) {
		sContext = context.getApplicationContext();
		if (sClassifier != null)
			sClassifier.close();
		sClassifier = null;
		try {
			if (modelBase != null)
				sClassifier = TensorFlowImageClassifier.create(sContext, sContext.getAssets(), modelBase + ".pb", modelBase + ".txt",
						INPUT_SIZE, IMAGE_MEAN, IMAGE_STD, INPUT_NAME, OUTPUT_NAME, false);
			else
				sClassifier = TensorFlowImageClassifier.create(sContext, sContext.getAssets(), ASSET_MODEL + ".pb", ASSET_MODEL + ".txt",
						INPUT_SIZE, IMAGE_MEAN, IMAGE_STD, INPUT_NAME, OUTPUT_NAME, true);
		} catch (Throwable e) {
			// No model to be had: the classifier modes report nothing.
			e.printStackTrace();
		}
	}

	public static void setFunction(int function) {
		mFunction = function;
		clearResults();
	}

	public static void autoDisplayFg(boolean on) {
		sAutoDisplayFg = on;
	}

	public void setOnFaceInfoListener(OnFaceInfoListener listener) {
		sFaceInfoListener = listener;
	}

	private static void clearResults() {
		mDetectedArea = 0;
		mDetectedColorIndex = ControlTable.COLORS.UNKNOWN.index;
		mClassifierId = 0;
		mClassifierLabel = null;
		mFaceDirection = 0;
		mEyesDistance = 0;
		mFaceWidth = 0;
		mFaceHeight = 0;
		mObjMidPoint = new PointF();
	}

	/** The rotation that turns the camera's frame upright on the display. */
	public static int getDisplayRotationDegree(Context context, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (info.orientation + degrees) % 360) % 360;
		return (info.orientation - degrees + 360) % 360;
	}

	/** The scale that makes bitmap width x height. */
	public static PointF calculateInSampleSize(Bitmap bitmap, float width, float height) {
		return new PointF(width / bitmap.getWidth(), height / bitmap.getHeight());
	}

	/** The grid cell, 1-25, of point x, y of a w x h frame. */
	static int cellOf(float x, float y, int w, int h) {
		int grid = ControlTable.GRID_SIZE;
		int col = Math.min((int) (x * grid / w), grid - 1);
		int row = Math.min((int) (y * grid / h), grid - 1);
		return row * grid + col + 1;
	}

	/** The COLORS index of a pixel, by the same rules as CameraData's colour masks. */
	static int colorOf(int pixel) {
		int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
		int threshold = CameraData.sThresholdColor, diff = CameraData.sThresholdDiff;
		boolean grey = Math.abs(r - g) < diff && Math.abs(r - b) < diff && Math.abs(g - b) < diff;
		if (grey && r > 255 - threshold / 2 && g > 255 - threshold / 2 && b > 255 - threshold / 2)
			return ControlTable.COLORS.WHITE.index;
		if (grey && r < threshold && g < threshold && b < threshold)
			return ControlTable.COLORS.BLACK.index;
		if (r > threshold && r - g > diff && r - b > diff)
			return ControlTable.COLORS.RED.index;
		if (g > threshold && g - r > diff && g - b > diff)
			return ControlTable.COLORS.GREEN.index;
		if (b > threshold && b - r > diff && b - g > diff)
			return ControlTable.COLORS.BLUE.index;
		return ControlTable.COLORS.UNKNOWN.index;
	}

	/** Examines CameraView's newest frame in the current mode. */
	public static synchronized void process() {
		CameraData data = CameraView.mData;
		Bitmap frame = data == null ? null : data.getBitmap();
		if (frame == null || frame.isRecycled())
			return;
		switch (mFunction) {
			case FUNCTION_COLOR_DETECT:
				detectColor(frame);
				break;
			case FUNCTION_LINE_DETECT:
				detectLine(frame);
				break;
			case FUNCTION_MOVEMENT_DETECT:
				Bitmap old = CameraView.mDataOld == null ? null : CameraView.mDataOld.getBitmap();
				if (old != null && !old.isRecycled())
					detectMovement(old, frame);
				break;
			case FUNCTION_FACE_DETECT:
				detectFace(frame);
				break;
			case FUNCTION_OBJECT_CLASSIFIER:
			case FUNCTION_OBJECT_DETECT:
				classify(frame);
				break;
		}
		data.setRenewFlag(false);
	}

	static void detectColor(Bitmap frame) {
		int w = frame.getWidth(), h = frame.getHeight();
		int[] pixels = new int[w * h];
		frame.getPixels(pixels, 0, w, 0, 0, w, h);
		int colors = ControlTable.COLORS.BLUE.index + 1;
		int[] count = new int[colors];
		float[] sumX = new float[colors], sumY = new float[colors];
		for (int i = 0; i < pixels.length; i++) {
			int c = colorOf(pixels[i]);
			count[c]++;
			sumX[c] += i % w;
			sumY[c] += i / w;
		}
		int best = ControlTable.COLORS.UNKNOWN.index;
		for (int c = 1; c < colors; c++) {
			if (count[c] > count[best] || (best == ControlTable.COLORS.UNKNOWN.index && count[c] > 0))
				best = c;
		}
		if (best == ControlTable.COLORS.UNKNOWN.index || count[best] < pixels.length * MIN_SHARE) {
			mDetectedColorIndex = ControlTable.COLORS.UNKNOWN.index;
			mDetectedArea = 0;
			return;
		}
		mDetectedColorIndex = best;
		mDetectedArea = cellOf(sumX[best] / count[best], sumY[best] / count[best], w, h);
	}

	/** The frame is CameraData's mask of the chosen colour: everything else is white. */
	static void detectLine(Bitmap frame) {
		int w = frame.getWidth(), h = frame.getHeight();
		int[] pixels = new int[w * h];
		frame.getPixels(pixels, 0, w, 0, 0, w, h);
		int count = 0;
		float sumX = 0, sumY = 0;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
				count++;
				sumX += i % w;
				sumY += i / w;
			}
		}
		mDetectedArea = count < pixels.length * MIN_SHARE ? 0 : cellOf(sumX / count, sumY / count, w, h);
	}

	static void detectMovement(Bitmap old, Bitmap frame) {
		int w = frame.getWidth(), h = frame.getHeight();
		if (old.getWidth() != w || old.getHeight() != h)
			return;
		int[] a = new int[w * h], b = new int[w * h];
		old.getPixels(a, 0, w, 0, 0, w, h);
		frame.getPixels(b, 0, w, 0, 0, w, h);
		int cells = ControlTable.GRID_SIZE * ControlTable.GRID_SIZE;
		int[] changed = new int[cells + 1];
		for (int i = 0; i < a.length; i++) {
			int la = (Color.red(a[i]) + Color.green(a[i]) + Color.blue(a[i])) / 3;
			int lb = (Color.red(b[i]) + Color.green(b[i]) + Color.blue(b[i])) / 3;
			if (Math.abs(la - lb) > MOVEMENT_DIFF)
				changed[cellOf(i % w, i / w, w, h)]++;
		}
		int best = 0;
		for (int c = 1; c <= cells; c++) {
			if (changed[c] > changed[best])
				best = c;
		}
		mDetectedArea = changed[best] < (float) a.length / cells * MIN_SHARE * 5 ? 0 : best;
	}

	static void detectFace(Bitmap frame) {
		Bitmap even = frame;
		if (frame.getWidth() % 2 != 0 || frame.getConfig() != Bitmap.Config.RGB_565)
			even = frame.copy(Bitmap.Config.RGB_565, false);
		FaceDetector.Face[] faces = new FaceDetector.Face[1];
		int found = 0;
		try {
			found = new FaceDetector(even.getWidth(), even.getHeight(), 1).findFaces(even, faces);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (found == 0 || faces[0] == null) {
			clearResults();
		} else {
			FaceDetector.Face face = faces[0];
			PointF mid = new PointF();
			face.getMidPoint(mid);
			mEyesDistance = face.eyesDistance();
			mFaceWidth = mEyesDistance * 2;
			mFaceHeight = mEyesDistance * 2.5f;
			mDetectedArea = cellOf(mid.x, mid.y, even.getWidth(), even.getHeight());
			mFaceDirection = Math.max(1, Math.min(19, Math.round(face.pose(FaceDetector.Face.EULER_Y) / 10) + 10));
			PointF screen = new PointF(mid.x, mid.y);
			if (sContext != null) {
				DisplayMetrics metrics = sContext.getResources().getDisplayMetrics();
				screen = new PointF(mid.x * metrics.widthPixels / even.getWidth(), mid.y * metrics.heightPixels / even.getHeight());
			}
			mObjMidPoint = screen;
		}
		final OnFaceInfoListener listener = sFaceInfoListener;
		if (listener != null) {
			final String info = "area " + mDetectedArea + ", direction " + mFaceDirection + ", eyes " + (int) mEyesDistance;
			new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onFaceInfoUpdated(info);
				}
			});
		}
	}

	static void classify(Bitmap frame) {
		Classifier classifier = sClassifier;
		if (classifier == null)
			return;
		List<Classifier.Recognition> results = classifier.recognizeImage(Bitmap.createScaledBitmap(frame, INPUT_SIZE, INPUT_SIZE, false));
		if (results.isEmpty()) {
			mClassifierId = 0;
			mClassifierLabel = null;
		} else {
			mClassifierId = Integer.parseInt(results.get(0).getId()) + 1;
			mClassifierLabel = results.get(0).getTitle();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mProcessFrames)
			post(mPoll);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mPoll);
		super.onDetachedFromWindow();
	}

	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			CameraData data = CameraView.mData;
			if (data != null && data.mRenewFlag) {
				process();
				invalidate();
			}
			postDelayed(this, 50);
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth(), h = getHeight(), grid = ControlTable.GRID_SIZE;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		mPaint.setColor(0x80FFFFFF);
		for (int i = 1; i < grid; i++) {
			canvas.drawLine(w * i / grid, 0, w * i / grid, h, mPaint);
			canvas.drawLine(0, h * i / grid, w, h * i / grid, mPaint);
		}
		if (mDetectedArea > 0 && mFunction != FUNCTION_OBJECT_CLASSIFIER && mFunction != FUNCTION_OBJECT_DETECT) {
			int col = (mDetectedArea - 1) % grid, row = (mDetectedArea - 1) / grid;
			mPaint.setStyle(sAutoDisplayFg ? Paint.Style.FILL : Paint.Style.STROKE);
			mPaint.setStrokeWidth(8);
			int color = ControlTable.COLORS.getValue(mDetectedColorIndex);
			mPaint.setColor(mFunction == FUNCTION_COLOR_DETECT && color != 0 ? color : Color.YELLOW);
			canvas.drawRect(w * col / grid, h * row / grid, w * (col + 1) / grid, h * (row + 1) / grid, mPaint);
		}
		if (mClassifierLabel != null && (mFunction == FUNCTION_OBJECT_CLASSIFIER || mFunction == FUNCTION_OBJECT_DETECT)) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.YELLOW);
			mPaint.setTextSize(48);
			canvas.drawText(mClassifierId + " " + mClassifierLabel, 20, 60, mPaint);
		}
	}
}
