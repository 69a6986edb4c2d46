/*
 * Tests KwYuvFrameRender.renderFrame on NV21 byte buffers, with the RecordingGles shadows
 * installed to watch framebuffer deletions, the threads that make them and EGL context
 * destruction. The tests follow the render lifecycle: NO_WORK before onCreate and after onDestory,
 * errors for bad buffers, three ignored frames after a start or a rotation change, and then
 * rendered frames that are tracked when the settings need it. Each frame is built from
 * TestPipeline's 64 x 48 NV21 image.
 */
package com.draviria.tracker;

import static com.draviria.tracker.TestPipeline.*;
import static org.junit.Assert.*;

import com.draviria.tracker.bean.KwRenderResult;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.KwYuvFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingGles.class, RecordingGles.Egl.class})
public class YuvFrameRenderTest {

    private static KwRenderResult render(TestPipeline p, byte[] bytes, int rotation) {
        // A null array becomes a null buffer so the invalid-input path can be reached; every frame
        // has the pipeline's W x H size.
        return p.yuvRender.renderFrame(new KwYuvFrame(bytes == null ? null : ByteBuffer.wrap(bytes), W, H, rotation, 1));
    }

    /** Renders three frames that must be ignored, leaving the caller's bytes as they were. */
    private static void assertIgnored(TestPipeline p, int rotation) {
        // Each pass uses fresh bytes and compares them with a new copy, which shows that an
        // ignored frame is not written back.
        for (int i = 0; i < 3; i++) {
            byte[] bytes = nv21(true);
            assertSame(KwRenderResult.RENDER_RESULT_IGNORE_FRAME, render(p, bytes, rotation));
            assertArrayEquals(nv21(true), bytes);
        }
    }

    @Test
    public void rendersNv21FramesWithResultCodes() {
        TestPipeline p = new TestPipeline(new KwTrackerSettings().setBeautyEnabled(true).setBeautyFaceEnabled(true));
        // Before onCreate there is nothing to render into, so the frame is not processed at all.
        assertSame(KwRenderResult.RENDER_RESULT_NO_WORK, render(p, nv21(true), 0));

        p.context.onCreate(p.activity);
        p.yuvRender.onCreate(p.activity);
        assertSame(KwRenderResult.RENDER_RESULT_INVALID_INPUT_BUFFER, render(p, null, 0));
        // 4607 bytes, one short of 64 * 48 * 3 / 2 = 4608, count as an invalid buffer.
        assertSame(KwRenderResult.RENDER_RESULT_INVALID_INPUT_BUFFER, render(p, new byte[W * H * 3 / 2 - 1], 0));

        // After onCreate the first three frames are skipped, and the fourth is rendered.
        assertIgnored(p, 0);
        KwRenderResult ok = render(p, nv21(true), 0);
        assertEquals(KwRenderResult.RETCODE_RENDER_OK, ok.getRetCode());
        assertTrue(ok.isRenderOK());
        KwTrackResult track = ok.getKwTrackResult();
        assertTrue(track.isTrackedFace());
        assertEquals(1, track.getFaceTrackArrs().length);
        // Rotation 0 gives orientation 0.
        assertEquals(0, track.getImageOrientation());
        assertTrue(p.lastTraced());

        // a rotation change restarts the count of ignored frames
        assertIgnored(p, 270);
        ok = render(p, nv21(true), 270);
        assertTrue(ok.isRenderOK());
        // After the renewed skip, rotation 270 gives orientation 3.
        assertEquals(3, ok.getKwTrackResult().getImageOrientation());

        // destroying frees both converters' framebuffers and the EGL context
        RecordingGles.clear();
        // clear() does not reset the context count, so it is read before destroying.
        int contexts = RecordingGles.Egl.destroyedContexts;
        p.yuvRender.onDestory(p.activity);
        // Two framebuffers are deleted, one for each converter.
        assertEquals(2, RecordingGles.count("framebuffer"));
        assertEquals(contexts + 1, RecordingGles.Egl.destroyedContexts);
        // After destroy, rendering is refused as it was before onCreate.
        assertSame(KwRenderResult.RENDER_RESULT_NO_WORK, render(p, nv21(true), 270));
    }

    @Test
    public void convertersAreRemadeOnTheRenderingThreadAfterResumeOrAResize() throws Exception {
        TestPipeline p = new TestPipeline(new KwTrackerSettings().setBeautyEnabled(true));
        p.context.onCreate(p.activity);
        p.yuvRender.onCreate(p.activity);
        assertIgnored(p, 0);
        assertTrue(render(p, nv21(true), 0).isRenderOK());

        // a resume on another thread frees nothing there; the next frame remakes both converters
        RecordingGles.clear();
        // onResume runs on its own thread, which stands for the UI thread.
        Thread ui = new Thread(() -> p.yuvRender.onResume(p.activity));
        ui.start();
        ui.join();
        // Nothing was deleted during the resume itself.
        assertTrue(RecordingGles.deleted.isEmpty());
        assertTrue(render(p, nv21(true), 0).isRenderOK());
        assertEquals(2, RecordingGles.count("framebuffer"));
        // Both framebuffers were deleted on the rendering thread, during the next frame.
        assertEquals(Set.of(Thread.currentThread()), new HashSet<>(RecordingGles.deleters));

        // a larger frame is written back whole, from the read-back the GL stand-in leaves zero
        byte[] large = new byte[2 * W * 2 * H * 3 / 2];
        Arrays.fill(large, (byte) 16);
        // The larger frame renders at once, without three ignored frames, so a change of size does
        // not restart the count.
        assertTrue(p.yuvRender.renderFrame(new KwYuvFrame(ByteBuffer.wrap(large), 2 * W, 2 * H, 0, 1)).isRenderOK());
        // Every one of the 128 * 96 * 3 / 2 = 18432 bytes was overwritten, not just a 64 x 48
        // part.
        assertArrayEquals(new byte[large.length], large);
    }

    @Test
    public void tracksOnlyWhileTheSettingsNeedIt() {
        // Beauty alone does not need face landmarks.
        KwTrackerSettings settings = new KwTrackerSettings().setBeautyEnabled(true);
        TestPipeline p = new TestPipeline(settings);
        p.context.onCreate(p.activity);
        p.yuvRender.onCreate(p.activity);
        assertIgnored(p, 90);
        // While tracking is not needed the shared NO_TRACK_RESULT comes back, and the listener is
        // told there is no face.
        assertSame(KwTrackResult.NO_TRACK_RESULT, render(p, nv21(true), 90).getKwTrackResult());
        assertEquals(false, p.lastTraced());

        // read on every frame, so a setting changed while running takes effect on the next one
        settings.setSupportDrawPoints(true);
        // Rotation 90 gives orientation 1.
        KwTrackResult track = render(p, nv21(true), 90).getKwTrackResult();
        assertTrue(track.isTrackedFace());
        assertEquals(1, track.getImageOrientation());
    }
}
