package com.draviria.sticker;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

import com.draviria.tracker.face.ActivityChangeCallback;

public class StickerSoundPlayer implements StickerMgr.SoundController, ActivityChangeCallback {

    private String tag = StickerSoundPlayer.class.getName();
    private SoundPool soundPool;
    private int soundId;
    // The looping stream that play() returned, which pause, resume and stop take; 0 until it plays.
    private int streamId;
    private boolean paused = false;
    private String soundPath;
    private boolean loaded = false;
    private boolean playing = false;
    private boolean inBackground = false;

    @Override
    public boolean load(String soundPath) {
        // The same path again resumes the current sound instead of reloading it.
        if (this.soundPath != null) {
            if (this.soundPath.equals(soundPath)) {
                // already loaded
                resumePlayback();
                return true;
            }
        }
        // Releases any previous sound and clears its path before the new path is stored.
        stop();
        this.soundPath = soundPath;
        // A null path leaves nothing playing and returns false.
        if (this.soundPath == null) {
            return false;
        }
        // Each load creates a new pool with at most 3 streams.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this.soundPath, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                // Completions that belong to an older sample or pool are ignored. One that arrives
                // while paused only marks the sound loaded, so that setPaused(false) starts it.
                if (sp != soundPool || StickerSoundPlayer.this.soundId != sampleId)
                    return;
                loaded = true;
                if (paused)
                    return;
                // Loop -1 repeats until stopped, at full left and right volume and normal rate.
                streamId = sp.play(StickerSoundPlayer.this.soundId, 1, 1, 0, -1, 1);
                playing = true;

            }
        });
        return true;
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
        inBackground = false;
    }

    @Override
    public void onPause(Activity activity) {
        inBackground = true;
        pausePlayback();
    }

    @Override
    public void onDestory(Activity activity) {
        inBackground = true;
        stop();
    }

    /**
     * Resumes only when a pool exists, the player is not paused, the activity is in the foreground
     * and the sound has loaded but is not playing.
     */
    public void resumePlayback() {
        if (soundPool == null)
            return;
        if (paused)
            return;
        if (inBackground)
            return;
        if (!loaded)
            return;
        if (loaded && !playing) {
            // A sound that loaded while paused has no stream yet, so it starts here.
            if (streamId == 0) {
                streamId = soundPool.play(soundId, 1, 1, 0, -1, 1);
            } else {
                soundPool.resume(streamId);
            }
            playing = true;
        }
    }

    @Override
    public void stop() {
        if (soundPool == null)
            return;
        soundPool.stop(streamId);
        soundPool.unload(soundId);
        // Frees the pool's native resources; the next load makes a new pool.
        soundPool.release();
        soundPool = null;
        streamId = 0;
        playing = false;
        loaded = false;
        // Clearing the path makes a later load of the same path reload it rather than resume.
        soundPath = null;
    }

    public void pausePlayback() {
        if (this.soundPath == null)
            return;

        if (this.soundPool == null)
            return;
        if (playing) {
            soundPool.pause(streamId);
            playing = false;
        }

    }

    /**
     * paused is a caller-set pause, kept apart from inBackground, which follows activity state.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            pausePlayback();
        } else {
            resumePlayback();
        }
    }

}
