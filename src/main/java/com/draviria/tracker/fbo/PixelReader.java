package com.draviria.tracker.fbo;

import android.opengl.GLES20;
import android.util.Log;

import com.draviria.filter.utils.OpenGlUtils;
import com.draviria.sticker.utils.FTBitmapUtils;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.jni.KwUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PixelReader
 */

public class PixelReader {

    private byte [] pixelBytes;
    private ByteBuffer buffer;
    // The size KwUtils was set up for.
    private int width;
    private int height;

    /**
     * Reads the bound framebuffer as RGBA, width*height*4 bytes, into a buffer that is reused
     * while the size stays the same.
     */
    public void readPixels(int width, int height) {
        if (shouldUseGlesV3()){
            readPixelsWithKwUtils(width, height);
        }else {
            readPixelsWithGl(width, height);
        }
        OpenGlUtils.checkGlError("readpixels");
    }

    private boolean shouldUseGlesV3() {
        return Config.isSupportGlesV3();
    }

    private void readPixelsWithKwUtils(int width, int height) {
        // The array and KwUtils are sized again whenever the size changes.
        if (pixelBytes == null || width != this.width || height != this.height) {
            pixelBytes = new byte[width * height * 4];
            this.width = width;
            this.height = height;
            KwUtils.init(width, height);
        }
        try {
            KwUtils.readPixels(pixelBytes);
        } catch (Throwable e) {
            // A failed read is only logged, and pixelBytes keeps the previous frame.
            Log.e("Tracker", "readPixels:" + e.toString());
        }
    }

    /**
     * Returns the shared buffer itself, so its contents change on the next readPixels.
     */
    public byte [] getBytes(){
        if (shouldUseGlesV3()) {
            return pixelBytes;
        }else{
            return buffer.array();
        }
    }

    private FTBitmapUtils bitmapUtils = new FTBitmapUtils();
    private void readPixelsWithGl(int width, int height) {
        if (buffer == null || buffer.capacity() != width * height * 4) {
            // As in the GLES3 path, sized again whenever the size changes. A heap buffer, so
            // getBytes' array() works.
            buffer = ByteBuffer.allocate(width * height * 4);
        }
        buffer.order(ByteOrder.nativeOrder());
        buffer.position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        OpenGlUtils.checkGlError("glReadPixels");
    }
}
