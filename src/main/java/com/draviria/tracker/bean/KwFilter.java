/*
 * Colour presets; KwFilterAssembler maps them to PixarFilter or RiseFilter.
 */
package com.draviria.tracker.bean;

/**
 * 颜色滤镜
 */
public enum KwFilter {
    PIXAR,
    RISE
}
