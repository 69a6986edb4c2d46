/*
 * Runs one NV21 camera frame through an OpenGL pipeline and writes the processed result back into
 * the caller's buffer. renderFrame creates the EGL context, the surface callbacks and two
 * converters on demand, uploads the bytes to an RGBA texture, tracks faces only when the settings
 * ask for it, and lets the filter renderer draw with that result. It then converts the texture
 * back to NV21 and copies it over the input. Activity callbacks steer it through volatile flags:
 * onCreate enables work and requests surface setup, onResume requests fresh converters, and
 * onDestory stops work and frees GL objects.
 */
package com.draviria.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.draviria.sticker.utils.FTBitmapUtils;
import com.draviria.tracker.bean.KwRenderResult;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.KwYuvFrame;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.face.ActivityChangeCallback;
import com.draviria.tracker.fbo.Nv21ToRgbaFBO;
import com.draviria.tracker.fbo.RgbaToNv21FBO;
import com.draviria.tracker.gles.EglCore;
import com.draviria.tracker.utils.GlUtil;

import java.nio.ByteBuffer;

public class KwYuvFrameRender implements ActivityChangeCallback {

    private Context context;               //上下文
    private EglCore eglCore;               //opengl环境
    private Nv21ToRgbaFBO nv21ToRgbaFBO;   //nv21 to rgba
    private RgbaToNv21FBO rgbaToNv21FBO;   //rgba to nv21
    private FTBitmapUtils ftBitmapUtils = new FTBitmapUtils();

    /**
     * Volatile because the activity callbacks write these flags while renderFrame reads them; the
     * writes in onCreate and onResume take no lock.
     */
    private volatile boolean isInit;         //是否初始化
    private volatile boolean isWork;        //是否一直在工作
    private volatile boolean isInitSurface;
    private volatile boolean isResetFbo;
    // The frame size the converters were made for.
    private int fboWidth;
    private int fboHeight;
    private TrackerFilterRenderer filterProcessor;
    private KwTrackerSettings trackerSettings;
    private KwTrackerContext trackerContext;

    public KwYuvFrameRender(TrackerFilterRenderer filterProcessor,
                            KwTrackerSettings trackerSettings,
                            KwTrackerContext trackerContext) {
        this.filterProcessor = filterProcessor;
        this.trackerSettings = trackerSettings;
        this.trackerContext = trackerContext;
    }


    @Override
    public void onCreate(Activity context) {
        // The activity is kept as the context for surface and converter setup; isInitSurface makes
        // the next frame run the surface callbacks once.
        this.context = context;
        isWork = true;
        isInitSurface = true;
    }

    @Override
    public void onPause(Activity activity) {

    }

    /**
     * Frees the converters and the EGL context once no frame is being rendered; the next onCreate
     * and renderFrame make them again.
     */
    @Override
    public void onDestory(Activity activity) {
        // Cleared before taking the lock, so a frame waiting on renderFrame's lock sees false and
        // returns RENDER_RESULT_NO_WORK instead of rebuilding what is released below.
        isWork = false;
        synchronized (this) {
            releaseFbo();
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            // Reset so the next renderFrame creates a new EGL context.
            isInit = false;
        }
    }

    @Override
    public void onResume(Activity activity) {

        // Makes the next renderFrame drop the converters, on its own GL thread, and rebuild them at
        // that frame's size.
        isResetFbo = true;

    }

    /**
     * Each converter is released and nulled only if present, so a second call does nothing. The
     * null fields make renderFrame build new converters.
     */
    private void releaseFbo() {
        if (nv21ToRgbaFBO != null) {
            nv21ToRgbaFBO.release();
            nv21ToRgbaFBO = null;
        }
        if (rgbaToNv21FBO != null) {
            rgbaToNv21FBO.release();
            rgbaToNv21FBO = null;
        }
    }


    /**
     * initGLContext
     * opengl环境 初始化
     */
    private void initGLContext() {
        Log.i("tracker", "init GL Context");
        // Any context left from earlier is released before a new one replaces it.
        if (eglCore != null) {
            eglCore.release();
        }
        eglCore = new EglCore();
        eglCore.createEGLContext();
    }


