/*
 * Declares what an FBO asks of a GL program it draws through: texture target, input size, program
 * release, and drawing a vertex range from one texture.
 */
package com.draviria.tracker.gles.filter;

import java.nio.FloatBuffer;

/**
 * A GL program that an FBO draws through.
 */
public interface IFilter {

    int getTextureTarget();

    void setTextureSize(int width, int height);

    void releaseProgram();

    void onDraw(float[] texMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
                int coordsPerVertex, int vertexStride, FloatBuffer texBuffer, int textureId,
                int texStride);
}
