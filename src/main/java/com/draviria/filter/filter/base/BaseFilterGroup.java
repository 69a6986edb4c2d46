/*
 * Subclasses steer the chain through three hooks: whether the group runs at all, which filters
 * draw this frame, and which framebuffer slot each filter uses. init() forwards to every filter.
 * Each input size change resizes every filter and rebuilds all framebuffers, and the group draws
 * nothing until the first one. onDrawFrame reports only a status; callers read the result from
 * currentTexture. Destroying frees the framebuffers first, then each filter.
 */
package com.draviria.filter.filter.base;

import android.opengl.GLES20;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.OpenGlUtils;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Chains its filters through framebuffers, one per filter and sized to the input: each accepted
 * filter draws the previous result into its own framebuffer. After a draw, currentTexture holds the
 * texture with the group's result.
 */
public abstract class BaseFilterGroup extends GPUImageFilter {

    /**
     * Held as passed, not copied; framebuffer arrays are sized to its length at the last input
     * size change, so filters added later need another onInputSizeChanged before they get slots.
     */
    protected List<GPUImageFilter> filters;
    /**
     * After a draw with no accepted filter, or from an inactive group, this is the input texture
     * id itself; before the first draw it is 0.
     */
    protected int currentTexture;
    /**
     * Null before the first input size and after destroy; onDrawFrame treats null as not ready.
     */
    private int[] frameBuffers;
    private int[] frameBufferTextures;

    public BaseFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    /**
     * Maps a filter's position in the list to the framebuffer it draws into.
     */
    protected abstract int mapIndex(int index);

    /**
     * An inactive group draws nothing and hands back its input texture.
     */
    protected abstract boolean isActive();

    /**
     * A rejected filter is skipped for this frame only, and the next accepted filter reads the
     * texture from before it.
     */
    protected abstract boolean acceptsFilter(GPUImageFilter filter);

    @Override
    protected void onInit() {
        for (GPUImageFilter filter : filters) {
            filter.init();
        }
    }

    @Override
    protected void onDestroy() {
        // destroyFramebuffers does nothing when no framebuffers exist, so destroying before any
        // input size is fine.
        destroyFramebuffers();
        for (GPUImageFilter filter : filters) {
            filter.destroy();
        }
    }

    @Override
    public void onDisplaySizeChanged(int width, int height) {
        super.onDisplaySizeChanged(width, height);
        for (GPUImageFilter filter : filters) {
            filter.onDisplaySizeChanged(width, height);
        }
    }

    @Override
    public void onInputSizeChanged(int width, int height) {
        super.onInputSizeChanged(width, height);
        for (GPUImageFilter filter : filters) {
            filter.onInputSizeChanged(width, height);
        }
        // The old set is deleted before the new one is made so each resize leaves no GL objects
        // behind, e.g. 720x1280 input gives one 720x1280 RGBA texture per filter.
        destroyFramebuffers();
        createFramebuffers(width, height);
    }

    /**
     * Returns NOT_INIT before init or before the first input size, otherwise ON_DRAWN; the
     * result texture is then in currentTexture.
     */
    @Override
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!isInitialized() || frameBuffers == null) {
            return OpenGlUtils.NOT_INIT;
        }
        int previousTexture = textureId;
        if (isActive()) {
            // With filters A, B, C and B rejected: A draws the input into slot 0, C draws slot 0's
            // texture into slot 2, and slot 2's texture becomes the result.
            for (int i = 0; i < filters.size(); i++) {
                GPUImageFilter filter = filters.get(i);
                if (!acceptsFilter(filter)) {
                    continue;
                }
                int index = mapIndex(i);
                // mapIndex must return a value from 0 to filters.size() - 1, or the array lookup
                // throws.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[index]);
                // The viewport matches the framebuffer textures, which were made at the input
                // size.
                GLES20.glViewport(0, 0, mIntputWidth, mIntputHeight);
                // Cleared to transparent black so nothing of the last frame shows where a filter
                // draws nothing.
                GLES20.glClearColor(0f, 0f, 0f, 0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                filter.onDrawFrame(previousTexture, cubeBuffer, textureBuffer);
                previousTexture = frameBufferTextures[index];
            }
            // The default framebuffer is bound again so the caller's next drawing doesn't land in
            // the last slot.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        currentTexture = previousTexture;
        return OpenGlUtils.ON_DRAWN;
    }

    private void createFramebuffers(int width, int height) {
        int size = filters.size();
        frameBuffers = new int[size];
        frameBufferTextures = new int[size];
        // One framebuffer and one texture per filter, including filters that are never accepted.
        GLES20.glGenFramebuffers(size, frameBuffers, 0);
        GLES20.glGenTextures(size, frameBufferTextures, 0);
        for (int i = 0; i < size; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[i]);
            // Passing null allocates 8-bit RGBA storage at this size without uploading pixels.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            // Attaching texture i as the colour target is what lets the next filter read slot i's
            // result as a texture.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);
        }
        // Both bindings are reset so later GL calls don't change the last slot.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void destroyFramebuffers() {
        if (frameBuffers != null) {
            // Textures and framebuffers are deleted together and the arrays nulled, so a second
            // call is a no-op and onDrawFrame returns NOT_INIT until the next input size.
            GLES20.glDeleteTextures(frameBufferTextures.length, frameBufferTextures, 0);
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            frameBuffers = null;
            frameBufferTextures = null;
        }
    }
}
