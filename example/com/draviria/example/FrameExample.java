/*
 * Drives the library end to end the way a camera app would, but from a raw NV21 file, a
 * Robolectric Activity and the JVM. It reads its inputs from system properties and optionally
 * copies a sticker set into the library's sticker directory. It then builds one sticker manager,
 * settings, assembler and renderer, and shares that renderer between the tracker context and the
 * frame renderer. Both objects are taken through create and resume, with trackerContext called
 * first at each step. Every whole frame is rendered and reported, then written out, and finally
 * the same pair is paused and destroyed.
 */
package com.draviria.example;

import android.app.Activity;
import android.graphics.PointF;

import com.draviria.sticker.StickerMgr;
import com.draviria.tracker.KwFilterAssembler;
import com.draviria.tracker.KwTrackerContext;
import com.draviria.tracker.KwTrackerSettings;
import com.draviria.tracker.KwYuvFrameRender;
import com.draviria.tracker.TrackerFilterRenderer;
import com.draviria.tracker.bean.KwRenderResult;
import com.draviria.tracker.bean.KwYuvFrame;
import com.draviria.tracker.bean.result_68_t;
import com.draviria.tracker.bean.conf.StickerConfig;
import com.draviria.tracker.common.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Plays the app's part: renders every NV21 frame of a file through the library under Robolectric.
 * Not a test. Run: mvn -q test -Dtest=FrameExample -Dframes=F -Dwidth=W -Dheight=H [-Dsticker=DIR] [-Dout=F]
 */
@RunWith(RobolectricTestRunner.class)
public class FrameExample {

    /**
     * Indices into each face's points array that are printed for every frame; 36 and 45 are the
     * eye corners named in FacePoint, so each face must carry at least 46 points.
     */
    private static final int[] SHOWN_POINTS = {30, 36, 45};

