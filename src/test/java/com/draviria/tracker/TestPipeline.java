package com.draviria.tracker;

import android.app.Activity;

import com.draviria.sticker.StickerMgr;
import com.draviria.tracker.common.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test fixture: joins the library's classes the way an app does.
 */
class TestPipeline {

    static final int W = 64, H = 48;
    // the bright block nv21(true) draws: x 8..39, y 16..39
    static final int LEFT = 8, RIGHT = 39, TOP = 16, BOTTOM = 39;

    final Activity activity;
    final StickerMgr stickerMgr = new StickerMgr();
    final TrackerFilterRenderer renderer;
    final KwTrackerContext context;
    final KwYuvFrameRender yuvRender;
    final List<Boolean> traced = new ArrayList<>();

    TestPipeline(KwTrackerSettings settings) {
        Config.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).create().get();
        renderer = new TrackerFilterRenderer(null, Config.TRACK_PRIORITY_QUALITY, stickerMgr, null,
                new KwFilterAssembler(settings), new TrackerFilterRenderer.FaceTracedListener() {
                    @Override
                    public void onFaceTraced(boolean isTraced) {
                        traced.add(isTraced);
                    }
                });
        context = new KwTrackerContext(renderer, stickerMgr);
        yuvRender = new KwYuvFrameRender(renderer, settings, context);
    }

    /** Creates the activity side and the surface, as a texture-drawing app does. */
    TestPipeline withSurface() {
        context.onCreate(activity);
        context.onSurfaceCreated(activity);
        context.onSurfaceChanged(1000, 600, W, H);
        return this;
    }

    boolean lastTraced() {
        return traced.get(traced.size() - 1);
    }

    /** A W x H NV21 frame: dark luma, grey chroma and, when face is true, a bright block. */
    static byte[] nv21(boolean face) {
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, 0, W * H, (byte) 16);
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        for (int y = TOP; face && y <= BOTTOM; y++) {
            Arrays.fill(frame, y * W + LEFT, y * W + RIGHT + 1, (byte) 220);
        }
        return frame;
    }

    /** Reads a private field (the filters keep their settings without getters). */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
