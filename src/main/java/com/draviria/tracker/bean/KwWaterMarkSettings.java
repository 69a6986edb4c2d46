package com.draviria.tracker.bean;

/**
 * 水印设置: a blend image drawn by BlendImageFilter.
 */
public class KwWaterMarkSettings extends KwBlendImageSettings {
}
