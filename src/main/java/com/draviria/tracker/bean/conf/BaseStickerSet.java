/*
 * Generic holder for a list of sticker items of type T and an optional sound file name, with a
 * toString that prints both.
 */
package com.draviria.tracker.bean.conf;

import java.util.ArrayList;
import java.util.List;

/**
 * 贴图集基类
 */
public class BaseStickerSet<T> {

    /**
     * Starts as an empty list, so getItemList returns a non-null list unless setItemList was given
     * null.
     */
    protected List<T> itemList = new ArrayList<>();

    //音效文件名
    private String soundName;

    public List<T> getItemList() {
        return itemList;
    }

    public void setItemList(List<T> itemList) {
        this.itemList = itemList;
    }

    public String getSoundName() {
        return soundName;
    }

    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    @Override
    public String toString() {
        return "StickerSet{soundName=" + soundName + ", itemList=" + itemList + "}";
    }
}