    /**
     * Rotation of the previous frame and the count of frames since it last changed; together they
     * hold back the write-back right after a rotation change.
     */
    private int mRotation;
    private int mFrameId;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public synchronized KwRenderResult renderFrame(KwYuvFrame yuvFrame) {

        ByteBuffer byteBuffer = yuvFrame.getmByteBuffer();
        int width = yuvFrame.getWidth();
        int height = yuvFrame.getHeight();
        int rotation = yuvFrame.getRotation();
        int maxFaceCount = yuvFrame.getMaxFaceCount();

        if (Config.isDebug) {
            Log.d("tracker", "start to renderFrame,w:" + width + ",h:" + height + ",rotation:" + rotation);
        }

        long time = now();

        if (!isWork) {
            Log.e("FtTracker", "yuv render is not work");
            return KwRenderResult.RENDER_RESULT_NO_WORK;
        }

        // NV21 holds a full-size Y plane plus a half-size interleaved VU plane, so 640x480 needs
        // 640*480*3/2 = 460800 bytes.
        int yuvLength = width * height * 3 / 2;

        // array() needs a buffer backed by an accessible array; a buffer without one throws here
        // instead of returning an error code.
        if (byteBuffer == null || byteBuffer.array().length < yuvLength) {
            Log.e("FtTracker", "mByteBuffer == null || mByteBuffer.array().length < len");
            return KwRenderResult.RENDER_RESULT_INVALID_INPUT_BUFFER;
        }


        /**
         * 初始gl上下文
         */
        if (!isInit) {
            Log.d("tracker", "start to init");
            //初始化openGl
            initGLContext();
            isInit = true;
        }

        /**
         * 初始化surface
         */
        if (isInitSurface) {
            Log.i("FtTracker", "init surface");
            isInitSurface = false;
            trackerContext.onSurfaceCreated(getContext());
            // Runs on the first frame after onCreate; the frame's own width and height are the
            // last two arguments.
            trackerContext.onSurfaceChanged(1000, 600, width, height);
        }


        // After onResume or a change of frame size, both converters are made anew below.
        if (isResetFbo || width != fboWidth || height != fboHeight) {
            // On the first frame fboWidth and fboHeight are 0, so any nonzero frame size also
            // passes this test. Releasing here leaves both converters null, and the code below
            // rebuilds them.
            isResetFbo = false;
            fboWidth = width;
            fboHeight = height;
            releaseFbo();
        }

        /**
         * 初始化nv21ToRgbaFBO(NV21 TO RGBA)
         */
        if (nv21ToRgbaFBO == null) {
            Log.i("FtTracker", "init nv21ToRgbaFBO");
            // Sized to the frame that creates it.
            nv21ToRgbaFBO = new Nv21ToRgbaFBO(GLES20.GL_TEXTURE_2D, width, height);
            nv21ToRgbaFBO.initialize(getContext());
            GlUtil.checkGlError("int nv21ToRgbaFBO");
        }

        // The caller's backing array is used directly, so the write-back at the end changes the
        // caller's frame.
        byte[] yuvBytes = byteBuffer.array();
        nv21ToRgbaFBO.copyCameraFrameBuffer(yuvBytes);
        // A result of -1 means no texture was produced; it is checked only after tracking has run
        // on the raw bytes.
        int srcTextId = nv21ToRgbaFBO.drawFrame(-1, width, height);
        GlUtil.checkGlError("nv21ToRgbaFBO.drawFrame");


        // cost logs only in debug builds and returns the current time, which becomes the start of
        // the next step's measurement.
        long stepTime = cost("nv21ToRgbaFBO cost:", time);

        KwTrackResult trackResult = KwTrackResult.NO_TRACK_RESULT;
        // When no tracking is needed, NO_TRACK_RESULT is passed on and drawWithResult still runs.
        if (trackerSettings.isNeedTrack()) {
            //trackFace
            trackResult = filterProcessor.trackFace(
                    yuvBytes,
                    KwFaceTracker.FORMAT_NV21,
                    width,
                    height,
                    maxFaceCount,
                    rotation
            );
        }
        if (srcTextId == -1) {
            Log.e("FtTracker", "srcTextureId invalid texture");
            return KwRenderResult.RENDER_RESULT_INVILID_TEXTURE;
        }
        stepTime = cost("trackFace,ret:" + trackResult.getRetCode() + ",cost:", stepTime);

        int destTextId = filterProcessor.drawWithResult(
                srcTextId,
                trackResult
        );
        GlUtil.checkGlError("onDrawTexture2D");

        if (destTextId == -1) {
            Log.e("FtTracker", "destTextId invalid texture");
            return KwRenderResult.RENDER_RESULT_INVILID_TEXTURE;
        }
        /**
         * rgbaToNv21
         */
        if (rgbaToNv21FBO == null) {
            Log.i("FtTracker", "init rgbaToNv21FBO");
            // Built only once the filter has produced a valid texture, at the current frame size.
            rgbaToNv21FBO = new RgbaToNv21FBO(GLES20.GL_TEXTURE_2D, width, height);
            rgbaToNv21FBO.initialize(getContext());
            GlUtil.checkGlError("int rgbaToNv21FBO");
        }
        rgbaToNv21FBO.drawFrame(destTextId, width, height);
        cost("rgbaToNv21FBO cost:", stepTime);

        // mRotation starts at 0, so with rotation 0 the first frames after construction are held
        // back too.
        if (mRotation != rotation) {
            mRotation = rotation;
            mFrameId = 0;
        }

        // the first frames after a rotation change are skipped
        if (mFrameId++ < 3) {
            return KwRenderResult.RENDER_RESULT_IGNORE_FRAME;
        }

        //回填YUV
        byte[] processBytes = rgbaToNv21FBO.getBytes();
        // Copies the shorter of the two lengths, so neither array is overrun if the converter
        // returns a different size.
        int copyNum = yuvBytes.length > processBytes.length ? processBytes.length : yuvBytes.length;
        System.arraycopy(processBytes, 0, yuvBytes, 0, copyNum);

        if (Config.isDebug) {
            long cost = now() - time;
            Log.e("Tracker", "-----------------renderFrame cost:" + cost);
        }

        // A frame that got this far returns its track result to the caller.
        return new KwRenderResult(trackResult);
    }

    private Context getContext() {
        return context;
    }


    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Logs the milliseconds elapsed since time only in debug builds, but always returns a fresh
     * timestamp, so successive calls measure consecutive steps.
     */
    private long cost(String tag, long time) {
        if (Config.isDebug) {
            Log.d("Tracker", tag + (System.currentTimeMillis() - time));
        }
        return now();
    }
}
