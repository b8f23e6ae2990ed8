package com.prinotra.smart;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: camera preview frames (NV21, 640 x 480) pushed through the camera's shadow. */
public class Frames {
    static final int W = 640, H = 480;

    /** A grey frame. */
    public static byte[] grey() {
        byte[] frame = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        return frame;
    }

    /** Paints the grid cell (1-25, row by row) with the colour given as Y, U, V. */
    public static byte[] cell(byte[] frame, int cell, int y, int u, int v) {
        int col = (cell - 1) % 5, row = (cell - 1) / 5;
        for (int py = row * H / 5; py < (row + 1) * H / 5; py++) {
            for (int px = col * W / 5; px < (col + 1) * W / 5; px++) {
                frame[py * W + px] = (byte) y;
                int chroma = W * H + (py / 2) * W + (px & ~1);
                frame[chroma] = (byte) v;
                frame[chroma + 1] = (byte) u;
            }
        }
        return frame;
    }

    public static byte[] red(byte[] frame, int cell) {
        return cell(frame, cell, 82, 90, 240);
    }

    public static byte[] black(byte[] frame, int cell) {
        return cell(frame, cell, 20, 128, 128);
    }

    /** Delivers the frame to the screen's camera and lets the screen examine it. */
    public static void push(Camera camera, byte[] frame) {
        shadowOf(camera).invokePreviewCallback(frame);
        ShadowLooper.idleMainLooper();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
    }
}
