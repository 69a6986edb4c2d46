package com.draviria.tracker;

// Stand-in: the native face-tracking engine can't be had. This finds one face from the frame
// itself, the bounding box of the pixels whose luma differs clearly from the corner pixel, and lays
// the 68 landmarks out over that box.

import android.content.Context;
import android.graphics.PointF;

import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.result_68_t;

public class KwFaceTracker {

    public static final int FORMAT_NV21 = 1;
    public static final int FORMAT_RGBA = 2;
    // luma difference from the corner pixel that marks a pixel as part of the face
    private static final int THRESHOLD = 40;

    public KwFaceTracker(String faceModelDir) {
    }

    /**
     * There is no model to load, so this always succeeds.
     */
    public boolean init(Context context) {
        return true;
    }

    public void destory() {
    }

    /**
     * NV21 frames are read from their Y plane, RGBA frames 4 bytes a pixel. Orientation is in
     * quarter turns and is only copied into the result, with frontCamera.
     */
    public KwTrackResult track(byte[] frame, int format, int maxFaceCount, int width, int height,
                               int orientation, boolean frontCamera) {
        int corner = luma(frame, format, 0);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; maxFaceCount > 0 && y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(luma(frame, format, y * width + x) - corner) > THRESHOLD) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = y;
                }
            }
        }
        if (right < 0) {
            return new KwTrackResult(KwTrackResult.RET_NO_FACE, new result_68_t[0], orientation, frontCamera);
        }
        result_68_t face = new result_68_t(landmarks(left, top, right - left, bottom - top));
        return new KwTrackResult(KwTrackResult.RET_OK, new result_68_t[]{face}, orientation, frontCamera);
    }

    private static int luma(byte[] frame, int format, int pixel) {
        if (format == FORMAT_RGBA) {
            int i = pixel * 4;
            return (int) (0.299f * (frame[i] & 0xFF) + 0.587f * (frame[i + 1] & 0xFF) + 0.114f * (frame[i + 2] & 0xFF));
        }
        return frame[pixel] & 0xFF;
    }

    /**
     * The usual 68-point order, placed by proportions of the box at (x, y) sized w x h.
     */
    private static PointF[] landmarks(float x, float y, float w, float h) {
        PointF[] p = new PointF[68];
        float cx = x + w * 0.5f;
        // jaw 0-16: lower half of an ellipse from the left side at eye level to the right side
        ring(p, 0, 17, cx, y + h * 0.4f, w * 0.5f, h * 0.6f, Math.PI, Math.PI / 16);
        // brows 17-21 and 22-26: upper arcs, left to right
        ring(p, 17, 5, x + w * 0.3f, y + h * 0.32f, w * 0.15f, h * 0.05f, Math.PI * 3 / 4, -Math.PI / 8);
        ring(p, 22, 5, x + w * 0.7f, y + h * 0.32f, w * 0.15f, h * 0.05f, Math.PI * 3 / 4, -Math.PI / 8);
        // nose bridge 27-30, top down
        for (int i = 0; i < 4; i++) {
            p[27 + i] = new PointF(cx, y + h * (0.4f + 0.07f * i));
        }
        // nostrils 31-35: lower arc, left to right
        ring(p, 31, 5, cx, y + h * 0.6f, w * 0.1f, h * 0.06f, Math.PI * 5 / 4, Math.PI / 8);
        // eyes 36-41 and 42-47: outer (left) corner, over the top, then back along the bottom
        ring(p, 36, 6, x + w * 0.3f, y + h * 0.4f, w * 0.08f, h * 0.03f, Math.PI, -Math.PI / 3);
        ring(p, 42, 6, x + w * 0.7f, y + h * 0.4f, w * 0.08f, h * 0.03f, Math.PI, -Math.PI / 3);
        // mouth, outer 48-59 and inner 60-67, starting at the left corner
        ring(p, 48, 12, cx, y + h * 0.78f, w * 0.18f, h * 0.07f, Math.PI, -Math.PI / 6);
        ring(p, 60, 8, cx, y + h * 0.78f, w * 0.12f, h * 0.03f, Math.PI, -Math.PI / 4);
        return p;
    }

    /**
     * Puts n points on an ellipse from angle start in equal steps. Image y grows downward, so
     * angles between 0 and PI lie above the centre.
     */
    private static void ring(PointF[] p, int from, int n, float cx, float cy, float rx, float ry,
                             double start, double step) {
        for (int i = 0; i < n; i++) {
            double a = start + step * i;
            p[from + i] = new PointF(cx + rx * (float) Math.cos(a), cy - ry * (float) Math.sin(a));
        }
    }
}
