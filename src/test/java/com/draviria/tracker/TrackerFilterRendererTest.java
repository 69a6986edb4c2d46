/*
 * Drives TrackerFilterRenderer through TestPipeline. It covers drawing camera textures through the
 * filter group, tracking NV21 frames with trackFace, the landmark indices that FacePointFactory
 * hands to stickers, and setters that are queued until the next draw. Whether a face was found is
 * read from the listener's record through lastTraced, which is appended once per draw. Tracking
 * results are either read back from the renderer's own output or passed in with drawWithResult.
 */
package com.draviria.tracker;

import static com.draviria.tracker.TestPipeline.*;
import static org.junit.Assert.*;

import android.graphics.PointF;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.sticker.FacePointFactory;
import com.draviria.tracker.bean.FacePoint;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.effect.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackerFilterRendererTest {

    @Test
    public void drawsCameraTexturesThroughTheFilterGroup() {
        TestPipeline p = new TestPipeline(new KwTrackerSettings().setBeautyEnabled(true).setBeautyFaceEnabled(true))
                .withSurface();
        // The texture that drawFbo returns is the input for every later draw in this test.
        int texture = p.renderer.drawFbo(99, W, H);
        assertTrue(texture > 0);

        // the read-back is blank here, so tracking finds no face and the group draws only smoothing
        int smoothed = p.renderer.drawFrame(texture, W, H, 0, true);
        assertFalse(p.lastTraced());
        assertTrue(smoothed > 1 && smoothed != texture);
        // With tracking turned off the same output texture id comes back, and the listener still
        // reports no face.
        assertEquals(smoothed, p.renderer.drawFrame(texture, W, H, 0, false));
        assertFalse(p.lastTraced());

        // with a face the beauty filters draw as well, and the group's last texture comes back
        KwTrackResult face = p.renderer.trackFace(nv21(true), KwFaceTracker.FORMAT_NV21, W, H, 1, 0);
        // drawWithResult applies the given result instead of tracking, so the beauty filters see
        // the face even though the read-back is blank.
        int beautified = p.renderer.drawWithResult(texture, face);
        assertTrue(p.lastTraced());
        assertTrue(beautified > 1 && beautified != texture && beautified != smoothed);

        // a larger frame is tracked from a read-back of its own size
        p.renderer.drawFrame(texture, 2 * W, 2 * H, 0, true);
        // A frame twice the size still tracks nothing, because its read-back is blank as well.
        assertFalse(p.lastTraced());

        // The surface is released before the activity side.
        p.context.onSurfaceDestroyed();
        p.context.onDestory(p.activity);
    }

    @Test
    public void trackFaceFindsTheFaceAndFacePointsNameItsParts() {
        TestPipeline p = new TestPipeline(new KwTrackerSettings());
        // Only the activity side is created, with no surface, which trackFace does not need.
        p.context.onCreate(p.activity);
        // Without the bright block the frame holds nothing to track.
        assertFalse(p.renderer.trackFace(nv21(false), KwFaceTracker.FORMAT_NV21, W, H, 1, 0).isTrackedFace());

        KwTrackResult r = p.renderer.trackFace(nv21(true), KwFaceTracker.FORMAT_NV21, W, H, 1, 270);
        assertEquals(KwTrackResult.RET_OK, r.getRetCode());
        // The rotation is counted in quarter turns: 270 degrees gives orientation 3.
        assertEquals(3, r.getImageOrientation());
        assertTrue(r.getIsFrontCamera());
        PointF[] pts = r.getFaceTrackArrs()[0].getPointsArray();
        // The tracker reports 68 landmarks, and each lies inside the bright block (x 8..39, y
        // 16..39).
        assertEquals(68, pts.length);
        for (PointF pt : pts) {
            assertTrue(pt.toString(), pt.x >= LEFT && pt.x <= RIGHT && pt.y >= TOP && pt.y <= BOTTOM);
        }

        // the landmark triples stickers are placed by: 2 and 3 share the eyes, unknown ones get the jaw
        FacePoint eyes = FacePointFactory.getFacePoints(2);
        assertEquals(Arrays.asList(36, 45, 28), Arrays.asList(eyes.getLeftPoint(), eyes.getRightPoint(), eyes.getCenterPoint()));
        assertEquals(36, FacePointFactory.getFacePoints(3).getLeftPoint());
        FacePoint other = FacePointFactory.getFacePoints(8);
        assertEquals(Arrays.asList(4, 14, 58), Arrays.asList(other.getLeftPoint(), other.getRightPoint(), other.getCenterPoint()));
        // The indices match the tracked points: point 36 lies left of point 28, which lies left of
        // point 45.
        assertTrue(pts[36].x < pts[28].x && pts[28].x < pts[45].x);
    }

    @Test
    public void runtimeControlReachesTheGroupOnTheNextDraw() throws Exception {
        TestPipeline p = new TestPipeline(new KwTrackerSettings()).withSurface();
        // One draw first, so that the list set next is a change queued against a renderer that is
        // already running.
        p.renderer.drawWithResult(1, KwTrackResult.NO_TRACK_RESULT);
        EyeEnlargeFilter eye = new EyeEnlargeFilter();
        FaceLiftFilter lift = new FaceLiftFilter();
        SmoothFilter smooth = new SmoothFilter();
        FaceShapeFilter shape = new FaceShapeFilter();
        StickerBlendFilter sticker = new StickerBlendFilter();
        p.renderer.setFilterList(Arrays.<GPUImageFilter>asList(eye, lift, smooth, shape, sticker));
        // setFilterList hands the sticker filter the renderer's StickerMgr at once, before any
        // draw.
        assertSame(p.stickerMgr, field(sticker, "stickerMgr"));
        p.renderer.setEyeScale(0.12f);
        p.renderer.setFaceLift(0.96f);
        p.renderer.setSmoothLevel(0.4f);
        p.renderer.setFaceShapeLevel(0.1f);
        p.renderer.setFaceWidth(0.2f);
        p.renderer.setChinLevel(0.3f);
        p.renderer.setJawLevel(0.5f);
        p.renderer.setTrackerMode(Config.TRACK_PRIORITY_PERFORMANCE);
        // The tracker mode sits in a private trackingPipeline object, which is read here to show
        // when the mode changes.
        Object tracking = field(p.renderer, "trackingPipeline");

        // all queued: nothing switched or set before the draw
        assertFalse(eye.isInitialized());
        // 0.05 is the eye scale the filter holds before any setter has reached it.
        assertEquals(0.05f, field(eye, "scale"));
        assertEquals(Config.TRACK_PRIORITY_QUALITY, field(tracking, "trackerMode"));
        // This draw initialises the new filters and applies every queued value.
        p.renderer.drawFrame(1, W, H, 0, true);
        assertTrue(eye.isInitialized() && sticker.isInitialized());
        assertEquals(0.12f, field(eye, "scale"));
        assertEquals(0.96f, field(lift, "level"));
        assertEquals(0.4f, field(smooth, "level"));
        // Each of the four face-shape setters lands in its own FaceShapeFilter field.
        assertEquals(Arrays.<Object>asList(0.1f, 0.2f, 0.3f, 0.5f), Arrays.asList(field(shape, "faceShapeLevel"),
                field(shape, "faceWidth"), field(shape, "chinLevel"), field(shape, "jawLevel")));
        assertEquals(Config.TRACK_PRIORITY_PERFORMANCE, field(tracking, "trackerMode"));

        // a switch destroys the old group; a plain filter is no group, so the setters change nothing
        GPUImageFilter plain = new GPUImageFilter();
        p.renderer.setFilter(plain);
        p.renderer.setEyeScale(0.3f);
        p.renderer.drawWithResult(1, KwTrackResult.NO_TRACK_RESULT);
        assertTrue(plain.isInitialized());
        // Switching to the plain filter de-initialises the old group's filters.
        assertFalse(eye.isInitialized());
        // The eye scale of 0.3, set after the switch, never reaches the old EyeEnlargeFilter.
        assertEquals(0.12f, field(eye, "scale"));
    }
}
