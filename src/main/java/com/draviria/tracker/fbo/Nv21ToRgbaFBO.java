/*
 * Wraps an FBO whose filter turns NV21 camera bytes into RGBA. The preview size given to the
 * constructor goes to the Nv21ToRgbaFilter that createFilter builds, and copyCameraFrameBuffer
 * passes each frame on to that filter.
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

public class Nv21ToRgbaFBO extends FBO{

    int previewWidth;
    int previewHeight;
    Nv21ToRgbaFilter filter;
    public Nv21ToRgbaFBO(int textureTarget, int previewWidth, int previewHeight) {
        super(textureTarget);
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    @NonNull
    @Override
    protected IFilter createFilter(Context context) {
         filter = new Nv21ToRgbaFilter(context, previewWidth, previewHeight);
        return filter;
    }

    /**
     * Throws NullPointerException until createFilter has set filter.
     */
    public void copyCameraFrameBuffer(byte[] bytes){
        filter.setFrame(bytes);
    }
}
