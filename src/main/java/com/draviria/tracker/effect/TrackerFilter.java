package com.draviria.tracker.effect;

import android.opengl.GLES20;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.OpenGlUtils;
import com.draviria.tracker.gles.Graphics;

/**
 * Passes the frame through and lets subclasses draw textured quads on top of it. It is not a
 * tracking filter, so a group draws it whether or not a face is tracked.
 */
public class TrackerFilter extends GPUImageFilter {

    private int quadProgram;
    private int positionLocation;
    private int uvLocation;
    private int textureLocation;
    private int colorLocation;

    @Override
    protected void onInit() {
        super.onInit();
        quadProgram = OpenGlUtils.loadProgram(
                "attribute vec4 a_Position;\n" +
                        "attribute vec2 a_UV;\n" +
                        "varying vec2 v_UV;\n" +
                        "void main() {\n" +
                        "    gl_Position = a_Position;\n" +
                        "    v_UV = a_UV;\n" +
                        "}",
                "precision mediump float;\n" +
                        "varying vec2 v_UV;\n" +
                        "uniform sampler2D u_Texture;\n" +
                        "uniform vec4 u_Color;\n" +
                        "void main() {\n" +
                        "    gl_FragColor = texture2D(u_Texture, v_UV) * u_Color;\n" +
                        "}");
        positionLocation = GLES20.glGetAttribLocation(quadProgram, "a_Position");
        uvLocation = GLES20.glGetAttribLocation(quadProgram, "a_UV");
        textureLocation = GLES20.glGetUniformLocation(quadProgram, "u_Texture");
        colorLocation = GLES20.glGetUniformLocation(quadProgram, "u_Color");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteProgram(quadProgram);
    }

    /**
     * Draws textureId, tinted by colorData, on the quad whose x, y, z corners are in cords and
     * whose texture coordinates are in textureCords, in the order indexes gives as a triangle
     * strip. Blending is switched off again afterwards.
     */
    protected void drawQuad(float[] cords, float[] textureCords, byte[] indexes,
                            Graphics.ColorData colorData, int textureId, Graphics.BlendMode blendMode) {
        GLES20.glUseProgram(quadProgram);
        // mirrored or rotated corners may reverse the winding
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        Graphics.setBlend(blendMode);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glUniform4f(colorLocation, colorData.getR(), colorData.getG(), colorData.getB(), colorData.getA());

        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, Graphics.makeFloatBuffer(cords));
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(uvLocation, 2, GLES20.GL_FLOAT, false, 0, Graphics.makeFloatBuffer(textureCords));
        GLES20.glEnableVertexAttribArray(uvLocation);

        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexes.length, GLES20.GL_UNSIGNED_BYTE,
                Graphics.makeByteBuffer(indexes));

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(uvLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