    @Test
    public void run() throws Exception {
        // Without -Dframes the run only prints usage and returns, so the JUnit run still passes.
        String framesPath = System.getProperty("frames");
        if (framesPath == null) {
            System.out.println("usage: -Dframes=<nv21 file> -Dwidth=<w> -Dheight=<h> [-Dsticker=<set dir>] [-Dout=<file>]");
            return;
        }
        // Once frames is given, width and height are required; a missing one reaches
        // Integer.parseInt as null and throws NumberFormatException.
        int width = Integer.parseInt(System.getProperty("width"));
        int height = Integer.parseInt(System.getProperty("height"));
        String stickerDir = System.getProperty("sticker");
        // The default output sits next to the input, e.g. -Dframes=clip.nv21 writes clip.nv21.out.
        String outPath = System.getProperty("out", framesPath + ".out");

        // Config is set up with the Robolectric application before its sticker path is read below.
        Config.init(RuntimeEnvironment.getApplication());
        StickerConfig sticker = StickerConfig.NO_STICKER;
        if (stickerDir != null) {
            // normalize() drops a trailing "." so the folder name is right, e.g. sets/cat/. gives
            // "cat"; the set is copied to <sticker path>/cat and that same name goes into
            // StickerConfig.
            Path src = Paths.get(stickerDir).toAbsolutePath().normalize();
            copyTree(src, Paths.get(Config.getStickerPath(), src.getFileName().toString()));
            sticker = new StickerConfig(src.getFileName().toString());
        }

        StickerMgr stickerMgr = new StickerMgr();
        KwTrackerSettings settings = new KwTrackerSettings();
        settings.setBeautyFaceEnabled(true);
        settings.setSupportDrawPoints(true);
        // NO_STICKER is compared by identity; without a sticker the settings keep whatever sticker
        // config they start with.
        if (sticker != StickerConfig.NO_STICKER) {
            settings.setStickerConfig(sticker);
        }
        KwFilterAssembler assembler = new KwFilterAssembler(settings);
        // The renderer gets the assembler that turns the settings into filters, and the same
        // sticker manager that the context receives.
        TrackerFilterRenderer renderer = new TrackerFilterRenderer(null, Config.TRACK_PRIORITY_QUALITY,
                stickerMgr, "models/face", assembler, null);
        KwTrackerContext trackerContext = new KwTrackerContext(renderer, stickerMgr);
        KwYuvFrameRender frameRender = new KwYuvFrameRender(renderer, settings, trackerContext);

        // The Activity is only a lifecycle argument, passed to each call in the same order as at
        // teardown: trackerContext first, then frameRender.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        trackerContext.onCreate(activity);
        frameRender.onCreate(activity);
        trackerContext.onResume(activity);
        frameRender.onResume(activity);

        stickerMgr.switchSticker(sticker);
        // The set is parsed on the manager's own thread; give it a moment, as a camera's first frames would.
        for (int i = 0; i < 20 && stickerDir != null && stickerMgr.getCurrentStickers().isEmpty(); i++) {
            // There are at most 20 waits of 50 ms, one second in all, and only when a sticker
            // directory was given; if the list is still empty, the frames are rendered anyway.
            Thread.sleep(50);
        }

        byte[] all = Files.readAllBytes(Paths.get(framesPath));
        // NV21 is a full Y plane plus a half-size interleaved chroma plane, so 1.5 bytes per
        // pixel; 640x480 gives 460800 bytes.
        int frameSize = width * height * 3 / 2;
        // Trailing bytes short of a whole frame are dropped, e.g. 1000000 bytes at 460800 per
        // frame gives 2 frames.
        int count = all.length / frameSize;
        System.out.println("frames: " + count + " of " + width + "x" + height + ", sticker: " + sticker.getDir());
        try (OutputStream out = new FileOutputStream(outPath)) {
            for (int n = 0; n < count; n++) {
                // Each frame gets its own array so the wrapped buffer covers exactly one frame;
                // ByteBuffer.wrap shares that array, so out.write below sees anything renderFrame
                // wrote through the buffer.
                byte[] frame = Arrays.copyOfRange(all, n * frameSize, (n + 1) * frameSize);
                KwRenderResult result = frameRender.renderFrame(new KwYuvFrame(ByteBuffer.wrap(frame), width, height, 0, 1));
                System.out.println("frame " + n + ": code " + result.getRetCode() + " (" + result.getRetString() + ")");
                // An empty array prints only the count line for that frame.
                result_68_t[] faces = result.getKwTrackResult().getFaceTrackArrs();
                System.out.println("  faces: " + faces.length);
                for (int f = 0; f < faces.length; f++) {
                    PointF[] points = faces[f].getPointsArray();
                    StringBuilder line = new StringBuilder("  face " + f + ":");
                    for (int p : SHOWN_POINTS) {
                        line.append(String.format(" p%d=(%.1f,%.1f)", p, points[p].x, points[p].y));
                    }
                    System.out.println(line);
                }
                // Printed every frame so the log shows when the manager's background parsing of
                // the sticker set has finished.
                System.out.println("  stickers loaded: " + stickerMgr.getCurrentStickers().size());
                out.write(frame);
            }
        }
        System.out.println("wrote " + count + " frames to " + outPath);

        // Teardown keeps the same order as setup for each step, trackerContext before frameRender.
        trackerContext.onPause(activity);
        frameRender.onPause(activity);
        trackerContext.onDestory(activity);
        frameRender.onDestory(activity);
    }

    /**
     * Files.walk lists a directory before its contents, and src itself first, which relativizes to
     * an empty path and so maps to dest; directories are therefore created before files are copied
     * into them. Existing files are replaced. The list is collected first so the walk stream is
     * closed before any copying.
     */
    private static void copyTree(Path src, Path dest) throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(src)) {
            paths = walk.collect(Collectors.toList());
        }
        for (Path p : paths) {
            Path target = dest.resolve(src.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(target);
            } else {
                Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
