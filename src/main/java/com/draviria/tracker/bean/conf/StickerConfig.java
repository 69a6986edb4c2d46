package com.draviria.tracker.bean.conf;

/**
 * Names a sticker set by its folder under Config.getStickerPath().
 */
public class StickerConfig {

    public static final StickerConfig NO_STICKER = new StickerConfig(null);

    private final String dir;

    public StickerConfig(String dir) {
        this.dir = dir;
    }

    public String getDir() {
        return dir;
    }
}
