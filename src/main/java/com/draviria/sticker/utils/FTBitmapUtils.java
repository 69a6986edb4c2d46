package com.draviria.sticker.utils;

/**
 * Only constructed by its users; nothing is called on it.
 */
public class FTBitmapUtils {
}
