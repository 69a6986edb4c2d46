package com.draviria.tracker.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

public class GLES20Support {

    private GLES20Support() {
    }

    /**
     * True when the device reports OpenGL ES 3.0 or later (0x30000, major version in the high
     * 16 bits).
     */
    public static boolean detectOpenGLES30(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info.reqGlEsVersion >= 0x30000;
    }
}
