/*
 * Builds GL programs from vertex and fragment shader source and logs GL errors and driver strings
 * under one tag. createProgram compiles each shader through loadShader and then links them. On any
 * failure it returns 0 instead of throwing, so callers must check for 0. Every path deletes the
 * shaders it created, and checkGlError only logs the error it reads.
 */
package com.draviria.tracker.utils;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GL program building and error logging.
 */
public class GlUtil {

    private static final String TAG = "Tracker";

    private GlUtil() {
    }

    /**
     * Compiles both shaders and links them. Returns 0, after logging why, when either step fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        // A 0 here means loadShader has already logged and deleted its own shader, so there is
        // nothing to clean up.
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // The vertex shader is compiled by now, and this early return skips the cleanup at the
        // end, so it is deleted here.
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        // With no program, the code still falls through to delete both shaders and returns 0.
        if (program == 0) {
            Log.e(TAG, "Could not create program");
        } else {
            GLES20.glAttachShader(program, vertexShader);
            checkGlError("glAttachShader");
            GLES20.glAttachShader(program, fragmentShader);
            checkGlError("glAttachShader");
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // A failed link deletes the program and returns 0, the same result a compile failure
            // gives.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Once linked (or failed) the program no longer needs its shaders.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type=" + shaderType);
        if (shader == 0) {
            Log.e(TAG, "Could not create shader " + shaderType);
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The info log is read before the shader is deleted, because the log belongs to the
        // shader.
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Logs a pending GL error and carries on.
     */
    public static void checkGlError(String op) {
        // glGetError returns one pending flag per call, so other errors may still be pending after
        // this.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    public static void logVersionInfo() {
        Log.i(TAG, "vendor  : " + GLES20.glGetString(GLES20.GL_VENDOR));
        Log.i(TAG, "renderer: " + GLES20.glGetString(GLES20.GL_RENDERER));
        Log.i(TAG, "version : " + GLES20.glGetString(GLES20.GL_VERSION));
    }
}
