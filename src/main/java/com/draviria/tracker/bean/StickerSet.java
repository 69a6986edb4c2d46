/*
 * Builds a list of Sticker objects from a JSON document and drives them together. fromJson parses
 * the itemList array and an optional soundName. init points each sticker at the folder holding its
 * frames, and loadBitmaps advances every sticker's decoding by one frame per call.
 */
package com.draviria.tracker.bean;

import android.util.Log;

import com.draviria.tracker.bean.conf.BaseStickerSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerSet extends BaseStickerSet<Sticker> {

    private transient String dirPath ;

    public void init(String path){
        this.dirPath = path ;
        for (Sticker item:itemList ) {
            item.init(path);
        }
    }

    /**
     * On a JSON error the set is still returned. One bad item aborts the loop before setItemList,
     * so the partly built list is discarded.
     */
    public static StickerSet fromJson(String str){
        StickerSet stickerSet = new StickerSet();
        List<Sticker> stickers = new ArrayList<>();
        try {
            JSONObject rootJson = new JSONObject(str);
            JSONArray array = rootJson.getJSONArray("itemList");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                stickers.add(Sticker.fromJsonObject(array.getJSONObject(i)));
            }
            stickerSet.setItemList(stickers);
            if(!rootJson.isNull("soundName")) {
                stickerSet.setSoundName(rootJson.getString("soundName"));
            }
        } catch (JSONException e) {
            Log.e("Tracker","faild to parse StickerSet,error:"+ e.toString()+",json str:" + str);
        }
        Log.i("Tracker","read fromJson:"+stickerSet);
        return stickerSet;
    }

    public void loadBitmaps() {
        for (Sticker sticker: itemList) {
            sticker.loadBitmap();
        }
    }

}
