/*
 * Copies an input texture (the camera's external OES texture by default, or a 2D texture through
 * the package-private constructor) into an offscreen framebuffer and returns that framebuffer's 2D
 * texture. onSurfaceCreated builds an FBO whose filter is the inner CopyFilter. drawFbo forwards
 * to FBO.drawFrame, which calls CopyFilter.onDraw, and that in turn calls onFrameDrawn so a
 * subclass can read the pixels. onSurfaceCreated must run before drawFbo because fbo is null until
 * then. Both onDestory and onSurfaceDestroyed release fbo and null it, so calling either one more
 * than once does nothing further.
 */
package com.draviria.tracker.fbo;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.draviria.tracker.gles.FBO;
import com.draviria.tracker.gles.filter.IFilter;
import com.draviria.tracker.utils.GlUtil;

import java.nio.FloatBuffer;

/**
 * Draws the camera's external (OES) texture into a framebuffer of its own and hands back that
 * framebuffer's 2D texture. The program is made in onSurfaceCreated; the framebuffer is made on
 * the first draw and again whenever the size changes.
 */
public class FboRenderer {

    /**
     * Decides which target CopyFilter binds and whether its shader samples an external texture or
     * a 2D texture.
     */
    private final int inputTarget;
    private FBO fbo;

    public FboRenderer() {
        this(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * inputTarget is the target of the textures handed to drawFbo.
     */
    FboRenderer(int inputTarget) {
        this.inputTarget = inputTarget;
    }

    public void onCreate(Activity activity) {
    }

    public void onDestory(Activity activity) {
        release();
    }

    public void onSurfaceCreated(Context context) {
        // The output texture is always GL_TEXTURE_2D whatever inputTarget is, which is why drawFbo
        // returns a 2D texture. CopyFilter is built inside initialize, so its program needs a GL
        // context that is current on this thread.
        fbo = new FBO(GLES20.GL_TEXTURE_2D) {
            @Override
            protected IFilter createFilter(Context context) {
                return new CopyFilter();
            }
        };
        fbo.initialize(context);
    }

    public void onSurfaceChanged(int surfaceWidth, int surfaceHeight, int previewWidth, int previewHeight) {
    }

    public void onSurfaceDestroyed() {
        release();
    }

    /**
     * Returns the 2D texture holding the frame at width x height, or -1 when the framebuffer is
     * not complete.
     */
    public int drawFbo(int texture, int width, int height) {
        // Throws NullPointerException if called before onSurfaceCreated or after release, because
        // fbo is null then.
        return fbo.drawFrame(texture, width, height);
    }

    /**
     * Runs right after each draw, while the framebuffer is still bound.
     */
    protected void onFrameDrawn() {
    }

    /**
     * Nulls fbo after releasing it, so the second of onDestory and onSurfaceDestroyed finds
     * nothing left to free.
     */
    private void release() {
        if (fbo != null) {
            fbo.release();
            fbo = null;
        }
    }

    /**
     * Copies the input texture unchanged into the bound framebuffer.
     */
    private class CopyFilter implements IFilter {

        private final int program;
        private final int positionLocation;
        private final int texCoordLocation;
        private final int textureLocation;

        CopyFilter() {
            // An external texture needs the GL_OES_EGL_image_external directive and a
            // samplerExternalOES uniform, because a sampler2D cannot read an OES texture.
            boolean external = inputTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            program = GlUtil.createProgram(
                    "attribute vec4 position;\n" +
                            "attribute vec2 texCoord;\n" +
                            "varying vec2 vTexCoord;\n" +
                            "void main() {\n" +
                            "    gl_Position = position;\n" +
                            "    vTexCoord = texCoord;\n" +
                            "}",
                    (external ? "#extension GL_OES_EGL_image_external : require\n" : "") +
                            "precision mediump float;\n" +
                            "varying vec2 vTexCoord;\n" +
                            "uniform " + (external ? "samplerExternalOES" : "sampler2D") + " sTexture;\n" +
                            "void main() {\n" +
                            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
                            "}");
            positionLocation = GLES20.glGetAttribLocation(program, "position");
            texCoordLocation = GLES20.glGetAttribLocation(program, "texCoord");
            textureLocation = GLES20.glGetUniformLocation(program, "sTexture");
        }

        @Override
        public int getTextureTarget() {
            return inputTarget;
        }

        /**
         * Left empty because the copy shader samples by texture coordinate and needs no size.
         */
        @Override
        public void setTextureSize(int width, int height) {
        }

        @Override
        public void releaseProgram() {
            GLES20.glDeleteProgram(program);
        }

        @Override
        public void onDraw(float[] texMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
                           int coordsPerVertex, int vertexStride, FloatBuffer texBuffer, int textureId,
                           int texStride) {
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // texMatrix is not used: positions go straight to gl_Position and texture coordinates
            // pass straight through, so the copy applies no transform.
            GLES20.glBindTexture(inputTarget, textureId);
            GLES20.glUniform1i(textureLocation, 0);
            GLES20.glVertexAttribPointer(positionLocation, coordsPerVertex, GLES20.GL_FLOAT, false,
                    vertexStride, vertexBuffer);
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
            GLES20.glDisableVertexAttribArray(positionLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            GLES20.glBindTexture(inputTarget, 0);
            // Runs after the input texture is unbound but before FBO.drawFrame rebinds the default
            // framebuffer, so a glReadPixels in an override reads the copied frame.
            onFrameDrawn();
        }
    }
}
