package com.draviria.tracker.gles;

import com.draviria.filter.utils.Rotation;
import com.draviria.filter.utils.TextureRotationUtil;

import java.nio.FloatBuffer;

/**
 * A full-frame quad: four x, y vertices in triangle-strip order with their texture coordinates.
 * t runs with the framebuffer's rows, so a copy through it keeps image row 0 at row 0 and the
 * pixels read back for tracking are not upside down.
 */
public class Drawable2d {

    private static final int SIZEOF_FLOAT = 4;
    private static final int COORDS_PER_VERTEX = 2;

    private final FloatBuffer vertexArray;
    private final FloatBuffer texCoordArray;

    public Drawable2d() {
        vertexArray = Graphics.makeFloatBuffer(TextureRotationUtil.CUBE);
        texCoordArray = Graphics.makeFloatBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
    }

    public FloatBuffer getVertexArray() {
        return vertexArray;
    }

    public int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }

    public int getVertexStride() {
        return COORDS_PER_VERTEX * SIZEOF_FLOAT;
    }

    public FloatBuffer getTexCoordArray() {
        return texCoordArray;
    }

    public int getTexCoordStride() {
        return 2 * SIZEOF_FLOAT;
    }
}
