/*
 * Drives a StickerSoundPlayer through a KwTrackerContext and StickerMgr, with a SoundPool shadow
 * that records every pool and its pause, resume, stop and release calls. Two sticker sets are
 * written whose configs name different sounds, and SoundPool load completions are fired by hand to
 * see when looping playback starts. Switching to the same sound path resumes the existing stream.
 * A different path stops and releases the old pool and makes a new one, and load(null) and
 * onDestory release the pool as well.
 */
package com.draviria.sticker;

import static com.draviria.sticker.StickerMgrTest.await;
import static org.junit.Assert.*;

import android.app.Activity;
import android.media.SoundPool;

import com.draviria.tracker.KwFilterAssembler;
import com.draviria.tracker.KwTrackerContext;
import com.draviria.tracker.KwTrackerSettings;
import com.draviria.tracker.TrackerFilterRenderer;
import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.tracker.common.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = StickerSoundPlayerTest.RecordingSoundPool.class)
public class StickerSoundPlayerTest {

    /**
     * Robolectric's SoundPool shadow, also keeping each pool and its pause/resume/stop/release
     * calls; play hands out stream ids apart from the sample ids, as a device does.
     */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * This list is static, so it also sees pools made inside the player; the test clears it
         * first. Each load call appends the pool that loaded, so the list grows by one pool for
         * each sound the player loads.
         */
        static final List<RecordingSoundPool> pools = new CopyOnWriteArrayList<>();
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected int load(String path, int priority) {
            pools.add(this);
            return super.load(path, priority);
        }

        @Override
        @Implementation
        protected int _play(int id, float left, float right, int priority, int loop, float rate) {
            // Adding 100 keeps stream ids apart from sample ids, so the pause, resume and stop
            // calls below name stream 101 and not the sample.
            return 100 + super._play(id, left, right, priority, loop, rate);
        }

        /**
         * This and the three overrides below only record the call; without a super call they
         * change no shadow state.
         */
        @Implementation
        protected void pause(int id) {
            calls.add("pause " + id);
        }

        @Implementation
        protected void resume(int id) {
            calls.add("resume " + id);
        }

        @Implementation
        protected void stop(int id) {
            calls.add("stop " + id);
        }

        @Implementation
        protected void release() {
            calls.add("release");
        }
    }

    private static String soundPath(String dir, String name) {
        return Config.getStickerPath() + File.separator + dir + File.separator + name;
    }

    @Test
    public void playerFollowsLifecycleAndPause() throws Exception {
        Config.init(RuntimeEnvironment.getApplication());
        RecordingSoundPool.pools.clear();
        StickerMgrTest.writeSet("songA", StickerMgrTest.SET_JSON.replace("s.ogg", "a.ogg"));
        StickerMgrTest.writeSet("songB", StickerMgrTest.SET_JSON.replace("s.ogg", "b.ogg"));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // An array, so that the anonymous subclass can store the controller that KwTrackerContext
        // gives the manager.
        final StickerSoundPlayer[] player = new StickerSoundPlayer[1];
        StickerMgr mgr = new StickerMgr() {
            @Override
            public void setSoundController(SoundController controller) {
                player[0] = (StickerSoundPlayer) controller;
                super.setSoundController(controller);
            }
        };
        KwTrackerSettings settings = new KwTrackerSettings();
        TrackerFilterRenderer renderer = new TrackerFilterRenderer(null, Config.TRACK_PRIORITY_QUALITY,
                mgr, "", new KwFilterAssembler(settings), null);
        KwTrackerContext context = new KwTrackerContext(renderer, mgr);
        assertNotNull("the context makes the player the manager's sound controller", player[0]);
        context.onCreate(activity);
        context.onResume(activity);

        String a = soundPath("songA", "a.ogg");
        mgr.switchSticker(new StickerConfig("songA"));
        await("pool for a", () -> RecordingSoundPool.pools.size() == 1);
        RecordingSoundPool poolA = RecordingSoundPool.pools.get(0);

        // a load completing while paused does not play; the unpause then starts the loop
        player[0].setPaused(true);
        // Fires the pool's load-complete listener for path a as a success while the player is
        // paused.
        poolA.notifyPathLoaded(a, true);
        assertTrue(poolA.getPathPlaybacks(a).isEmpty());
        player[0].setPaused(false);
        assertEquals(1, poolA.getPathPlaybacks(a).size());
        // A loop of -1 makes SoundPool repeat the sample until it is stopped.
        assertEquals(-1, poolA.getPathPlaybacks(a).get(0).loop);
        assertTrue("nothing to resume before the sound played", poolA.calls.isEmpty());

        // pausing the activity pauses the stream; resuming it waits for the next setPaused(false) or load
        context.onPause(activity);
        // This unpause comes while the activity is paused, so no resume is recorded, as the
        // assertion two lines down shows.
        player[0].setPaused(false);
        context.onResume(activity);
        assertEquals(List.of("pause 101"), poolA.calls);

        // the same path again resumes instead of loading anew
        mgr.switchSticker(new StickerConfig("songA"));
        // The switch does not act on the pool at once, so the test polls until the resume call
        // appears.
        await("resume", () -> poolA.calls.size() == 2);
        assertEquals(List.of("pause 101", "resume 101"), poolA.calls);
        assertEquals(1, RecordingSoundPool.pools.size());
        player[0].setPaused(true);
        player[0].setPaused(false);
        assertEquals(List.of("pause 101", "resume 101", "pause 101", "resume 101"), poolA.calls);

        // another path stops the old sound and releases its pool; only the new sample's load plays
        String b = soundPath("songB", "b.ogg");
        mgr.switchSticker(new StickerConfig("songB"));
        await("pool for b", () -> RecordingSoundPool.pools.size() == 2);
        RecordingSoundPool poolB = RecordingSoundPool.pools.get(1);
        // subList(4, 6) skips the two pause/resume pairs recorded above.
        assertEquals(List.of("stop 101", "release"), poolA.calls.subList(4, 6));
        // Poll A is already released, yet its late completion still starts one playback.
        poolA.notifyPathLoaded(a, true);
        assertEquals("old sample's late load plays", 1, poolA.getPathPlaybacks(a).size());
        poolB.notifyPathLoaded(b, true);
        assertEquals(1, poolB.getPathPlaybacks(b).size());

        // a null path stops the sound and reports false
        assertFalse(player[0].load(null));
        // load(null) acts on poolB, which is the pool current at that point.
        assertEquals(List.of("stop 101", "release"), poolB.calls);

        // destroying the activity releases the pool as well
        assertTrue(player[0].load(a));
        context.onPause(activity);
        context.onDestory(activity);
        assertTrue(RecordingSoundPool.pools.get(2).calls.contains("release"));
    }
}
