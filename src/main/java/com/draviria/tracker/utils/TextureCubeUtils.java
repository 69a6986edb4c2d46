package com.draviria.tracker.utils;

import com.draviria.filter.utils.Rotation;
import com.draviria.filter.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinate buffers for drawing the preview over the full surface.
 */
public class TextureCubeUtils {

    private final FloatBuffer mGLCubeBuffer;
    private final FloatBuffer mGLTextureBuffer;

    public TextureCubeUtils() {
        mGLCubeBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLCubeBuffer.put(TextureRotationUtil.CUBE).position(0);
        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        setRotation(Rotation.NORMAL, 0, 0, 0, 0);
    }

    /**
     * Fills the texture coordinates for rotation. The preview fills the whole surface, so the
     * sizes do not change the cube. The filters draw into framebuffers, whose row 0 is the
     * texture's row 0, so t is flipped to keep each pass from turning the frame upside down.
     */
    public void setRotation(Rotation rotation, int previewWidth, int previewHeight,
                            int surfaceWidth, int surfaceHeight) {
        float[] textureCords = TextureRotationUtil.getRotation(rotation, false, true);
        mGLTextureBuffer.clear();
        mGLTextureBuffer.put(textureCords).position(0);
    }

    public FloatBuffer getmGLCubeBuffer() {
        return mGLCubeBuffer;
    }

    public FloatBuffer getmGLTextureBuffer() {
        return mGLTextureBuffer;
    }
}
