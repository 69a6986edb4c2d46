/*
 * All fields are final and set once; the face array is stored as passed, so whoever built it
 * shares it with every reader.
 */
package com.draviria.tracker.bean;

/**
 * One frame's tracking result: the faces found and how the image was oriented.
 */
public class KwTrackResult {

    public static final int RET_OK = 0;
    public static final int RET_NO_FACE = 1;

    /**
     * A shared placeholder: RET_NO_FACE, an empty face array, orientation 0, not front camera.
     */
    public static final KwTrackResult NO_TRACK_RESULT = new KwTrackResult(RET_NO_FACE, new result_68_t[0], 0, false);

    private final int retCode;
    private final result_68_t[] faceTrackArrs;
    //图像方向,以90度为单位 0-3
    private final int imageOrientation;
    private final boolean isFrontCamera;

    public KwTrackResult(int retCode, result_68_t[] faceTrackArrs, int imageOrientation, boolean isFrontCamera) {
        this.retCode = retCode;
        this.faceTrackArrs = faceTrackArrs;
        this.imageOrientation = imageOrientation;
        this.isFrontCamera = isFrontCamera;
    }

    /**
     * Depends only on the array length, not on retCode.
     */
    public boolean isTrackedFace() {
        return faceTrackArrs.length > 0;
    }

    public result_68_t[] getFaceTrackArrs() {
        return faceTrackArrs;
    }

    public int getImageOrientation() {
        return imageOrientation;
    }

    public boolean getIsFrontCamera() {
        return isFrontCamera;
    }

    public int getRetCode() {
        return retCode;
    }
}
