/*
 * Applies an image filter whose fragment shader is read from the pixar raw resource, with a
 * pass-through vertex shader and one extra lookup texture. onInit looks up the sampler uniform
 * inputImageTexture2 and the strength uniform. onInitialized sets strength to 1 and queues loading
 * of the curves image with runOnDraw. The draw hooks bind that texture to unit 3 before each draw
 * and unbind it after, and onDestroy deletes it and marks the slot unloaded.
 */
package com.draviria.filter.filter.preset;

import android.opengl.GLES20;

import com.draviria.filter.R;
import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.MagicParams;
import com.draviria.filter.utils.OpenGlUtils;

public class PixarFilter extends GPUImageFilter {

    public PixarFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                OpenGlUtils.readShaderFromRawResource(R.raw.pixar));
    }

    /**
     * One lookup texture only. NO_TEXTURE means not loaded yet, and the draw loops stop at the
     * first NO_TEXTURE, so nothing is bound until the load has run.
     */
    private int[] textureIds = new int[]{OpenGlUtils.NO_TEXTURE};
    /**
     * Sampler uniform locations, parallel to textureIds; they stay -1 until onInit runs.
     */
    private int[] textureLocations = new int[]{-1};

    private int strengthLocation;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The count of 1 matches the single slot in textureIds.
        GLES20.glDeleteTextures(1, textureIds, 0);
        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = OpenGlUtils.NO_TEXTURE;
        }
    }

    @Override
    protected void onDrawArraysAfter() {
        // Unbinds each unit that was bound in onDrawArraysPre, then makes unit 0 active again so
        // later GL calls act on the default unit.
        for (int i = 0; i < textureIds.length && textureIds[i] != OpenGlUtils.NO_TEXTURE; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    protected void onDrawArraysPre() {
        // Slot i goes to texture unit 3 + i, and the sampler uniform gets the same number; for i =
        // 0 that is GL_TEXTURE3 and the value 3.
        for (int i = 0; i < textureIds.length && textureIds[i] != OpenGlUtils.NO_TEXTURE; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            GLES20.glUniform1i(textureLocations[i], 3 + i);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        for (int i = 0; i < textureLocations.length; i++) {
            // Slot i maps to the uniform named inputImageTexture(2 + i), so slot 0 is
            // inputImageTexture2.
            textureLocations[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" +
                    (2 + i));
        }
        strengthLocation = GLES20.glGetUniformLocation(mGLProgId, "strength");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        float strength = 1f;
        // The strength is fixed at 1 here and is not changed anywhere else in this class.
        setFloat(strengthLocation, strength);
        // Loading the texture is queued with runOnDraw rather than done here, so it happens in the
        // draw path where the GL calls run.
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                textureIds[0] = OpenGlUtils.loadTexture(MagicParams.getContext(), "filter/image/pixar_curves.png");
            }
        });
    }
}
