/*
 * Packs an RGBA texture into NV21 bytes on the GPU. The shader writes the Y plane and then the
 * interleaved chroma plane as a compact RGBA image, four bytes per output pixel, into a
 * packedWidth by totalHeight viewport, and PixelReader reads that area back for getBytes.
 * initProgram, run from the constructor, stores the layout and shader uniform values in static
 * fields. All instances therefore share one program and one preview size, and building another
 * instance replaces them for every instance.
 */
package com.draviria.tracker.fbo;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.draviria.tracker.common.Config;
import com.draviria.tracker.gles.filter.IFilter;
import com.draviria.tracker.utils.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * 通过GLES实现rgba到nv21的转换
 */

public class RgbaToNv21Filter implements IFilter {
    private static final String CLASS_NAME = RgbaToNv21Filter.class.getName();

    /**
     * Needs a current GL context, since initProgram compiles the shader here.
     */
    public RgbaToNv21Filter(Context context, int previewWidth , int previewHeight){
        initProgram(previewWidth, previewHeight);
    }

    @Override
    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }


    /**
     * Empty: sizes are fixed by the constructor's preview size.
     */
    @Override
    public void setTextureSize(int width, int height) {

    }

    @Override
    public void releaseProgram() {
        GLES20.glDeleteProgram(program);
        program = -1;
    }

    /**
     * A full-viewport strip in the order bottom-left, bottom-right, top-left, top-right.
     * TEX_COORDS maps the bottom-left corner to (0,0).
     */
    private static final float POSITION_VERTICES[] = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };
    private static final float TEX_COORDS[] = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f
    };

    /**
     * Direct native-order buffers shared by all instances. GL reads them from position 0, which
     * nothing here moves.
     */
    private static final FloatBuffer positionBuffer = createFloatBuffer(POSITION_VERTICES);
    private static final FloatBuffer texCoordBuffer = createFloatBuffer(TEX_COORDS);

    private static int previewWidth;
    private static int previewHeight;
    private static IntBuffer viewportBuffer;
    private static int[] viewport;
    private static int program;
    private static int aPositionLocation;
    private static int aTextureCoordLocation;


    private static int totalHeight;
    private static int packedWidth;
    private static int chromaHeight;
    private static float yScale;
    private static float yScaleInverse;
    private static float uvScale;
    private static float texelWidth;
    private static int hThresholdLocation;
    private static int hScale0Location;
    private static int xDelta0Location;
    private static int hScale1Location;
    private static int type420Location;




    private static void initProgram(int previewWidth, int previewHeight) {

        checkGlError("start egl-error");
        logMessage("rgbaToNV21 init", false);
        RgbaToNv21Filter.previewWidth = previewWidth;
        RgbaToNv21Filter.previewHeight = previewHeight;


        // packedWidth is width/4 rounded up because each output pixel packs four bytes, and
        // chromaHeight is height/2 rounded up. Since + binds tighter than >>, 640x480 gives 160
        // and 240, and totalHeight is 720.
        packedWidth = previewWidth + 3 >> 2;
        chromaHeight = previewHeight + 1 >> 1;
        totalHeight = previewHeight + chromaHeight;
        checkGlError("rgbaToNV21Init");
        program = GlUtil.createProgram(VERTEX_SHADER_SRC, FRAGMENT_SHADER_SRC);


        aPositionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        checkLocation(aPositionLocation, "aPosition");
        aTextureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        checkLocation(aTextureCoordLocation, "aTextureCoord");

        // For 640x480: yScale = 480/720 ≈ 0.667 marks where the Y rows end in texture space, and
        // yScaleInverse = 1.5 stretches that band back over the source height. texelWidth = 1/640
        // is one source pixel, and uvScale = 720/240 = 3 stretches the chroma band.
        yScale = 1.0f * RgbaToNv21Filter.previewHeight / totalHeight;
        yScaleInverse = 1 / yScale;
        texelWidth = 1.0f / RgbaToNv21Filter.previewWidth;
        uvScale = 1 / ((float) chromaHeight / totalHeight);
        // Every uniform must be active in the shader; otherwise its location is -1 and
        // checkLocation throws.
        hThresholdLocation = GLES20.glGetUniformLocation(program, "h_threshold");
        checkLocation(hThresholdLocation, "h_threshold");
        hScale0Location = GLES20.glGetUniformLocation(program, "h_scale0");
        checkLocation(hScale0Location, "h_scale0");
        xDelta0Location = GLES20.glGetUniformLocation(program, "x_delta0");
        checkLocation(xDelta0Location, "x_delta0");
        hScale1Location = GLES20.glGetUniformLocation(program, "h_scale1");
        checkLocation(hScale1Location, "h_scale1");
        type420Location = GLES20.glGetUniformLocation(program, "type420");
        checkLocation(type420Location, "type420");

        // A heap buffer, so onDraw can read the saved viewport with array().
        viewportBuffer = IntBuffer.allocate(4);

    }

    private static void drawTexture(int textureId) {

        // Each vertex has 2 floats, so both strides are 2 * 4 = 8 bytes and the strip has 4
        // vertices.
        int positionCount = POSITION_VERTICES.length / 2;
        int coordsPerPosition = 2;
        int positionStride = 8;
        int texCoordStride = 8;

        checkGlError("draw start");
        GLES20.glUseProgram(program);
        checkGlError("glUseProgram");
        // The source goes on unit 0, which the tex sampler reads, because no sampler uniform is
        // set and sampler uniforms start at 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);


        // Output row j below the threshold samples source row j: for 640x480, (j+0.5)/720 * 1.5 =
        // (j+0.5)/480. Output column i shifts st.x = (4i+2)/640 by -1.5, -0.5, 0.5 and 1.5 texels,
        // hitting the centers of source pixels 4i to 4i+3, whose weighted sums go into r, g, b and
        // a.
        GLES20.glUniform1f(hThresholdLocation, yScale);
        GLES20.glUniform1f(hScale0Location, yScaleInverse);
        GLES20.glUniform1f(hScale1Location, uvScale);
        GLES20.glUniform1f(xDelta0Location, texelWidth);
        // type420 is fixed at 0, so the chroma rows use the first m0/m1 branch. In those rows
        // (st.y - yScale) * 3 maps output row 480+k to source height (2k+1)/480, between rows 2k
        // and 2k+1. The samples sit at x = (4i+1)/640 and (4i+3)/640, on the borders of pixel
        // pairs, and 0.5 is added so signed chroma fits a byte.
        GLES20.glUniform1f(type420Location, 0f);

        checkGlError("yuv params");
        GLES20.glEnableVertexAttribArray(aPositionLocation);
        checkGlError("glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(aPositionLocation,
                coordsPerPosition,
                GLES20.GL_FLOAT,
                false,
                positionStride,
                positionBuffer);
        checkGlError("glVertexAttribPointer");

        GLES20.glEnableVertexAttribArray(aTextureCoordLocation);
        checkGlError("glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(aTextureCoordLocation, 2, GLES20.GL_FLOAT, false, texCoordStride, texCoordBuffer);
        checkGlError("glVertexAttribPointer");
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, positionCount);
        checkGlError("glDrawArrays drawRgbaToNV21");

        GLES20.glDisableVertexAttribArray(aPositionLocation);

        GLES20.glDisableVertexAttribArray(aTextureCoordLocation);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }


    /**
     * Passes positions through unchanged and hands the texture coordinates to the fragment shader
     * as st.
     */
    private static final String VERTEX_SHADER_SRC =
        "attribute vec4 aPosition;\n"
        + "attribute vec4 aTextureCoord;\n"
        + "varying vec2 st;\n"
        + "void main() {\n"
        + "    gl_Position = aPosition;\n"
        + "    st = aTextureCoord.xy;\n"
        + "}\n";

    /**
     * Converts RGBA to NV21.
     * <p>
     * The output is a (w/4) x (h + h/2) RGBA frame: in the first h rows each pixel packs
     * four Y values, in the remaining rows each pixel packs two V/U pairs (V first when
     * type420 is 0).
     */
    private static final String FRAGMENT_SHADER_SRC =
        "precision mediump float;\n"
        + "uniform float h_threshold;\n"
        + "uniform float h_scale0;\n"
        + "uniform float x_delta0;\n"
        + "uniform float h_scale1;\n"
        + "uniform float type420;\n"
        + "uniform sampler2D tex;\n"
        + "varying vec2 st;\n"
        + "void main(){\n"
        + "vec2 st0,st1,st2,st3;\n"
        + "vec4 m0,m1;\n"
        + "float base;\n"
        + "if(st.y<h_threshold){\n"
        + "st0=st*vec2(1.0,h_scale0)+vec2((-1.5)*x_delta0,0.0);\n"
        + "st1=st0+vec2(x_delta0,0.0);\n"
        + "st2=st0+vec2(x_delta0*2.0,0.0);\n"
        + "st3=st0+vec2(x_delta0*3.0,0.0);\n"
        + "m0=vec4(0.299,0.587,0.114,0.0);\n"
        + "m1=vec4(0.299,0.587,0.114,0.0);\n"
        + "base=0.0;\n"
        + "}else{\n"
        + "st0=vec2(st.x,st.y-h_threshold)*vec2(1.0,h_scale1)+vec2((-1.0)*x_delta0,0.0);\n"
        + "st1=st0;\n"
        + "st2=st0+vec2(x_delta0*2.0,0.0);\n"
        + "st3=st2;\n"
        + "if(type420==0.0){\n"
        + "m0=vec4(0.499,-0.418,-0.0813,0.0);\n"
        + "m1=vec4(-0.169,-0.331,0.499,0.0);\n"
        + "}else{\n"
        + "m0=vec4(-0.169,-0.331,0.499,0.0);\n"
        + "m1=vec4(0.499,-0.418,-0.0813,0.0);\n"
        + "}\n"
        + "base=0.5;\n"
        + "}\n"
        + "gl_FragColor=vec4(\n"
        + "dot(texture2D(tex,st0),m0)+base,\n"
        + "dot(texture2D(tex,st1),m1)+base,\n"
        + "dot(texture2D(tex,st2),m0)+base,\n"
        + "dot(texture2D(tex,st3),m1)+base);\n"
        + "}\n";


    @Override
    public void onDraw(float[] texMatrix,
                       FloatBuffer vertexBuffer,
                       int firstVertex,
                       int vertexCount,
                       int coordsPerVertex,
                       int vertexStride,
                       FloatBuffer texBuffer,
                       int textureId,
                       int texStride) {

        // Saves the current viewport, draws into the packed area, reads it back, then restores the
        // viewport. Only textureId is read from the arguments.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewportBuffer);
        GLES20.glViewport(0, 0, packedWidth, totalHeight);// 相当于开辟一个RGBA纹理
        drawTexture(textureId);
        viewport = viewportBuffer.array();
        // Reads packedWidth x totalHeight RGBA pixels: 160*720*4 = 460800 bytes for 640x480,
        // exactly 640*480*3/2 NV21 bytes.
        pixelReader.readPixels(packedWidth, totalHeight);

        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

    }

    /**
     * Only logs GL errors, at error level; it does not throw.
     */
    private static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            logMessage(op + ": glError 0x" + Integer.toHexString(error), true);
        }
    }
    /**
     * GL returns -1 for a name that is missing or inactive in the linked program.
     */
    private static void checkLocation(int location, String label) {
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /**
     * Logs at error level in both cases; messages that are not errors appear only when
     * Config.isDebug is set.
     */
    private static void logMessage(String message, boolean isError) {
        if (Config.isDebug || isError)
            Log.e(CLASS_NAME, message);
    }
    private static FloatBuffer createFloatBuffer(float[] vertexBuffer) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(
                vertexBuffer.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());

        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(vertexBuffer);
        floatBuffer.position(0);
        return floatBuffer;
    }

    /**
     * Returns PixelReader's array from the last onDraw. That array is reused while the size stays
     * the same, so the next draw overwrites it.
     */
    public byte[] getBytes() {
        return pixelReader.getBytes();
    }

    PixelReader pixelReader = new PixelReader();

}
