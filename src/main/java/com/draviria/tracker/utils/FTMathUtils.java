package com.draviria.tracker.utils;

import android.graphics.PointF;

/**
 * Point maths in image pixels.
 */
public class FTMathUtils {

    private FTMathUtils() {
    }

    public static float getDistance(PointF a, PointF b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Direction from center to point in degrees, -180..180, as Graphics.rotatePoint takes it.
     */
    public static float getAngleDegree(PointF point, PointF center) {
        return (float) Math.toDegrees(Math.atan2(point.y - center.y, point.x - center.x));
    }

    /**
     * Clockwise camera orientation in degrees to quarter turns 0-3, e.g. 270 gives 3.
     */
    public static int getRotationFaceUpToOrientationByDegree(int degrees) {
        return ((degrees / 90) % 4 + 4) % 4;
    }

    /**
     * w and h are the input frame's size. The input turned clockwise by rotation quarter turns
     * is the upright frame, which is h x w for 1 and 3.
     */
    public static RotateResult createRotation(int rotation, int w, int h) {
        return new RotateResult(rotation, w, h);
    }

    public static class RotateResult {
        private final int rotation;
        private final int width;
        private final int height;

        RotateResult(int rotation, int width, int height) {
            this.rotation = rotation;
            this.width = width;
            this.height = height;
        }

        /**
         * Maps a point of the upright frame back to the input frame, as a new point.
         */
        public PointF rotate(PointF point) {
            switch (rotation) {
                case 1:
                    return new PointF(point.y, height - point.x);
                case 2:
                    return new PointF(width - point.x, height - point.y);
                case 3:
                    return new PointF(width - point.y, point.x);
                default:
                    return new PointF(point.x, point.y);
            }
        }
    }
}
