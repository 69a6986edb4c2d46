/*
 * Immutable holder for one frame's pixel buffer with its width, height, rotation and a face-count
 * limit. The constructor stores the buffer reference as given and getmByteBuffer returns that same
 * reference, so writes through either side are seen by the other.
 */
package com.draviria.tracker.bean;

import java.nio.ByteBuffer;

/**
 * An NV21 frame handed to KwYuvFrameRender.
 */
public class KwYuvFrame {

    private final ByteBuffer mByteBuffer;
    private final int width;
    private final int height;
    //旋转角度,单位度
    private final int rotation;
    private final int maxFaceCount;

    public KwYuvFrame(ByteBuffer buffer, int width, int height, int rotation, int maxFaceCount) {
        this.mByteBuffer = buffer;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.maxFaceCount = maxFaceCount;
    }

    public ByteBuffer getmByteBuffer() {
        return mByteBuffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getMaxFaceCount() {
        return maxFaceCount;
    }
}
