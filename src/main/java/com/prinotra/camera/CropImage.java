/*
 * Decodes the chosen image at reduced size, shows it in CropView with a movable frame, and on Save
 * cuts that region out and writes it to a new, unique file. load decodes twice: first only the
 * bounds, to pick a power-of-two sample size, then the pixels. The crop rectangle is kept in
 * bitmap coordinates, and CropView maps it to the screen with a scale and offset recomputed on
 * every draw, which touch handling reuses. save picks the name, format and suffix and returns the
 * result extras; Cancel, a failed load and a failed write all finish without a result.
 */
package com.prinotra.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user crop the image of the intent's URI and writes the crop into the folder of extra
 * "path" (with the _hidden suffix unless images show in the gallery). Returns "path" (the file
 * written), "filename" (its name without the suffix), "dpi" and "etc" ("width/height" of the
 * screen it was made for).
 */
public class CropImage extends Activity {

    /**
     * load halves the decode until the longest side divided by the sample size is at most this.
     */
    static final int MAX_SIZE = 2048;

    private Bitmap mBitmap;
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception while opening or decoding is logged and leaves mBitmap null, which the
            // next check handles.
            mBitmap = load(getIntent());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mBitmap == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.file_or_folder_not_found_on_sd), Toast.LENGTH_SHORT).show();
            finish();
            // Returns so no view is built around a missing bitmap.
            return;
        }
        mCropView = new CropView(this, mBitmap);
        Button save = new Button(this);
        save.setText(R.string.msg_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        Button cancel = new Button(this);
        cancel.setText(R.string.label_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout buttons = new LinearLayout(this);
        // Zero width with weight 1 gives each button half of the row.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        // Height 0 with weight 1 lets the crop view take all the height the button row leaves.
        layout.addView(mCropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(buttons);
        setContentView(layout);
    }

    private Bitmap load(Intent intent) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header into outWidth and outHeight without allocating
        // pixels; the stream is opened again because that pass has consumed it.
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(intent.getData());
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side fits: 5000 × 3000 gives 5000 > 2048, then
        // 2500 > 2048, then 1250, so inSampleSize ends at 4.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        in = getContentResolver().openInputStream(intent.getData());
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    /** The file to write: the captured or picked name in the target folder, made unique. */
    static File targetFile(String folder, String name, String suffix) {
        // The plain name is tried first; numbered names are tried only while that file exists.
        File file = new File(folder, name + suffix);
        int dot = name.lastIndexOf('.');
        // A dot at index 0, as in a name starting with a dot, stays part of the base and is not
        // taken as an extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // With an empty suffix, photo.png taken gives photo-1.png, then photo-2.png; the number
        // goes before the extension and the suffix after it.
        for (int i = 1; file.exists(); i++)
            file = new File(folder, base + "-" + i + ext + suffix);
        return file;
    }

    private void save() {
        Intent intent = getIntent();
        // Prefers the name passed as savedFilePath, falling back to the last segment of the source
        // URI.
        String name = intent.getStringExtra("savedFilePath");
        if (name == null)
            name = intent.getData().getLastPathSegment();
        // getName strips any folders, so a full path reduces to its file name.
        name = new File(name).getName();
        // A name with no dot gets .png, which also selects PNG encoding below.
        if (!name.contains("."))
            name += ".png";
        boolean shown = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(getString(R.string.setting_image_display_in_gallery), false);
        // Unless the gallery setting is on, HIDDEN_TAG is appended after the extension; the
        // setting defaults to off.
        String suffix = shown ? "" : ApplicationROBOTIS.HIDDEN_TAG;
        File file = targetFile(intent.getStringExtra("path"), name, suffix);
        Rect crop = mCropView.getCrop();
        // Cuts in bitmap pixels, the same coordinates getCrop returns.
        Bitmap cropped = Bitmap.createBitmap(mBitmap, crop.left, crop.top, crop.width(), crop.height());
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            // The format follows the extension: .jpg or .jpeg in any case gives JPEG, anything
            // else PNG, for which the quality 100 has no effect.
            boolean jpeg = name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg");
            cropped.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Point size = new Point();
        // getRealSize includes the system bars and so gives the full physical screen size for the
        // etc extra.
        getWindowManager().getDefaultDisplay().getRealSize(size);
        Intent result = new Intent();
        result.putExtra("path", file.getAbsolutePath());
        // Cuts the suffix off the end so filename is the visible name, e.g. photo-1.png plus the
        // suffix gives back photo-1.png.
        result.putExtra("filename", suffix.isEmpty() ? file.getName() : file.getName().substring(0, file.getName().length() - suffix.length()));
        result.putExtra("dpi", getResources().getDisplayMetrics().densityDpi);
        // Float formatting gives, for example, 1080.0/1920.0 for a 1080 × 1920 screen.
        result.putExtra("etc", (float) size.x + "/" + (float) size.y);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Null when loading failed and onCreate finished early.
        if (mBitmap != null)
            mBitmap.recycle();
        super.onDestroy();
    }

    /** Shows the image with a crop frame: drag a corner to resize it, inside it to move it. */
    static class CropView extends View {
        /**
         * Corner hit radius and minimum crop side, both in view pixels; the minimum is divided by
         * mScale to get bitmap pixels.
         */
        static final float TOUCH = 60;
        private final Bitmap mBitmap;
        /**
         * Crop rectangle in bitmap coordinates; touch handling keeps it inside the bitmap.
         */
        private final RectF mCrop;
        private final Paint mPaint = new Paint();
        /**
         * Scale and offset of the last draw, used by toView and onTouchEvent to map between view
         * and bitmap pixels; they are 1, 0 and 0 before the first draw.
         */
        private float mScale = 1, mLeft, mTop;
        /**
         * Dragged corner: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, -1 when the
         * whole frame moves.
         */
        private int mCorner = -1;
        /**
         * Previous touch point, used to turn each move into a delta.
         */
        private float mLastX, mLastY;

        CropView(Context context, Bitmap bitmap) {
            super(context);
            mBitmap = bitmap;
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            // Starts at the middle 80 %: for 1000 × 500 the frame runs from 100,50 to 900,450.
            mCrop = new RectF(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f);
        }

        Rect getCrop() {
            Rect r = new Rect();
            // round gives whole pixels and intersect trims the rectangle to the bitmap before
            // createBitmap uses it.
            mCrop.round(r);
            r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            return r;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fits the whole bitmap with its aspect ratio kept: 2000 × 1000 in a 1000 × 1000 view
            // gives scale 0.5, left 0 and top 250.
            mScale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
            mLeft = (getWidth() - mBitmap.getWidth() * mScale) / 2;
            mTop = (getHeight() - mBitmap.getHeight() * mScale) / 2;
            RectF image = new RectF(mLeft, mTop, mLeft + mBitmap.getWidth() * mScale, mTop + mBitmap.getHeight() * mScale);
            canvas.drawBitmap(mBitmap, null, image, null);
            RectF crop = toView(mCrop);
            // Darkens the image outside the frame with four bands: above, below, and to the left
            // and right of the frame.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x99000000);
            canvas.drawRect(image.left, image.top, image.right, crop.top, mPaint);
            canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, mPaint);
            canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, mPaint);
            canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4);
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(crop, mPaint);
        }

        private RectF toView(RectF r) {
            // Scale first, then offset: bitmap x 100 at scale 0.5 and left 0 lands at view x 50.
            return new RectF(mLeft + r.left * mScale, mTop + r.top * mScale, mLeft + r.right * mScale, mTop + r.bottom * mScale);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                RectF crop = toView(mCrop);
                // Listed in the order mCorner uses, so an even index means a left corner and an
                // index below 2 a top corner.
                float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top}, {crop.left, crop.bottom}, {crop.right, crop.bottom}};
                mCorner = -1;
                // If several corners are within TOUCH, the last match wins; a touch near no corner
                // leaves -1, and dragging then moves the whole frame even when the touch is
                // outside it.
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(x - corners[i][0]) < TOUCH && Math.abs(y - corners[i][1]) < TOUCH)
                        mCorner = i;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // View deltas are divided by mScale to get bitmap pixels: a 20 px drag at scale
                // 0.5 moves 40 bitmap pixels.
                float dx = (x - mLastX) / mScale, dy = (y - mLastY) / mScale;
                if (mCorner < 0) {
                    // Clamps the move so the frame stays inside the bitmap at its current size:
                    // with left at 10, a drag of -30 moves only -10.
                    dx = Math.max(-mCrop.left, Math.min(dx, mBitmap.getWidth() - mCrop.right));
                    dy = Math.max(-mCrop.top, Math.min(dy, mBitmap.getHeight() - mCrop.bottom));
                    mCrop.offset(dx, dy);
                } else {
                    // Each side stays at least TOUCH view pixels long, which is 120 bitmap pixels
                    // at scale 0.5.
                    float min = TOUCH / mScale;
                    // Corners 0 and 2 move the left edge, 1 and 3 the right; each edge stops at
                    // the bitmap border and at min from the opposite edge.
                    if (mCorner % 2 == 0)
                        mCrop.left = Math.max(0, Math.min(mCrop.left + dx, mCrop.right - min));
                    else
                        mCrop.right = Math.min(mBitmap.getWidth(), Math.max(mCrop.right + dx, mCrop.left + min));
                    if (mCorner < 2)
                        mCrop.top = Math.max(0, Math.min(mCrop.top + dy, mCrop.bottom - min));
                    else
                        mCrop.bottom = Math.min(mBitmap.getHeight(), Math.max(mCrop.bottom + dy, mCrop.top + min));
                }
                invalidate();
            }
            // Stored for every action, so the first move after a down is measured from the down
            // point.
            mLastX = x;
            mLastY = y;
            // Consuming every event is needed to receive the MOVE events that follow a DOWN.
            return true;
        }
    }
}
