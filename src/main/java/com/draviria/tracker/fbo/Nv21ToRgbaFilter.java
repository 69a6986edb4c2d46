/*
 * Converts NV21 camera bytes to RGBA on the GPU. setFrame stores the newest byte array under
 * frameLock, and onDraw copies its Y plane and interleaved chroma plane into two textures, then
 * draws a full-screen quad whose fragment shader computes RGB per pixel. The constructor, onDraw
 * and releaseProgram issue GL calls, so they need a current GL context on the calling thread,
 * while setFrame can run on another thread. The size set by setTextureSize fixes both the buffer
 * sizes and how many bytes each draw reads from the frame.
 */
package com.draviria.tracker.fbo;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.draviria.sticker.utils.FTBitmapUtils;
import com.draviria.tracker.gles.filter.IFilter;
import com.draviria.tracker.utils.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Filter.
 * <p>
 * 通过GLES实现yuv到rgba的转换
 */

public class Nv21ToRgbaFilter implements IFilter {

    private static final String CLASS_NAME = Nv21ToRgbaFilter.class.getName();

    final String VERTEX_SHADER =
            "#version 100\n" +
                    "precision lowp float;" +
                    "attribute vec4 position;" +
                    "attribute vec2 texCoord;" +
                    "varying   vec2 vtexCoord;" +
                    "void main()" +
                    "{" +
                    "\tvtexCoord = texCoord;" +
                    "\tgl_Position = position;" +
                    "}";
    /**
     * Each LUMINANCE_ALPHA texel holds one chroma byte pair, with the first byte in r and the
     * second in a. With NV21's V-then-U order, .r is V and .a is U, and 0.5 is subtracted from
     * each to center them on zero.
     */
    final String FRAGMENT_SHADER =
            "#version 100\n" +
                    "precision lowp float;" +
                    "uniform sampler2D y_texture;" +
                    "uniform sampler2D uv_texture;" +
                    "varying vec2 vtexCoord;" +
                    "void main(){" +
                    "   float r,g,b, y,u,v;" +
                    "\ty = texture2D(y_texture, vtexCoord).r;" +
                    "   u = texture2D(uv_texture, vtexCoord).a - 0.5;" +
                    "   v = texture2D(uv_texture, vtexCoord).r - 0.5;" +
                    "   r = y + 1.370705*v;" +
                    "   g = y - 0.337633*u - 0.698001*v;" +
                    "   b = y + 1.732446*u;" +
                    "   gl_FragColor = vec4(r, g, b, 1.0);" +
                    "}";

    private ByteBuffer yBuffer;
    private ByteBuffer uvBuffer;
    /**
     * Holds a reference to the caller's array, not a copy, so changes made to that array before
     * the next draw show up in the upload.
     */
    private volatile byte[] pendingFrame;
    /**
     * Never reset once true, so after the first frame every draw uploads and draws whatever array
     * is current.
     */
    private volatile boolean hasPendingFrame = false;

    private final Object frameLock = new Object();

    /**
     * textures[0] holds the full-size Y plane and textures[1] the half-size chroma plane.
     */
    private final int textures[] = new int[2];

    private int width = 0;
    private int height = 0;

    // Handles to shader code.
    private int positionLocation;
    private int texCoordLocation;
    private int program;
    private int yTextureLocation;
    private int uvTextureLocation;

    // Vertex array.
    private FloatBuffer vertexBuffer;

    // Indices into the vertex array.
    private ShortBuffer indexBuffer;
    private final int vertexBufferIds[] = new int[1];

    /**
     * Five floats per vertex: x, y, z, then s, t. The t coordinate is 0 at the bottom edge, so the
     * first uploaded row of the frame lands on the bottom row of the output.
     */
    private final float vertexData[] = {

            -1.0f, 1f, 0, 0.f, 1.f,
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1f, -1.0f, 0, 1f, 0.f,
            1f, 1f, 0, 1f, 1f
    };

    /**
     * Two triangles, 0-1-2 and 0-2-3, that together cover the quad.
     */
    private final short indices[] = {0, 1, 2, 0, 2, 3};

    public Nv21ToRgbaFilter(Context context, int previewWidth, int previewHeight) {
        program = createProgram(context);

        // A program id of 0 is treated as failure and stops construction.
        if (program == 0) {
            throw new RuntimeException("Unable to create program");
        }

        // Grab locations of shader uniforms and attributes.
        fetchLocations();

        Log.d("Tracker", "Preview Size: " + previewWidth + ", " + previewHeight);

        // Configure the texture size.
        setTextureSize(previewWidth, previewHeight);

        // Initialize the vertex data.
        GLES20.glGenBuffers(1, vertexBufferIds, 0);
        // The vertex buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds[0]);
        // 20 floats at 4 bytes each give an 80-byte native-order direct buffer. The draw reads
        // this client-side copy, because the array buffer is unbound at draw time.
        this.vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * Float.SIZE / Byte.SIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        this.vertexBuffer.put(vertexData).position(0);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.length * (Float.SIZE / Byte.SIZE),
                this.vertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // The indices buffer.
        this.indexBuffer = ByteBuffer.allocateDirect(indices.length * (Short.SIZE / Byte.SIZE))
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        this.indexBuffer.put(indices).position(0);

        GLES20.glGenTextures(textures.length, textures, 0);

        // Set up the texture for the UV image bytes.
        GLES20.glBindTexture(getTextureTarget(), textures[1]);
        setTextureParams();
        GLES20.glBindTexture(getTextureTarget(), 0);

        // Set up the texture for the Y image bytes.
        GLES20.glBindTexture(getTextureTarget(), textures[0]);
        setTextureParams();
        GLES20.glBindTexture(getTextureTarget(), 0);
    }


