package com.draviria.tracker.gles;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.draviria.filter.utils.OpenGlUtils;

/**
 * Uploads bitmaps into 2D textures.
 */
public class LoadTextureUtils {

    public static int loadTexture(Bitmap bitmap, int oldTexture) {
        return loadTexture(bitmap, oldTexture, false);
    }

    /**
     * With oldTexture NO_TEXTURE a new texture is made; otherwise the bitmap replaces the contents
     * of oldTexture, which must already have the bitmap's size. Returns the texture id.
     */
    public static int loadTexture(Bitmap bitmap, int oldTexture, boolean recycle) {
        int[] textures = new int[1];
        if (oldTexture == OpenGlUtils.NO_TEXTURE) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, oldTexture);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            textures[0] = oldTexture;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (recycle) {
            bitmap.recycle();
        }
        return textures[0];
    }
}
