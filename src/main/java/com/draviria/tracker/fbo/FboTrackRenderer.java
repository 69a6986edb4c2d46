package com.draviria.tracker.fbo;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.draviria.tracker.KwFaceTracker;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.result_68_t;
import com.draviria.tracker.common.Config;

/**
 * Tracks faces on a 2D texture: draws it into its framebuffer at the track size, reads the
 * pixels back and hands them to the tracker. TRACK_PRIORITY_PERFORMANCE tracks a half-size frame,
 * any other mode the full size; landmarks always come back in input pixels.
 */
public class FboTrackRenderer extends FboRenderer {

    private KwFaceTracker faceTracker;
    private int trackerMode = Config.TRACK_PRIORITY_QUALITY;
    private final PixelReader pixelReader = new PixelReader();
    private int readWidth;
    private int readHeight;

    public FboTrackRenderer() {
        super(GLES20.GL_TEXTURE_2D);
    }

    public void setTrackerMode(int mode) {
        this.trackerMode = mode;
    }

    public void init(Context context, KwFaceTracker faceTracker) {
        this.faceTracker = faceTracker;
    }

    public KwTrackResult trackFrame(int texture, int width, int height, int orientation) {
        int divisor = trackerMode == Config.TRACK_PRIORITY_PERFORMANCE ? 2 : 1;
        int trackWidth = width / divisor;
        int trackHeight = height / divisor;
        readWidth = trackWidth;
        readHeight = trackHeight;
        if (drawFbo(texture, trackWidth, trackHeight) == -1) {
            return KwTrackResult.NO_TRACK_RESULT;
        }
        KwTrackResult result = faceTracker.track(pixelReader.getBytes(), KwFaceTracker.FORMAT_RGBA, 1,
                trackWidth, trackHeight, orientation, true);
        for (result_68_t face : result.getFaceTrackArrs()) {
            for (PointF point : face.getPointsArray()) {
                point.x *= (float) width / trackWidth;
                point.y *= (float) height / trackHeight;
            }
        }
        return result;
    }

    @Override
    protected void onFrameDrawn() {
        pixelReader.readPixels(readWidth, readHeight);
    }
}