    /**
     * Clamp-to-edge lets non-power-of-two preview sizes work as GLES 2.0 textures without mipmaps.
     * Nearest filtering samples exact texel bytes instead of blending neighbouring pixels or
     * chroma pairs.
     */
    private void setTextureParams() {
        GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
        GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_NEAREST);
    }

    @Override
    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }


    /**
     * For 640x480 this gives a 307200-byte Y buffer and a 153600-byte chroma buffer, matching the
     * 320x240 two-byte texels uploaded in onDraw. The NV21 frame must hold at least
     * width*height*3/2 bytes.
     */
    @Override
    public void setTextureSize(int width, int height) {
        this.width = width;
        this.height = height;
        yBuffer = ByteBuffer.allocateDirect(this.width * this.height);
        yBuffer.order(ByteOrder.nativeOrder());
        uvBuffer = ByteBuffer.allocate(this.width * this.height / 2);
        uvBuffer.order(ByteOrder.nativeOrder());
    }

    private int createProgram(Context context) {

        return GlUtil.createProgram(
                VERTEX_SHADER,
                FRAGMENT_SHADER);
    }

    private void fetchLocations() {
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "texCoord");
        yTextureLocation = GLES20.glGetUniformLocation(program, "y_texture");
        uvTextureLocation = GLES20.glGetUniformLocation(program, "uv_texture");
    }

    /**
     * Only the reference is swapped under frameLock, so this is cheap and cannot interleave with
     * onDraw copying the previous array.
     */
    public void setFrame(final byte[] frame) {
        synchronized (frameLock) {
            pendingFrame = frame;
        }
        hasPendingFrame = true;
    }

    /**
     * Uploads the pending NV21 frame into the Y and UV textures and draws it.
     */
    @Override
    public void onDraw(float[] matrix, FloatBuffer vertices, int firstVertex, int vertexCount, int coordsPerVertex, int vertexStride, FloatBuffer texCoords, int textureId, int texStride) {
        // Skips drawing until a first frame has arrived.
        if (!hasPendingFrame)
            return;

        // Skips only when both sizes are zero.
        if (this.width == 0 && this.height == 0)
            return;

        // Bind vertex buffer.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        // Unbinding both buffers makes glVertexAttribPointer and glDrawElements read the
        // client-side vertexBuffer and indexBuffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // A depth test with GL_ALWAYS and no depth writes lets every fragment pass without
        // changing the depth buffer; the depth function is set back to GL_LESS at the end.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_ALWAYS);
        GLES20.glDepthMask(false);

        // Copies the Y plane (the first width*height bytes), then the chroma plane right after it;
        // a shorter array makes put throw. Positions are reset to 0 so the uploads read from the
        // start.
        synchronized (frameLock) {
            if (this.pendingFrame != null) {
                // Fill the Y frame data.
                yBuffer.put(this.pendingFrame, 0, this.width * this.height);
                yBuffer.position(0);
                // Fill the UV buffer.

                uvBuffer.put(this.pendingFrame, this.width * this.height, this.width * this.height / 2);

                uvBuffer.position(0);
            }
        }


        // Configure the shader program.
        GLES20.glUseProgram(program);
        // Bind the vertex attributes for the rectangle.
        vertexBuffer.position(0);
        // The stride is 5 floats times 4 bytes, 20 bytes, and positions start at float 0.
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 5 * 4,
                vertexBuffer);

        // Texture coordinates start after the three position floats.
        vertexBuffer.position(3);

        // Bind the vertex attributes for the rectangle.
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 5 * 4,
                vertexBuffer);

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        // Configure and bind the UV texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Chroma goes to unit 1 at half width and half height, two bytes per texel, matching
        // height/2 rows of width/2 VU pairs.
        GLES20.glBindTexture(getTextureTarget(), textures[1]);
        GLES20.glTexImage2D(getTextureTarget(), 0, GLES20.GL_LUMINANCE_ALPHA, this.width / 2, this.height / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, uvBuffer);
        GLES20.glUniform1i(uvTextureLocation, 1);
        // Configure and bind the Y texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Y goes to unit 0 at full size, one byte per texel, and is sampled through y_texture.
        GLES20.glBindTexture(getTextureTarget(), textures[0]);
        GLES20.glTexImage2D(getTextureTarget(), 0, GLES20.GL_LUMINANCE, this.width, this.height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuffer);
        GLES20.glUniform1i(yTextureLocation, 0);
        // Draw the Rectangle.

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);


        // Restore binding of texture images
        GLES20.glBindTexture(getTextureTarget(), 0);
        // Disable vertex attributes array
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glUseProgram(0);


        GLES20.glDepthFunc(GLES20.GL_LESS);

    }


    @Override
    public void releaseProgram() {
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteTextures(textures.length, textures, 0);
        GLES20.glDeleteBuffers(1, vertexBufferIds, 0);
        // -1 marks the program as released.
        program = -1;
    }


    private FTBitmapUtils bitmapUtils = new FTBitmapUtils();
}
