/*
 * Shows a full-screen preview of one item picked by the intent's "type" extra: a background image,
 * a foreground image rescaled for the display, a video, a single line of text, or a drawn shape.
 * Text and shape previews get a seek bar from 0 to 255. Its value sets the text size in pixels or,
 * through the shared mDefaultValue field, the shape size that ShapeView.onDraw reads. Tapping the
 * root layout closes the screen, and onConfigurationChanged resizes the layout and video surface
 * to the display minus a stored title bar height.
 */
package com.prinotra.smart;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Preview
 *
 * @brief Media Preview Activity
 */
public class PreViewActivity extends AppCompatActivity {

	RelativeLayout mLayout;
	VideoView mVideoView;
	/**
	 * Upper end of the size seek bar, in pixels.
	 */
	int mMaxValue = 255;
	/**
	 * Starting text size and shape size in pixels; for shapes the seek bar overwrites it and
	 * ShapeView reads it on every draw.
	 */
	int mDefaultValue = 30;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ico_menu));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mLayout = (RelativeLayout)findViewById(R.id.rootPreview);
		// A tap on any bare part of the root layout closes the preview.
		mLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mVideoView = (VideoView)findViewById(R.id.videoPreview);
		// Hidden unless the video type is chosen below.
		mVideoView.setVisibility(View.GONE);
		
		if(MediaListActivity.MEDIA_TYPE_BG_IMAGE.equals(getIntent().getStringExtra("type"))) {
			Drawable drawable = BitmapDrawable.createFromPath(getIntent().getStringExtra("path"));
			mLayout.setBackgroundDrawable(drawable);
		} else if(MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(getIntent().getStringExtra("type"))) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			iv.setLayoutParams(params);
			
			@SuppressWarnings("deprecation")
			DisplayMetrics m = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(m);
			int dpi = m.densityDpi;
			
			String path = getIntent().getStringExtra("path");
			
			// "etc" holds the reference size as "width/height"
			Point point = new Point();
			getWindowManager().getDefaultDisplay().getSize(point);
			Log.i("ROBOTIS", "### etc [" + getIntent().getStringExtra("etc") + "]");
			// A missing etc falls back to a fixed reference pair whose smaller value, 1080,
			// becomes mainValue; an empty etc yields one part and also keeps 1080.
			String[] sizeValue = (getIntent().getStringExtra("etc") == null ? "1080.0/2009.0" : getIntent().getStringExtra("etc")).split("/");			
			float mainValue = 1080.0F;
			float sValue = mainValue;
			float lValue = mainValue;
			if(sizeValue.length >= 2) {
				sValue = Float.parseFloat(sizeValue[0]);
				lValue = Float.parseFloat(sizeValue[1]);
				mainValue = sValue > lValue ? lValue : sValue;
			}
			
			// The reference dpi comes from the intent with 320 as default, and the ratio is
			// truncated to two decimals, e.g. a 480 device dpi gives 1.5.
			float displayDpi = (float)Math.floor(dpi / (float)getIntent().getIntExtra("dpi", 320) * 100F) / 100F;
			float displayS = point.x > point.y ? point.y : point.x;
			int displayL = point.x > point.y ? point.x : point.y;
			
			float scaledValue = mainValue * displayDpi;
			float displayDivisorS = displayS / scaledValue;
			float displayDivisorL = displayL / scaledValue;

			// Matching density and a short side equal to the reference show the file as decoded.
			if(dpi == getIntent().getIntExtra("dpi", 320) && displayS == mainValue) {
				iv.setImageBitmap(BitmapFactory.decodeFile(path));
			} else {
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if(displayDpi == 1 && displayDivisorS == 1 && displayDivisorL == 1) {
					// Exact 1:1 fit: a mutable ARGB_8888 copy is shown instead of the decoded
					// bitmap.
					iv.setImageBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
				} else {
					// displayDpi cancels against scaledValue, so each side is multiplied by
					// displayS / mainValue. On a 720x1280 screen with mainValue 1080 the factor is
					// about 0.67, so a 1080x600 image becomes about 720x400 after int truncation.
					iv.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * displayDpi * displayDivisorS), (int)(bitmap.getHeight() * displayDpi * displayDivisorS), true));
				}
			}
			
			mLayout.addView(iv);
		} else if(MediaListActivity.MEDIA_TYPE_VIDEO.equals(getIntent().getStringExtra("type"))) {
			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.setVideoPath(getIntent().getStringExtra("path"));
			mVideoView.start();			
		} else if(TextListActivity.TEXT_TYPE.equals(getIntent().getStringExtra("type"))) {
			TextView tv = new TextView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			tv.setMaxLines(1);
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(params);
			tv.setText(getIntent().getStringExtra("text"));
			// Pixel units let seek bar progress map straight to text size.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultValue);			
			tv.setTextColor(Color.WHITE);
			mLayout.addView(tv);
			addSeekbar(mMaxValue, mDefaultValue, tv);
		} else if(ShapeListActivity.SHAPE_TYPE.equals(getIntent().getStringExtra("type"))) {
			// The shape name is read from an extra keyed by SHAPE_TYPE; a null value falls back to
			// a circle in ShapeView.
			ShapeView view = new ShapeView(this, getIntent().getStringExtra(ShapeListActivity.SHAPE_TYPE));
			view.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
			mLayout.addView(view);
			addSeekbar(mMaxValue, mDefaultValue, view);			
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		  	case android.R.id.home:
		  		finish();
		  		return true;
		  	
		  	default:
		  		return super.onOptionsItemSelected(item);
	    }   
	}
	
	private void addSeekbar(int maxValue, int curValue, final View target) {

		final TextView tvCurValue = new TextView(getApplicationContext());
		// size_description must hold one integer format placeholder, filled with the current value
		// here and on every change.
		tvCurValue.setText(String.format(getString(R.string.size_description), curValue));			
		tvCurValue.setGravity(Gravity.CENTER);
		tvCurValue.setTextColor(Color.WHITE);
		
		TextView tvMinValue = new TextView(getApplicationContext());
		tvMinValue.setText("0");
		tvMinValue.setGravity(Gravity.LEFT);
		tvMinValue.setTextColor(Color.WHITE);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		params.weight = 1;		
		TextView tvMaxValue = new TextView(getApplicationContext());
		tvMaxValue.setLayoutParams(params);
		tvMaxValue.setText(maxValue + "");
		tvMaxValue.setGravity(Gravity.RIGHT);
		tvMaxValue.setTextColor(Color.WHITE);
		
		LinearLayout labelLayout = new LinearLayout(getApplicationContext());
		labelLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		labelLayout.setPadding(20, 0, 20, 0);
		labelLayout.addView(tvMinValue);
		labelLayout.addView(tvMaxValue);
		
		SeekBar seekbar = new SeekBar(getApplicationContext());
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
		seekbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Progress is set before the max is raised, so curValue is limited to the SeekBar default
		// maximum of 100 at this point; 30 passes unchanged.
		seekbar.setProgress(curValue);
		seekbar.setMax(maxValue);
		seekbar.setPadding(20, 0, 20, 0);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is not checked, so programmatic changes resize the target too.
				tvCurValue.setText(String.format(getString(R.string.size_description), progress));
				
				// Text size is applied directly, while a shape stores the value in mDefaultValue
				// and needs invalidate because onDraw reads it only on redraw.
				if(target instanceof TextView) {
					((TextView)target).setTextSize(TypedValue.COMPLEX_UNIT_PX, progress);
				} else if(target instanceof ShapeView) {
					mDefaultValue = progress;
					target.invalidate();
				}
			}
		});
		
		LinearLayout sizeLayout = new LinearLayout(getApplicationContext());
		sizeLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		sizeLayout.setOrientation(LinearLayout.VERTICAL);
		// Bottom gravity stacks the current value, the bar and the min/max labels at the bottom
		// edge of the preview.
		sizeLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		sizeLayout.addView(tvCurValue);
		sizeLayout.addView(seekbar);
		sizeLayout.addView(labelLayout);

		mLayout.addView(sizeLayout);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		//해상도 변경에 따른 화면 재배치
		//화면의 크기를 구함
		Rect r = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);
		int w = point.x;
		int h = point.y;
		//저장된 타이틀바 높이를 뺀다.

		int trayHeight = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.PREF_TITLEBAR_HEIGHT, HomeActivity.TITLEBAR_HEIGHT_VALUE);
		// Subtracts the height saved under HomeActivity.PREF_TITLEBAR_HEIGHT, or
		// HomeActivity.TITLEBAR_HEIGHT_VALUE when none is saved, e.g. a 1080x1920 display with a
		// saved 75 gives 1080x1845.
		h -= trayHeight;
		Log.i("ROBOTIS", "### rect : " + w + " / " + h);

		mLayout.setLayoutParams(new LinearLayout.LayoutParams(w, h));
		// The video surface gets the same fixed size, then requestLayout applies it.
		mVideoView.getHolder().setFixedSize (w, h);
		mVideoView.requestLayout();
	}
	
	/**
	 * Draws a white circle, square or triangle centred on its parent and sized by the outer
	 * mDefaultValue; an unknown type draws nothing.
	 */
	class ShapeView extends View {

		String mShapeType;
		
		public ShapeView(Context context) {
			super(context);
			this.mShapeType = ShapeListActivity.SHAPE_TYPE_CIRCLE;
		}
		
		public ShapeView(Context context, String shapeType) {
			super(context);
			this.mShapeType = shapeType == null ? ShapeListActivity.SHAPE_TYPE_CIRCLE : shapeType;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The parent must be a RelativeLayout or the cast throws; its width and height, not
			// this view's, give the centre point.
			RelativeLayout mView = (RelativeLayout)this.getParent();
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			int x = mView.getWidth() / 2;
			int y = mView.getHeight() / 2;
			
			if(ShapeListActivity.SHAPE_TYPE_CIRCLE.equals(mShapeType)) {
				canvas.drawCircle(x, y, mDefaultValue, p);
			}

			if(ShapeListActivity.SHAPE_TYPE_RECTANGLE.equals(mShapeType)) {
				// Square with side 2 * mDefaultValue, e.g. 60 px for the default 30.
				canvas.drawRect(x - mDefaultValue, y - mDefaultValue, x + mDefaultValue, y + mDefaultValue, p);
			}

			if(ShapeListActivity.SHAPE_TYPE_TRIANGLE.equals(mShapeType)) {
				// Example with mDefaultValue 30 and centre (100, 100): points (100, 70), (70, 115)
				// and (130, 115).
				float[] vertices = new float[8];
				
				// 삼각형 포인트값
				Point[] points = new Point[]{
					new Point(x, y - mDefaultValue),
					new Point(x - mDefaultValue, y + (mDefaultValue / 2)),
					new Point(x + mDefaultValue, y + (mDefaultValue / 2)),
				};
				
				vertices[0] = points[0].x;
				vertices[1] = points[0].y;
				vertices[2] = points[1].x;
				vertices[3] = points[1].y;
				vertices[4] = points[2].x;
				vertices[5] = points[2].y;
				vertices[6] = points[0].x;
				vertices[7] = points[0].y;
				
				// vertexCount counts floats, so 8 values give four vertices; TRIANGLES uses them
				// in groups of three, so only the first three form a triangle.
				canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertices.length, vertices, 0, null, 0, null, 0, null, 0, 0, p);
				
				Path outline = new Path();
				outline.moveTo(points[0].x, points[0].y);
				outline.lineTo(points[1].x, points[1].y);
				outline.lineTo(points[2].x, points[2].y);
				// The Path is drawn with the paint's default FILL style, so it fills the same
				// triangle again.
				canvas.drawPath(outline, p);
			}
			
			super.onDraw(canvas);
		}
	}
}
