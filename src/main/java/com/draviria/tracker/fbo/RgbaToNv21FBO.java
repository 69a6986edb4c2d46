/*
 * Wraps an FBO whose RgbaToNv21Filter turns an RGBA texture into NV21 bytes. createFilter builds
 * the filter for the preview size, and getBytes returns what the filter's last draw read back.
 */
package com.draviria.tracker.fbo;

import android.content.Context;
import android.support.annotation.NonNull;

import com.draviria.tracker.gles.FBO;
import com.draviria.tracker.gles.filter.IFilter;

/**
 * FrameBuffer.
 *
 */

public class RgbaToNv21FBO extends FBO{

    int previewWidth;
    int previewHeight;
    RgbaToNv21Filter filter;
    public RgbaToNv21FBO(int textureTarget,
                         int previewWidth,
                         int previewHeight) {
        super(textureTarget);
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    @NonNull
    @Override
    protected IFilter createFilter(Context context) {
         filter = new RgbaToNv21Filter(context, previewWidth , previewHeight);
        return filter;
    }

    @Override
    public int drawFrame(int textureId, int textureWidth, int textureHeight) {
        // Doubles both sizes before calling FBO.drawFrame, so a 640x480 call passes 1280x960.
        return super.drawFrame(textureId, 2 * textureWidth, 2 * textureHeight);
    }

    /**
     * Throws NullPointerException until createFilter has set filter.
     */
    public byte[] getBytes() {
        return filter.getBytes();
    }
}
