package com.draviria.tracker.gles;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Small helpers for drawing textured quads: strip indices, colour, blending, buffers and point
 * maths.
 */
public class Graphics {

    /**
     * Triangle-strip order of a quad's four corners.
     */
    public static final byte[] index = {0, 1, 2, 3};

    /**
     * Opaque white, which leaves a texture's colours as they are.
     */
    public static final ColorData colorData = new ColorData(1f, 1f, 1f, 1f);

    public static class ColorData {
        private final float r;
        private final float g;
        private final float b;
        private final float a;

        public ColorData(float r, float g, float b, float a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        public float getR() {
            return r;
        }

        public float getG() {
            return g;
        }

        public float getB() {
            return b;
        }

        public float getA() {
            return a;
        }
    }

    public enum BlendMode {
        ALPHA
    }

    /**
     * Turns blending on; callers switch it off after their draw.
     */
    public static void setBlend(BlendMode mode) {
        switch (mode) {
            case ALPHA:
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                break;
        }
    }

    public static FloatBuffer makeFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    public static ByteBuffer makeByteBuffer(byte[] values) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(values.length).order(ByteOrder.nativeOrder());
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /**
     * The point at distance from center in the direction angleDegrees, measured like
     * FTMathUtils.getAngleDegree, so the two round-trip.
     */
    public static PointF rotatePoint(float angleDegrees, float distance, PointF center) {
        double radians = Math.toRadians(angleDegrees);
        return new PointF((float) (center.x + distance * Math.cos(radians)),
                (float) (center.y + distance * Math.sin(radians)));
    }

    /**
     * Image pixels of a w x h frame to GL coordinates -1..1.
     */
    public static PointF translatScreenPoint(PointF point, int w, int h) {
        // Image row 0 goes to GL y -1: NV21ToRgba puts row 0 at texture t 0, and RgbaToNv21's glReadPixels reads it back first.
        return new PointF(2f * point.x / w - 1f, 2f * point.y / h - 1f);
    }
}
