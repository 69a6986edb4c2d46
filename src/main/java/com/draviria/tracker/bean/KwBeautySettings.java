/*
 * Holds beautification settings: an enable flag and four private float levels, with no accessors.
 */
package com.draviria.tracker.bean;

public class KwBeautySettings {

     //是否开启美化
    private boolean enable;

    //美白
    private float skinWhitening;
    //祛斑
    private float blemishRemoval;
    //饱和度
    private float skinSaturation;
    //嫩化
    private float SkinTenderness;


}
