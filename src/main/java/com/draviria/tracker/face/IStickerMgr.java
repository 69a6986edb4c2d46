/*
 * Contract for a sticker manager that loads a sticker config and exposes the current stickers and
 * their loaded textures. It also takes a sound controller and receives Activity lifecycle calls.
 */
package com.draviria.tracker.face;

import com.draviria.sticker.StickerMgr;
import com.draviria.tracker.bean.Sticker;
import com.draviria.tracker.bean.conf.StickerConfig;

import java.util.List;

/**
 * 贴纸管理器
 */

public interface IStickerMgr extends ActivityChangeCallback{

    /**
     * 加载并初始化贴纸道具
     */
    void switchSticker(StickerConfig stickerConfig);

    /**
     * 加载当前贴纸的纹理
     */
    List<Sticker> loadCurrentStickersTexture();

    List<Sticker> getCurrentStickers();

    void setSoundController(StickerMgr.SoundController soundController);
}
