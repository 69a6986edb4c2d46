/*
 * Holds app-wide static settings. init stores the application context, a base directory under the
 * app's external files folder, and whether OpenGL ES 3.0 was detected, so it has to run before
 * getContext or any path getter. Each path getter appends a fixed name to that base, and
 * PixelReader reads isSupportGlesV3 to choose how it reads pixels back.
 */
package com.draviria.tracker.common;

import android.content.Context;
import android.util.Log;

import com.draviria.tracker.utils.GLES20Support;

import java.io.File;

public class Config {

    /**
     * Throws so the class is used only through its static members.
     */
    private Config(){
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Not final, so callers can switch between the two priority constants below; it starts at
     * TRACK_PRIORITY_QUALITY (2).
     */
    public static int TRACK_MODE = Config.TRACK_PRIORITY_QUALITY;
    public static final int TRACK_PRIORITY_PERFORMANCE = 1;
    public static final int TRACK_PRIORITY_QUALITY = 2;
    public static final String TAG = "FtTracker";
    public static boolean isDebug = false;
    public static final String UTF_8 = "UTF-8";
    /**
     * STICKERS_JSON and FILTER_TYPE_JSON are not final, so changing either one changes what
     * getStickerConfigPath or getFilterConfigPath returns.
     */
    public static String STICKERS_JSON = "stickers.json";
    public static String FILTER_TYPE_JSON = "filters.json";
    private static Context context;
    private static String BASE_PATH;

    //调试
    public static boolean  outPutTestBitmap = false;

    private static boolean supportGlesV3;

    /**
     * 初始化调用
     */
    public static void init(Context applicationContext){
        // Keeps the application context rather than the one passed in, so holding it statically
        // does not keep an Activity alive. BASE_PATH ends with a separator, so the getters append
        // bare names such as "temp".
        context = applicationContext.getApplicationContext();
        BASE_PATH = context.getExternalFilesDir(null) + File.separator;
        supportGlesV3 = GLES20Support.detectOpenGLES30(context);
        Log.e("Tracker", "check android is support GlesV3:" + supportGlesV3);
    }

    public static Context getContext(){
        if (context != null){
            return context;
        }else {
            throw  new NullPointerException("u should init first");
        }
    }

    /**
     * 获取远程的贴纸地址
     */
    public static String getStickerUrl(){
        return "https://stickers.example" + File.separator;
    }

    public static String getThumbUrl(){
        return "https://thumbs.example" + File.separator;
    }

    public static String getTempPath(){
        return BASE_PATH + "temp" + File.separator;
    }

    public static String getStickerPath() {
        return BASE_PATH + "sticker" + File.separator;
    }

    public static String getStickerConfigPath(){
        return BASE_PATH + STICKERS_JSON;
    }

    public static String getFilterConfigPath() {
        return BASE_PATH + FILTER_TYPE_JSON;
    }

    public static boolean isSupportGlesV3() {
        return supportGlesV3;
    }

    public static String getFilterPath() {
        return BASE_PATH + "filter" + File.separator;
    }
}
