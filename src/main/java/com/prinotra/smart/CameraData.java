/*
 * Converts camera preview frames laid out as a full luma plane followed by interleaved V/U chroma
 * (NV21 layout) into ARGB pixels, either in full color or filtered to one tone, and paints them
 * into an RGB_565 bitmap. setBitmap drives the flow: it records the frame size that both
 * converters need to find the chroma plane, allocates a fresh pixel buffer and bitmap, picks a
 * converter by color index, copies the pixels into the bitmap and raises mRenewFlag. mProcessFlag
 * is true while a conversion runs, and setBitmap skips converting while it is set.
 */
package com.prinotra.smart;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.prinotra.smart.db.ControlTable;

public class CameraData {

    private Bitmap mBitmap = null;

    /**
     * Set true once new pixels reach the bitmap; only cleared through setRenewFlag, so a reader
     * can tell fresh frames from ones it has already taken.
     */
    public boolean mRenewFlag = false;
    public boolean mProcessFlag = false;

    private int[] mRgbData;

    /**
     * Width times height of the last frame given to setBitmap; the converters read it to locate
     * the chroma plane, so setBitmap must set it before they run.
     */
    private int mFrameSize;

    private int mColorIndex;

    /**
     * Static, so these thresholds are shared by every instance.
     */
    public static int sThresholdDiff = 20;
    public static int sThresholdColor = 100;

    public int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    public CameraData(int cameraID) {

        mCameraId = cameraID;

    }

    /**
     * Uses fixed-point BT.601 math with coefficients scaled by 1024. For example, luma 235 with
     * neutral chroma gives y=219 and y1192=261048, which becomes 254 in each channel.
     */
    public void yuvToRgb(int[] rgb, byte[] yuv, int width, int height) {

        mProcessFlag = true;

        int y1192, r, g, b;

        int i = 0, y, j = 0, u = 0, v = 0;
        for (int j1 = 0; j1 < height; j1++) {
            // interleaved chroma samples (V then U) follow the luma plane
            j = (j1 >> 1) * width + mFrameSize;

            for (int i1 = 0; i1 < width; i1++, i++) {
                y = (0xff & ((int) yuv[i])) - 16;
                if (y < 0) y = 0;
                // Two neighbouring pixels share one V/U pair, so chroma is read only on even
                // columns.
                if ((i1 & 1) == 0) {
                    v = (0xff & yuv[j++]) - 128;
                    u = (0xff & yuv[j++]) - 128;
                }

                y1192 = 1192 * y;
                r = (y1192 + 1634 * v);
                g = (y1192 - 833 * v - 400 * u);
                b = (y1192 + 2066 * u);

                // 262143 is the largest 8-bit value shifted left by 10; clamping keeps each
                // channel within 0..255 after the shifts below.
                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

                // Each shift moves bits 10..17 of a channel into its 8-bit slot of the ARGB word.
                rgb[i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00)
                        | ((b >> 10) & 0xff);

            }
        }

        mProcessFlag = false;
    }

