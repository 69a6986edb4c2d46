package com.draviria.filter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.draviria.tracker.gles.LoadTextureUtils;
import com.draviria.tracker.utils.GlUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OpenGlUtils {

    public static final int NO_TEXTURE = -1;
    /** Returned by onDrawFrame before init; texture users treat it as an invalid texture. */
    public static final int NOT_INIT = -1;
    public static final int ON_DRAWN = 1;

    private static final String TAG = "Tracker";

    private OpenGlUtils() {
    }

    /**
     * Returns the raw resource's text, one '\n' after each line, or null when it can't be read.
     */
    public static String readShaderFromRawResource(final int resourceId) {
        InputStream inputStream = MagicParams.getContext().getResources().openRawResource(resourceId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder body = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "read raw resource " + resourceId + ": " + e);
            return null;
        }
        return body.toString();
    }

    /**
     * Uploads the asset image into a new 2D texture with linear filtering and edge clamping.
     * Returns NO_TEXTURE when the asset can't be read or decoded.
     */
    public static int loadTexture(final Context context, final String assetPath) {
        Bitmap bitmap;
        try {
            InputStream inputStream = context.getAssets().open(assetPath);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "load asset " + assetPath + ": " + e);
            return NO_TEXTURE;
        }
        if (bitmap == null) {
            return NO_TEXTURE;
        }
        return LoadTextureUtils.loadTexture(bitmap, NO_TEXTURE, true);
    }

    /**
     * Compiles both shaders and links them. Returns the program id, or 0 on failure.
     */
    public static int loadProgram(final String vertexSource, final String fragmentSource) {
        return GlUtil.createProgram(vertexSource, fragmentSource);
    }

    /**
     * Logs, without throwing, the GL error raised since the last check.
     */
    public static void checkGlError(final String op) {
        GlUtil.checkGlError(op);
    }
}
