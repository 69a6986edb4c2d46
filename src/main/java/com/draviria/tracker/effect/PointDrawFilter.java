/*
 * Draws every landmark of every tracked face as a green dot over the frame produced by the base
 * pass. It compiles its own small point shader in onInit, switches to it after the base draw, and
 * issues one GL_POINTS draw per landmark. Each point is first converted from input-pixel
 * coordinates with Graphics.translatScreenPoint. The program is deleted in onDestroy.
 */
package com.draviria.tracker.effect;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.draviria.filter.utils.OpenGlUtils;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.result_68_t;
import com.draviria.tracker.gles.Graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PointDrawFilter extends BaseTrackFilter {

    private static final String TAG = PointDrawFilter.class.getName();
    private int programId = 0;
    protected int colorLocation;
    protected int positionLocation;

    @Override
    protected void onInit() {
        initProgram();
        super.onInit();
    }

    private void initProgram() {
        // The vertex shader passes positions through untouched, so points must already be
        // converted before drawing. gl_PointSize fixes each dot at 5 pixels.
        programId = OpenGlUtils.loadProgram(
                "attribute vec4 a_Position;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = a_Position;\n" +
                        "    gl_PointSize = 5.0;\n" +
                        "}",

                "precision mediump float;\n" +
                        "\n" +
                        "uniform vec4 u_Color;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_FragColor = u_Color;\n" +
                        "}");
        colorLocation = GLES20.glGetUniformLocation(programId, "u_Color");
        positionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
    }

    private void setAttribEnabled(boolean enabled) {
        if (enabled) {
            GLES20.glEnableVertexAttribArray(positionLocation);
        } else {
            GLES20.glDisableVertexAttribArray(positionLocation);
        }
    }

    @Override
    public int onDrawFrame(int textureId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        int newTextureId = super.onDrawFrame(textureId, gLCubeBuffer, gLTextureBuffer);
        drawFaceLandmarks(trackResult, mIntputWidth, mIntputHeight);
        return newTextureId;
    }

    private void drawFaceLandmarks(KwTrackResult trackResult, int inputWidth, int inputHeight) {
        GLES20.glUseProgram(programId);
        // An empty face array draws nothing. Every face's points are converted with the same input
        // width and height.
        result_68_t[] faces = trackResult.getFaceTrackArrs();
        for (result_68_t face : faces) {
            drawPoints(face.getPointsArray(), inputWidth, inputHeight);
        }
    }

    private void drawPoints(PointF[] pointsArray, int inputWidth, int inputHeight) {

        for (PointF point : pointsArray) {
            PointF pointF = Graphics.translatScreenPoint(point, inputWidth, inputHeight);
            drawPoint(pointF);
        }
    }

    private void drawPoint(PointF pointF) {

        // Each landmark gets its own direct buffer and its own draw call.
        FloatBuffer verticesBuffer = toFloatBuffer(pointF);
        // put() leaves the position at the end, so it is rewound before GL reads from it.
        verticesBuffer.position(0);

        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, verticesBuffer);
        // Opaque green in RGBA: 0, 1, 0, 1.
        GLES20.glUniform4f(colorLocation, 0, 1, 0, 1);
        setAttribEnabled(true);

        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        // The attribute array is disabled after each point so its enabled state does not carry
        // into other programs' draws.
        setAttribEnabled(false);
    }

    private FloatBuffer toFloatBuffer(PointF pointF) {
        float[] vertices = new float[]{
                pointF.x, pointF.y
        };
        // GL reads client-side vertex arrays straight from memory, so the buffer is direct and in
        // native byte order, at 4 bytes per float.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer verticesBuffer = vbb.asFloatBuffer();
        verticesBuffer.put(vertices);
        return verticesBuffer;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes only this filter's point program, after the base teardown.
        GLES20.glDeleteProgram(programId);
    }
}
