package com.draviria.tracker.effect;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Base of the landmark warps: moves control points (texture coordinates) by their deltas. A texel
 * within radius of a point samples from behind the point's move, weighted by (1 - d/r)^2.
 * Distances are in input-width units: y is scaled by aspectRatio (height over width).
 */
abstract class WarpFilter extends BaseTrackFilter {

    private final int count;
    private int pointsLoc;
    private int deltasLoc;
    private int radiusLoc;
    private int aspectRatioLoc;

    WarpFilter(int count) {
        super("" +
                "uniform mat4 uMVPMatrix;\n" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "    gl_Position = uMVPMatrix * position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}",
                "" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform highp vec2 points[" + count + "];\n" +
                "uniform highp vec2 deltas[" + count + "];\n" +
                "uniform highp float radius;\n" +
                "uniform highp float aspectRatio;\n" +
                "void main() {\n" +
                "    highp vec2 coord = textureCoordinate;\n" +
                "    for (int i = 0; i < " + count + "; i++) {\n" +
                "        highp float dist = length((textureCoordinate - points[i]) * vec2(1.0, aspectRatio));\n" +
                "        if (dist < radius) {\n" +
                "            highp float weight = 1.0 - dist / radius;\n" +
                "            coord -= deltas[i] * weight * weight;\n" +
                "        }\n" +
                "    }\n" +
                "    gl_FragColor = texture2D(inputImageTexture, coord);\n" +
                "}");
        this.count = count;
    }

    /**
     * Fills every control point and its move from the landmarks through move, and returns the
     * radius in input-width units.
     */
    protected abstract float fillMoves(PointF[] landmarks, float[] points, float[] deltas);

    /**
     * Sets control point i to p and its move to fraction of the way from p to target, both in
     * texture coordinates of the input.
     */
    protected void move(float[] points, float[] deltas, int i, PointF p, PointF target, float fraction) {
        points[2 * i] = p.x / mIntputWidth;
        points[2 * i + 1] = p.y / mIntputHeight;
        deltas[2 * i] = (target.x - p.x) * fraction / mIntputWidth;
        deltas[2 * i + 1] = (target.y - p.y) * fraction / mIntputHeight;
    }

    @Override
    protected void initLocations() {
        super.initLocations();
        pointsLoc = GLES20.glGetUniformLocation(mGLProgId, "points");
        deltasLoc = GLES20.glGetUniformLocation(mGLProgId, "deltas");
        radiusLoc = GLES20.glGetUniformLocation(mGLProgId, "radius");
        aspectRatioLoc = GLES20.glGetUniformLocation(mGLProgId, "aspectRatio");
    }

    @Override
    protected void uploadMatrix(float[] matrix, FloatBuffer gLCubeBuffer,
                                int coordsPerVertex, int vertexStride, FloatBuffer gLTextureBuffer, int texCoordStride) {
        super.uploadMatrix(matrix, gLCubeBuffer, coordsPerVertex, vertexStride, gLTextureBuffer, texCoordStride);
        float[] points = new float[count * 2];
        float[] deltas = new float[count * 2];
        float radius = fillMoves(getFaceLandmarks(), points, deltas);
        GLES20.glUniform2fv(pointsLoc, count, points, 0);
        GLES20.glUniform2fv(deltasLoc, count, deltas, 0);
        setFloat(radiusLoc, radius);
        setFloat(aspectRatioLoc, getAspectRatio());
    }
}
