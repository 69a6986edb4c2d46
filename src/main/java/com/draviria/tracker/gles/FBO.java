/*
 * Draws a given texture through a filter that the subclass supplies into a framebuffer of its own,
 * using a full-frame quad. initialize must run before drawFrame, because drawFrame calls the
 * filter without a null check. The texture and framebuffer are created on the first draw. A change
 * of width or height deletes and recreates both, so callers that alternate between sizes
 * reallocate each time. release frees the framebuffer, its texture and the filter program; the
 * context that created them must be current.
 */
package com.draviria.tracker.gles;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.draviria.tracker.gles.filter.IFilter;

/**
 * Renders a texture through the filter from createFilter into a framebuffer of its own and
 * hands back that framebuffer's RGBA texture.
 */
public abstract class FBO {

    /**
     * Also the target used to attach the output texture to the framebuffer.
     */
    private final int textureTarget;
    /**
     * Passed as the filter's texture matrix on every draw, so drawFrame itself adds no transform.
     */
    private final float[] identityMatrix = new float[16];
    private final Drawable2d drawable = new Drawable2d();
    private IFilter filter;
    /**
     * A value of -1 means no framebuffer exists yet, which makes the first drawFrame create one.
     */
    private int framebufferId = -1;
    private int frameTextureId = -1;
    private int frameWidth;
    private int frameHeight;

    public FBO(int textureTarget) {
        this.textureTarget = textureTarget;
        Matrix.setIdentityM(identityMatrix, 0);
    }

    protected abstract IFilter createFilter(Context context);

    /**
     * Builds the filter, so it must run on a thread with a current GL context.
     */
    public void initialize(Context context) {
        filter = createFilter(context);
    }

    /**
     * Draws textureId through the filter into a width x height texture and returns it, or -1
     * when the framebuffer is not complete.
     */
    public int drawFrame(int textureId, int width, int height) {
        // Example: 720x1280 followed by 360x640 deletes the first pair and builds a new one, while
        // a repeat of 360x640 reuses it. The filter learns the new size only here.
        if (framebufferId == -1 || width != frameWidth || height != frameHeight) {
            deleteFramebuffer();
            createFramebuffer(width, height);
            filter.setTextureSize(width, height);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        // Checked on every draw, not only after creation. On failure the default framebuffer is
        // rebound so that later drawing does not go into this one.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("Tracker", "framebuffer not complete, status:" + status);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return -1;
        }
        // The viewport must match the texture size, or the quad would cover only part of the
        // texture.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        filter.onDraw(identityMatrix, drawable.getVertexArray(), 0, 4,
                drawable.getCoordsPerVertex(), drawable.getVertexStride(),
                drawable.getTexCoordArray(), textureId, drawable.getTexCoordStride());
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameTextureId;
    }

    private void createFramebuffer(int width, int height) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        frameTextureId = ids[0];
        GLES20.glBindTexture(textureTarget, frameTextureId);
        // Null data only allocates storage. Linear filtering without mipmaps, together with
        // CLAMP_TO_EDGE, lets ES 2 sample textures whose sizes are not powers of two.
        GLES20.glTexImage2D(textureTarget, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                textureTarget, frameTextureId, 0);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        frameWidth = width;
        frameHeight = height;
    }

    /**
     * Resets both ids to -1, so the next drawFrame recreates them and a second release deletes
     * nothing again.
     */
    private void deleteFramebuffer() {
        if (framebufferId != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = -1;
        }
        if (frameTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{frameTextureId}, 0);
            frameTextureId = -1;
        }
    }

    public void release() {
        deleteFramebuffer();
        // filter is still null if release runs before initialize.
        if (filter != null) {
            filter.releaseProgram();
        }
    }
}
