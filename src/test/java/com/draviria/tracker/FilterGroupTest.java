/*
 * Runs a TrackFilterGroup under Robolectric with two recording filters around an EyeEnlargeFilter.
 * It checks that drawing returns NOT_INIT until both init and onInputSizeChanged have run. It
 * checks that the input texture goes to the first filter and each output to the next, and that
 * without a face the tracking filter is held back while the others still draw. Other checks cover
 * a group holding only a held-back filter handing back its input and a StickerBlendFilter drawing
 * without a face. Finally, findFilter must match by class or subclass, and destroy must
 * uninitialise every filter.
 */
package com.draviria.tracker;

import static com.draviria.tracker.TestPipeline.*;
import static org.junit.Assert.*;

import com.draviria.filter.filter.base.TrackFilterGroup;
import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.OpenGlUtils;
import com.draviria.filter.utils.Rotation;
import com.draviria.filter.utils.TextureRotationUtil;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.effect.*;
import com.draviria.tracker.gles.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterGroupTest {

    /**
     * Passed as the input texture id so that the test can tell it apart from the group's own
     * output textures.
     */
    private static final int INPUT = 7;
    private final FloatBuffer cube = Graphics.makeFloatBuffer(TextureRotationUtil.CUBE);
    private final FloatBuffer coords = Graphics.makeFloatBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, false));

    /** Remembers the texture its last draw was handed. */
    private static class Recorder extends GPUImageFilter {
        /**
         * -2 marks a filter that has not drawn yet.
         */
        int input = -2;

        @Override
        public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            input = textureId;
            return super.onDrawFrame(textureId, cubeBuffer, textureBuffer);
        }
    }

    /**
     * The track result is applied before drawing, since the group uses it to decide which filters
     * to hold back. The method returns the group's output texture.
     */
    private int draw(TrackFilterGroup group, KwTrackResult result) {
        group.applyTrackResult(result);
        assertEquals(OpenGlUtils.ON_DRAWN, group.onDrawFrame(INPUT, cube, coords));
        return group.getCurrentTexture();
    }

    private static TrackFilterGroup ready(List<GPUImageFilter> filters) {
        TrackFilterGroup group = new TrackFilterGroup(filters);
        group.init();
        group.onInputSizeChanged(W, H);
        return group;
    }

    @Test
    public void chainsFiltersAndHoldsTrackingFiltersBackWithoutAFace() {
        Config.init(RuntimeEnvironment.getApplication());
        Recorder first = new Recorder();
        Recorder last = new Recorder();
        EyeEnlargeFilter eye = new EyeEnlargeFilter();
        TrackFilterGroup group = new TrackFilterGroup(Arrays.<GPUImageFilter>asList(first, eye, last));
        assertEquals(OpenGlUtils.NOT_INIT, group.onDrawFrame(INPUT, cube, coords));
        group.init();
        assertTrue(first.isInitialized() && eye.isInitialized() && last.isInitialized());
        // init alone is not enough; the input size must also be set before the group draws.
        assertEquals(OpenGlUtils.NOT_INIT, group.onDrawFrame(INPUT, cube, coords));
        group.onInputSizeChanged(W, H);

        int result = draw(group, KwTrackResult.NO_TRACK_RESULT);
        assertEquals(INPUT, first.input);
        int afterFirst = last.input;
        // Without a face, eye is held back, so last reads first's output directly; the group's
        // result is a texture of its own, distinct from both.
        assertTrue(afterFirst != INPUT && result != afterFirst && result != INPUT);

        KwTrackResult face = new KwFaceTracker(null).track(TestPipeline.nv21(true), KwFaceTracker.FORMAT_NV21, 1, W, H, 0, true);
        // With a face, the group's output texture id stays the same, and only last's input
        // changes, because eye now draws between first and last.
        assertEquals(result, draw(group, face));
        assertFalse(eye.isFaceMissing());
        assertEquals(INPUT, first.input);
        assertNotEquals(afterFirst, last.input);
        assertNotEquals(INPUT, last.input);

        // held back alone, the group hands back its input; a sticker filter is never held back
        assertEquals(INPUT, draw(ready(Arrays.<GPUImageFilter>asList(new EyeEnlargeFilter())), KwTrackResult.NO_TRACK_RESULT));
        assertNotEquals(INPUT, draw(ready(Arrays.<GPUImageFilter>asList(new StickerBlendFilter())), KwTrackResult.NO_TRACK_RESULT));

        assertSame(eye, group.findFilter(EyeEnlargeFilter.class));
        // findFilter matches subclasses and returns the earliest match in the list, so the base
        // class finds eye and GPUImageFilter finds first.
        assertSame(eye, group.findFilter(BaseTrackFilter.class));
        assertSame(first, group.findFilter(GPUImageFilter.class));
        // No filter in the group is a FaceWarpFilter, so the result is null.
        assertNull(group.findFilter(FaceWarpFilter.class));

        group.destroy();
        assertFalse(first.isInitialized() || eye.isInitialized() || last.isInitialized());
    }
}
