/*
 * Holds one media list row's metadata and its decoded Bitmap. Each setBitmap overload recycles the
 * previous bitmap before decoding the file at path. The file is decoded at full size, subsampled
 * toward a target box, or rescaled for the current display using the reference size in etc and the
 * reference density in dpi. Any exception leaves bitmap null. compareTo orders rows by itemNo.
 */
package com.prinotra.smart;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

public class MediaRowModel implements Comparable<Object> {

	int id;
	int itemNo;
	/**
	 * Reference density the image was prepared for, compared with the device densityDpi; the
	 * constructor always overwrites this default.
	 */
	int dpi = 320;
	String path;
	String fileName;
	String type;
	String description;
	String etc;
	Bitmap bitmap;
	
	MediaRowModel(int id, int itemNo, String path, String fileName, String type, int dpi, String description, String etc) {
		this.id = id;
		this.itemNo = itemNo;
		this.path = path;
		this.fileName = fileName;
		this.type = type;
		this.dpi = dpi;
		this.description = description;
		this.etc = etc;
	}
	
	public void setBitmap() {
		try {
			if(bitmap != null) {
				bitmap.recycle();
			}
			bitmap = BitmapFactory.decodeFile(path);
		} catch(Exception e) {
			bitmap = null;
		}
	}
	
	public void setBitmap(int width, int height, long maxMemory) {
		try {
			if(bitmap != null) {
				bitmap.recycle();
			}
			bitmap = decodeSampledBitmapFromResource(width, height, maxMemory);
		} catch(Exception e) {
			bitmap = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	public void setBitmap(Display display) {
		try {
			if(bitmap != null) {
				bitmap.recycle();
			}
			
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			
			Point point = new Point();
			display.getSize(point);
			
			// "etc" holds the reference size as "width/height"
			String[] sizeValue = (this.etc == null || "".equals(this.etc) ? "" : this.etc).split("/");			
			float mainValue = 1080.0F;
			float sValue = mainValue;
			float lValue = mainValue;
			// A null or empty etc splits to a single empty element, so the 1080 default stays.
			// With two parts the smaller one becomes mainValue, and a non-numeric part throws and
			// leaves bitmap null.
			if(sizeValue.length >= 2) {
				sValue = Float.parseFloat(sizeValue[0]);
				lValue = Float.parseFloat(sizeValue[1]);
				mainValue = sValue > lValue ? lValue : sValue;
			}
			
			// Density ratio truncated to two decimals, e.g. 480 / 320 gives 1.5 and 420 / 320
			// gives 1.31.
			float displayDpi = (float)Math.floor(outMetrics.densityDpi / (float)this.dpi * 100F) / 100F;
			float displayS = point.x > point.y ? point.y : point.x;
			float displayL = point.x > point.y ? point.x : point.y;
			float scaledValue = mainValue * displayDpi;
			float displayDivisorS = displayS / scaledValue;
			float displayDivisorL = displayL / scaledValue;
			
			if(outMetrics.densityDpi == this.dpi && displayS == mainValue) {
				bitmap = BitmapFactory.decodeFile(path);
			} else if(displayDpi == 1 && displayDivisorS == 1 && displayDivisorL == 1) {
				bitmap = BitmapFactory.decodeFile(path);
			} else {
				bitmap = BitmapFactory.decodeFile(path);
				// displayDpi cancels against scaledValue, so the factor is effectively displayS /
				// mainValue: a 1080x1920 image with mainValue 1080 on a 1440x2560 screen becomes
				// 1440x2560.
				bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * displayDpi * displayDivisorS), (int)(bitmap.getHeight() * displayDpi * displayDivisorS), true);
			}
						
		} catch(Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public int compareTo(Object obj) {
		// Zero-padded to three digits so string order matches numeric order for itemNo 0 to 999;
		// the argument must be a MediaRowModel or the cast throws.
		return String.format("%03d", this.itemNo).compareToIgnoreCase(String.format("%03d", ((MediaRowModel)obj).itemNo));
	}
	
	public Bitmap decodeSampledBitmapFromResource(int chkWidth, int chkHeight, long maxMemory) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap tmpBitmap = BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, chkWidth, chkHeight);
		
		// At or below this maxMemory value each side is halved again, e.g. a sample size of 2
		// becomes 4.
		if(maxMemory <= 1000848640) options.inSampleSize = options.inSampleSize * 2;
		
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// RGB_565 uses two bytes per pixel instead of four and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		tmpBitmap = BitmapFactory.decodeFile(path, options); 
		
		return tmpBitmap;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if(height > reqHeight || width > reqWidth) {

			// Example: for a 4000x3000 image and a 1000x750 box the halves are 2000x1500. The
			// tests at 1 and 2 pass, raising the size to 4, and the test at 4 fails (500 < 1000),
			// so 4 is returned and the decode gives 1000x750.
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
