/*
 * Robolectric shadows for GLES20 and EGL14 that record what the code under test releases. Each
 * delete call appends a "kind id" string to deleted and the calling thread to deleters, so entry i
 * of each list describes the same deletion. glUseProgram keeps the last program id, and the nested
 * Egl shadow counts destroyed contexts. All state is static and outlives a test, so tests call
 * clear() before measuring. clear() does not reset usedProgram or destroyedContexts, so tests
 * compare destroyedContexts against a value read earlier. The lists are copy-on-write, so
 * rendering threads can append while a test reads them.
 */
package com.draviria.tracker;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's GL stand-in, also keeping each deleted object ("framebuffer 3"), the thread that
 * deleted it, and the program made current last.
 */
@Implements(GLES20.class)
public class RecordingGles extends ShadowGLES20 {

    public static final List<String> deleted = new CopyOnWriteArrayList<>();
    public static final List<Thread> deleters = new CopyOnWriteArrayList<>();
    public static volatile int usedProgram;

    public static void clear() {
        deleted.clear();
        deleters.clear();
    }

    public static long count(String kind) {
        // The space after kind keeps one kind from matching a longer kind that starts with the
        // same word.
        return deleted.stream().filter(d -> d.startsWith(kind + " ")).count();
    }

    /**
     * Records n ids starting at offset, each with the current thread; for example n = 2, ids {0,
     * 5, 6} and offset 1 add "texture 5" and "texture 6".
     */
    private static void record(String kind, int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            deleted.add(kind + " " + ids[offset + i]);
            deleters.add(Thread.currentThread());
        }
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] ids, int offset) {
        record("framebuffer", n, ids, offset);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] ids, int offset) {
        record("texture", n, ids, offset);
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        // A single program is wrapped in a one-element array so it is recorded like the batch
        // deletions.
        record("program", 1, new int[]{program}, 0);
    }

    @Implementation
    protected static void glUseProgram(int program) {
        usedProgram = program;
    }

    /** Robolectric's EGL stand-in, also counting destroyed contexts. */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        public static volatile int destroyedContexts;

        @Implementation
        protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            destroyedContexts++;
            // Reports success, so callers carry on as if the context had been released.
            return true;
        }
    }
}