    public void yuvToSingleTone(int[] rgb, byte[] yuv, int width, int height, int colorIndex) {

        mProcessFlag = true;

        int y1192, r, g, b;

        int i = 0, y, j = 0, u = 0, v = 0;
        for (int j1 = 0; j1 < height; j1++) {
            // interleaved chroma samples (V then U) follow the luma plane
            j = (j1 >> 1) * width + mFrameSize;

            for (int i1 = 0; i1 < width; i1++, i++) {
                y = (0xff & ((int) yuv[i])) - 16;
                if (y < 0) y = 0;
                if ((i1 & 1) == 0) {
                    v = (0xff & yuv[j++]) - 128;
                    u = (0xff & yuv[j++]) - 128;
                }

                y1192 = 1192 * y;
                r = (y1192 + 1634 * v);
                g = (y1192 - 833 * v - 400 * u);
                b = (y1192 + 2066 * u);

                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

                rgb[i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00)
                        | ((b >> 10) & 0xff);

                int red = Color.red(rgb[i]);
                int green = Color.green(rgb[i]);
                int blue = Color.blue(rgb[i]);

                // A color index outside BLACK, RED, GREEN and BLUE leaves the plain converted
                // color.
                if (colorIndex == ControlTable.COLORS.BLACK.index) {
                    // Black keeps dark, near-gray pixels with their own color; (60,70,65) passes
                    // because all channels are under 100 and red differs from green and blue by
                    // under 20.
                    if (red < sThresholdColor && green < sThresholdColor && blue < sThresholdColor
                            && Math.abs(red - green) < sThresholdDiff && Math.abs(red - blue) < sThresholdDiff
                            ) {
                        rgb[i] = 0xff000000 | (red << 16) | (green << 8) | blue;
                    } else {
                        rgb[i] = 0xffffffff;
                    }
                } else if (colorIndex == ControlTable.COLORS.RED.index) {
                    // Red needs red above the threshold and clear of both other channels by more
                    // than sThresholdDiff; (200,50,40) becomes 0xffc80000.
                    if (red > sThresholdColor && red > green && red > blue
                            && Math.abs(red - green) > sThresholdDiff && Math.abs(red - blue) > sThresholdDiff
                            ) {
                        rgb[i] = 0xff000000 | (red << 16) | (0 << 8) | 0;
                    } else {
                        rgb[i] = 0xffffffff;
                    }
                } else if (colorIndex == ControlTable.COLORS.GREEN.index) {
                    if (green > sThresholdColor && green > red && green > blue
                            && Math.abs(green - red) > sThresholdDiff && Math.abs(green - blue) > sThresholdDiff
                            ) {
                        rgb[i] = 0xff000000 | (green << 8) | 0;
                    } else {
                        rgb[i] = 0xffffffff;
                    }
                } else if (colorIndex == ControlTable.COLORS.BLUE.index) {
                    if (blue > sThresholdColor && blue > green && blue > red
                            && Math.abs(blue - red) > sThresholdDiff && Math.abs(blue - green) > sThresholdDiff
                            ) {
                        rgb[i] = 0xff000000 | (blue);
                    } else {
                        rgb[i] = 0xffffffff;
                    }
                }

            }
        }

        mProcessFlag = false;
    }


    /**
     * Allocates a new buffer and bitmap on every call; if conversion is skipped because data is
     * null or mProcessFlag is set, the new bitmap holds no frame and mRenewFlag is left unchanged.
     */
    public void setBitmap(byte[] data, int width, int height, int colorIndex, boolean clipFlag) {

        mFrameSize = width * height;

        if (mRgbData != null) {
            mRgbData = null;
        }

        mRgbData = new int[mFrameSize];

        mColorIndex = colorIndex;

        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        if (data != null && mBitmap != null && !mProcessFlag) {
            synchronized (mBitmap) {
                if (colorIndex == ControlTable.COLORS.RGB.index) {
                    yuvToRgb(mRgbData, data, width, height);
                } else if (colorIndex == ControlTable.COLORS.BLACK.index) {
                    yuvToSingleTone(mRgbData, data, width, height, colorIndex);
                } else if (colorIndex == ControlTable.COLORS.RED.index) {
                    yuvToSingleTone(mRgbData, data, width, height, colorIndex);
                } else if (colorIndex == ControlTable.COLORS.GREEN.index) {
                    yuvToSingleTone(mRgbData, data, width, height, colorIndex);
                } else if (colorIndex == ControlTable.COLORS.BLUE.index) {
                    yuvToSingleTone(mRgbData, data, width, height, colorIndex);
                }
                // RGB_565 keeps no alpha, so the alpha byte written by the converters is dropped
                // here.
                mBitmap.setPixels(mRgbData, 0, width, 0, 0, width, height);

                mRenewFlag = true;
            }

        }

        // Halving happens after the pixels are set, so a 640x480 frame ends up 320x240.
        if (clipFlag) {
            resizeBitmap();
        }

    }

    public void resizeBitmap() {
        // Each dimension is halved with integer division and bilinear filtering; the previous
        // bitmap is replaced.
        mBitmap = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2, true);
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public int[] getRgbData() {
        // Locks the buffer only while reading the reference and hands back the array itself.
        synchronized (mRgbData) {
            return mRgbData;
        }
    }

    public Bitmap getBitmap() {
        // Returns null until a bitmap has been created or set.
        if (mBitmap == null) return null;

        synchronized (mBitmap) {
            return mBitmap;
        }
    }

    public int getColorIndex() {
        return this.mColorIndex;
    }

    public void setRenewFlag(boolean isNew) {
        this.mRenewFlag = isNew;
    }
}
