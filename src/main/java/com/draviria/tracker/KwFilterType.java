/*
 * Picks the single distortion filter KwFilterAssembler adds.
 */
package com.draviria.tracker;

/**
 * 变形滤镜类型
 */
public enum KwFilterType {
    DISTORTION_NO,
    DISTORTION_FACE_WARP,
    DISTORTION_EYE_ZOOM
}
