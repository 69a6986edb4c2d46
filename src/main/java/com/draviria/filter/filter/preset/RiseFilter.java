/*
 * Applies an image filter whose fragment shader is read from the rise raw resource, using three
 * extra lookup images. onInit looks up the sampler uniforms inputImageTexture2 to
 * inputImageTexture4. onInitialized queues loading of the three images with runOnDraw. Before each
 * draw the loaded textures are bound to units 3, 4 and 5, and they are unbound after the draw.
 * Each of the three slots starts as NO_TEXTURE until its image loads.
 */
package com.draviria.filter.filter.preset;

import android.opengl.GLES20;

import com.draviria.filter.R;
import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.MagicParams;
import com.draviria.filter.utils.OpenGlUtils;

public class RiseFilter extends GPUImageFilter {

    public RiseFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                OpenGlUtils.readShaderFromRawResource(R.raw.rise));
    }

    /**
     * Three texture slots, in the order blackboard, overlay map, rise map; each holds NO_TEXTURE
     * until loaded or after destroy.
     */
    private int[] textureIds = new int[]{OpenGlUtils.NO_TEXTURE, OpenGlUtils.NO_TEXTURE, OpenGlUtils.NO_TEXTURE};
    /**
     * Sampler uniform locations, parallel to textureIds and filled in onInit.
     */
    private int[] textureLocations = new int[]{-1, -1, -1};

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes all three names, then resets them to NO_TEXTURE so the draw hooks bind nothing
        // after destroy.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = OpenGlUtils.NO_TEXTURE;
        }
    }

    @Override
    protected void onDrawArraysAfter() {
        // The loop stops at the first NO_TEXTURE, so a later texture is skipped while an earlier
        // slot is still unloaded.
        for (int i = 0; i < textureIds.length && textureIds[i] != OpenGlUtils.NO_TEXTURE; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Switching back to unit 0 inside the loop leaves unit 0 active once the loop ends,
            // whatever number of slots was bound.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    protected void onDrawArraysPre() {
        // Slot i uses texture unit 3 + i: the blackboard texture goes to unit 3, the overlay to 4
        // and the rise map to 5, each with its sampler set to that number.
        for (int i = 0; i < textureIds.length && textureIds[i] != OpenGlUtils.NO_TEXTURE; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            GLES20.glUniform1i(textureLocations[i], 3 + i);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Slots 0, 1 and 2 map to inputImageTexture2, 3 and 4.
        for (int i = 0; i < textureLocations.length; i++) {
            textureLocations[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" +
                    (2 + i));
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // All three loads run in one queued task, so by the first draw after it every slot is
        // filled together.
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                // The order of these loads fixes which image each sampler sees, through the
                // slot-to-unit mapping in onDrawArraysPre.
                textureIds[0] = OpenGlUtils.loadTexture(MagicParams.getContext(), "filter/image/blackboard1024.png");
                textureIds[1] = OpenGlUtils.loadTexture(MagicParams.getContext(), "filter/image/overlaymap.png");
                textureIds[2] = OpenGlUtils.loadTexture(MagicParams.getContext(), "filter/image/risemap.png");
            }
        });
    }
}
