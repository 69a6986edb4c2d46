/*
 * Lifecycle: construct with shader sources on any thread, then init() on the GL thread to link the
 * program and look up its locations. Set the sizes, call onDrawFrame once per frame, and finally
 * call destroy() to delete the program. Subclasses extend it through onInit, onInitialized,
 * onDestroy and the two draw hooks. Uniform setters don't touch GL directly: they queue tasks,
 * which onDrawFrame runs after glUseProgram, so values set from any thread reach the right program
 * on the GL thread.
 */
package com.draviria.filter.filter.base.gpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.draviria.filter.utils.OpenGlUtils;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Draws one texture with a vertex/fragment shader pair. The default pair passes the texture
 * through unchanged.
 */
public class GPUImageFilter {

    /**
     * init looks up the names "position", "inputTextureCoordinate" and "inputImageTexture", so any
     * custom shader must declare them to receive the quad and the texture.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Filled from any thread and drained on the GL thread, always under a lock on the list itself.
     */
    private final LinkedList<Runnable> mRunOnDraw;
    private final String mVertexShader;
    private final String mFragmentShader;
    protected int mGLProgId;
    private int mGLAttribPosition;
    private int mGLUniformTexture;
    private int mGLAttribTextureCoordinate;
    /**
     * The input size is what group framebuffers and viewports use; the output size only feeds
     * getAspectRatio here.
     */
    protected int mIntputWidth;
    protected int mIntputHeight;
    protected int mOutputWidth;
    protected int mOutputHeight;
    private boolean mIsInitialized;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(final String vertexShader, final String fragmentShader) {
        mRunOnDraw = new LinkedList<>();
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * Must run on the GL thread: links the program, then calls onInit and onInitialized.
     */
    public void init() {
        mGLProgId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        // onInit runs while mIsInitialized is still false, so a draw started from it returns
        // NOT_INIT; onInitialized runs once the flag is set.
        onInit();
        mIsInitialized = true;
        onInitialized();
    }

    protected void onInit() {
    }

    protected void onInitialized() {
    }

    public final void destroy() {
        // The flag is cleared first so later draws return NOT_INIT; the subclass's onDestroy runs
        // after the program is gone.
        mIsInitialized = false;
        GLES20.glDeleteProgram(mGLProgId);
        onDestroy();
    }

    protected void onDestroy() {
    }

    public void onInputSizeChanged(final int width, final int height) {
        mIntputWidth = width;
        mIntputHeight = height;
    }

    public void onDisplaySizeChanged(final int width, final int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Draws a triangle strip of four vertices, x,y pairs in cubeBuffer and s,t pairs in
     * textureBuffer, into the bound framebuffer. Queued tasks run first, even before init.
     */
    public int onDrawFrame(final int textureId, final FloatBuffer cubeBuffer,
                           final FloatBuffer textureBuffer) {
        // The program is made current before the queued tasks because glUniform calls act on the
        // program in use; tasks also run before init, and they are used up then.
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return OpenGlUtils.NOT_INIT;
        }

        // glVertexAttribPointer reads from the buffer's current position, so both buffers are
        // rewound; each holds 4 vertices of 2 floats, 8 floats in all.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0,
                textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

        // With NO_TEXTURE the texture unit and sampler are left as they are.
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        // The pre hook runs once attributes and texture are bound, for subclass uniforms or extra
        // textures; the after hook runs after the attributes are disabled but before the texture
        // is unbound.
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        onDrawArraysAfter();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return OpenGlUtils.ON_DRAWN;
    }

    protected void onDrawArraysPre() {
    }

    protected void onDrawArraysAfter() {
    }

    private void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            // Tasks run in queue order with the lock held; a task that calls runOnDraw re-enters
            // the lock on the same thread, appends, and is run in this same pass.
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    /**
     * Queues a task to run on the GL thread at the start of the next onDrawFrame, with this
     * filter's program in use.
     */
    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    public int getProgram() {
        return mGLProgId;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * The value is captured now and applied at the next draw; two calls before a draw queue both,
     * and the later one wins.
     */
    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    protected void setPoint(final int location, final PointF point) {
        // The point is copied into an array now, so changing the PointF afterwards doesn't change
        // the queued value.
        final float[] vec2 = new float[]{point.x, point.y};
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, vec2, 0);
            }
        });
    }

    /**
     * Output height over width, e.g. a 1000x600 display gives 0.6.
     */
    protected float getAspectRatio() {
        // Before onDisplaySizeChanged both sizes are 0, and 0f/0 gives NaN.
        return (float) mOutputHeight / mOutputWidth;
    }
}
