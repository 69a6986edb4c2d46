/*
 * Manages the active face sticker set. switchSticker records the chosen config, wakes a background
 * loader thread and queues doSwitchFace on a single-thread executor. doSwitchFace reads the set's
 * config.json, prepares its sound and publishes a new StickerSet. The loader thread is started by
 * onResume and ended by onPause, and it repeatedly calls loadBitmaps on the published set. The
 * render side reads the set through loadCurrentStickersTexture or getCurrentStickers. The
 * published set is shared under currentStickerSetLock, and the stop flag and loader ownership are
 * shared under stopWait.
 */
package com.draviria.sticker;

import android.app.Activity;
import android.util.Log;

import com.blankj.utilcode.utils.FileUtils;
import com.draviria.tracker.bean.Sticker;
import com.draviria.tracker.bean.StickerSet;
import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.face.IStickerMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StickerMgr implements IStickerMgr {

    /**
     * load receives the sound file path, or null when the new set names no sound; stop is called
     * when NO_STICKER is chosen.
     */
    public interface SoundController {
        boolean load(String soundPath);

        void stop();
    }

    /**
     * The default controller accepts any path and does nothing, so soundController is never null
     * before a real one is set.
     */
    class NoSoundController implements SoundController {

        @Override
        public boolean load(String soundPath) {
            return true;
        }

        @Override
        public void stop() {
        }
    }

    @Override
    public void setSoundController(SoundController soundController) {
        this.soundController = soundController;
    }

    private static final String TAG = StickerMgr.class.getName();
    private boolean killed = false;
    /**
     * Starts true, so a freshly started loader parks until the first switchSticker to a real
     * sticker.
     */
    private boolean stoped = true;
    private Object stopWait = new Object();
    /* ===========================
     * 显示贴纸存储区
     * ===========================
     */
    private StickerSet currentStickerSet;
    private final Object currentStickerSetLock = new Object();
    private String lastFaceDir = null;
    /**
     * Compared by identity with NO_STICKER, so only that exact instance counts as no sticker.
     */
    private StickerConfig currentSticker = StickerConfig.NO_STICKER;
    private SoundController soundController = new NoSoundController();
    /**
     * One worker runs switches one at a time in call order, so after quick switches to A and then
     * B, B's set is published last.
     */
    private ExecutorService switchFaceExecutor;
    // The one loader that may run; a loader that is no longer this one ends.
    private volatile Thread loadStickerThread;

    public StickerMgr() {
        switchFaceExecutor = Executors.newSingleThreadExecutor();
    }

    /* ===========================
     * 状态切换动作
     * ===========================
     */
    @Override
    public void onCreate(Activity activity) {
        initStickers(activity);
    }

    @Override
    public void onPause(Activity activity) {
        killed = true;
        // Disowns the loader and wakes it if it is parked while no sticker is chosen, so it ends
        // even when onResume follows at once.
        synchronized (stopWait) {
            loadStickerThread = null;
            stopWait.notifyAll();
        }
    }

    @Override
    public void onDestory(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
        // Every call starts a new loader thread. onPause flags the loop to end after its current
        // pass.
        killed = false;
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // The identity check ends an older loader even after a quick onResume has cleared
                // killed again and started a new one.
                while (!killed && loadStickerThread == Thread.currentThread()) {
                    try {
                        // While no sticker is selected, the thread waits until switchSticker
                        // notifies stopWait. The flag is read under the lock that switchSticker
                        // sets it under, so its notify can't come between the check and the wait.
                        synchronized (stopWait) {
                            if (stoped && loadStickerThread == Thread.currentThread()) {
                                StickerMgr.this.stopWait.wait();
                            }
                        }
                        StickerSet stickerSet = null;
                        // Only the reference is read under the lock; loadBitmaps runs outside it,
                        // so a switch can publish a new set during a long load.
                        synchronized (currentStickerSetLock) {
                            stickerSet = currentStickerSet;
                        }
                        long begin = System.currentTimeMillis();
                        if (stickerSet != null) {
                            stickerSet.loadBitmaps();
                        }
                        long elapsed = System.currentTimeMillis() - begin;
                        // Paces passes to about 100 ms: a load of 30 ms is followed by a 70 ms
                        // sleep, while a 120 ms load is followed by none.
                        if (elapsed < 100) {
                            Thread.sleep(100 - elapsed);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        };
        // The field is set before start, so the new thread sees itself as the owner on its first
        // check.
        loadStickerThread = new Thread(runnable, "sticker_load_thread");
        loadStickerThread.start();
    }

    /* ===========================
     * 供render使用
     * ===========================
     */
    @Override
    public List<Sticker> loadCurrentStickersTexture() {
        // Returns null when no set is published, unlike getCurrentStickers, which returns an empty
        // list in that case.
        List<Sticker> stickerList = null;
        synchronized (currentStickerSetLock) {
            if (currentStickerSet == null) {
                return null;
            }
            stickerList = currentStickerSet.getItemList();
        }
        // Textures are loaded outside the lock on the list reference taken under it.
        for (Sticker sticker : stickerList) {
            sticker.loadTexture();
        }
        return stickerList;
    }

    /* ===========================
    * 对外暴露接口
    * ===========================
    */
    @Override
    public void switchSticker(StickerConfig bean) {
        // bean is dereferenced before the NO_STICKER check, so it must not be null.
        final String dir = bean.getDir();
        this.currentSticker = bean;

        if (currentSticker == StickerConfig.NO_STICKER) {
            soundController.stop();
            // The published set is left in place, so the render methods keep returning it; only
            // the loader parks on its next pass.
            stoped = true;
            return;
        }
        synchronized (stopWait) {
            stoped = false;
            // The loader is the only thread that waits on stopWait, so a single notify is enough
            // to wake it.
            stopWait.notify();
        }

        switchFaceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                StickerMgr.this.doSwitchFace(dir);
            }
        });

    }

    /**
     * For dir "cat" this reads <sticker path>/cat/config.json. When that file is absent, it
     * returns without touching the sound or the published set.
     */
    public void doSwitchFace(String dir) {
        String path = Config.getStickerPath() + File.separator + dir;
        String config = path + File.separator + "config.json";
        File configFile = new File(config);
        if (!configFile.exists()) {
            Log.i(TAG, "config.json is not exist,path:" + config);
            return;
        }
        String confStr = FileUtils.readFile2String(configFile, "UTF-8");
        Log.i(TAG, "config.json is " + confStr);
        StickerSet newConfig = StickerSet.fromJson(confStr);

        String soundPath = null;
        if (newConfig.getSoundName() != null) {
            soundPath = path + File.separator + newConfig.getSoundName();
        }
        // load is called with null when the config names no sound.
        soundController.load(soundPath);
        // The set is initialised with its folder before it is published, so readers only ever see
        // an initialised set.
        newConfig.init(path);
        synchronized (currentStickerSetLock) {
            currentStickerSet = newConfig;
            lastFaceDir = dir;
        }
        Log.i(TAG, "load bitmap config success");
    }

    public void initStickers(Activity activity) {
        // Creates the sticker folder and any missing parents; the call does nothing when the
        // folder already exists.
        new File(Config.getStickerPath()).mkdirs();
    }

    @Override
    public List<Sticker> getCurrentStickers() {
        // Callers get their own copy of the list, which is empty when no set is published.
        List<Sticker> ret = new ArrayList<Sticker>();
        synchronized (currentStickerSetLock) {
            if (currentStickerSet != null) {
                ret.addAll(currentStickerSet.getItemList());
            }
        }
        return ret;
    }
}
