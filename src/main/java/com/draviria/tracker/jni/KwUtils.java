package com.draviria.tracker.jni;

import android.opengl.GLES30;

import java.nio.ByteBuffer;

/**
 * RGBA read-back of the bound framebuffer through an OpenGL ES 3 pixel-pack buffer, written in
 * Java; no native library.
 */
public class KwUtils {

    private static final int[] packBuffer = new int[1];
    private static int width;
    private static int height;

    private KwUtils() {
    }

    /**
     * Creates a pixel-pack buffer of width*height*4 bytes on the current GL context, in place of
     * the previous one.
     */
    public static void init(int w, int h) {
        width = w;
        height = h;
        GLES30.glDeleteBuffers(1, packBuffer, 0);
        GLES30.glGenBuffers(1, packBuffer, 0);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, packBuffer[0]);
        GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_STREAM_READ);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    /**
     * Reads the bound framebuffer into out, which must hold width*height*4 bytes. When the
     * buffer cannot be mapped, out is left as it was.
     */
    public static void readPixels(byte[] out) {
        int length = width * height * 4;
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, packBuffer[0]);
        GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, 0);
        ByteBuffer mapped = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0,
                length, GLES30.GL_MAP_READ_BIT);
        if (mapped != null) {
            mapped.get(out, 0, length);
            GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        }
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }
}
