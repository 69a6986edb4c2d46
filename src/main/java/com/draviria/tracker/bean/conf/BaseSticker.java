/*
 * Holds the layout and animation settings shared by stickers, as private fields with getters,
 * setters and a full constructor. The type constants name three placement kinds: full screen, face
 * and align. Sticker.fromJsonObject fills these fields through the setters. Sticker turns the four
 * scale fields into offsets by multiplying them with the face width or height.
 */
package com.draviria.tracker.bean.conf;

/**
 * 贴图基类
 */
public abstract class BaseSticker {

    /**
     * 屏幕贴图
     */
    public static final int TYPE_FULL_SCREEN = 0 ;
    /**
     *人脸贴图
     */
    public static final int TYPE_FACE = 1 ;
    /**
     *对齐贴图
     */
    public static final int TYPE_ALIGN = 2 ;


    /**
     * 贴图类型
     * TYPE_FULL_SCREEN -> 屏幕
     * TYPE_FACE -> 人脸
     * TYPE_ALIGN -> align屏幕或者人
     */
	private int type ;
	
	//基于哪个人脸来贴图
	private int facePos ;
	
	//宽度缩放比例
	private float scaleWidthOffset;
	
	//高度缩放比例
	private float scaleHightOffset = 1f;
	
	//基于facePos左边进行X轴偏移的比例
	private float scaleXOffset ;	
	
	//基于facePos左边进行Y轴偏移的比例
	private float scaleYOffset ;

	//以人脸哪个点对齐
	private int alignPos ;

	private int alignX;

	private int alignY;
	
	//贴图所在文件夹的名字
	private String frameFolder ;
	
	//贴图图片数量
	private int frameNum ;
	
	//贴图动画间隔时间
	private int frameDuration ;
	
	//贴图图片的宽度
	private int frameWidth ;
	
	//贴图图片的高度
	private int frameHeight ;

	//触发类型
    private int trigerType;
	
	/**
	 * Sets all fifteen fields as given; unlike the no-argument constructor, it does not default
	 * scaleHightOffset to 1.
	 */
	public BaseSticker(int type, int facePos, float scaleWidthOffset, float scaleHightOffset, float scaleXOffset, float scaleYOffset,
			int alignPos, int alignX, int alignY, String frameFolder, int frameNum, int frameDuration, int frameWidth,
			int frameHeight, int trigerType) {
		super();
        this.type = type;
		this.facePos = facePos;
		this.scaleWidthOffset = scaleWidthOffset;
		this.scaleHightOffset = scaleHightOffset;
		this.scaleXOffset = scaleXOffset;
		this.scaleYOffset = scaleYOffset;
		this.alignPos = alignPos;
		this.alignX = alignX;
		this.alignY = alignY;
		this.frameFolder = frameFolder;
		this.frameNum = frameNum;
		this.frameDuration = frameDuration;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.trigerType = trigerType;
	}

	/**
	 * Leaves every number at 0 except scaleHightOffset, which starts at 1, and leaves frameFolder
	 * null; fromJsonObject uses this constructor before calling the setters.
	 */
	public BaseSticker() {}

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFacePos() {
		return facePos;
	}

	public void setFacePos(int facePos) {
		this.facePos = facePos;
	}

	/**
	 * Sticker.getWidthXOffset multiplies this by the face width; its default of 0 gives a zero
	 * result when the JSON omits it.
	 */
	public float getScaleWidthOffset() {
		return scaleWidthOffset;
	}

	public void setScaleWidthOffset(float scaleWidthOffset) {
		this.scaleWidthOffset = scaleWidthOffset;
	}

	/**
	 * Sticker.getHeightYOffset multiplies this by the face height; the default of 1 gives an
	 * offset equal to the face height.
	 */
	public float getScaleHightOffset() {
		return scaleHightOffset;
	}

	public void setScaleHightOffset(float scaleHightOffset) {
		this.scaleHightOffset = scaleHightOffset;
	}

	/**
	 * Sticker.getXOffset multiplies this by the face width; for example, 0.25 with width 200 gives
	 * 50.
	 */
	public float getScaleXOffset() {
		return scaleXOffset;
	}

	public void setScaleXOffset(float scaleXOffset) {
		this.scaleXOffset = scaleXOffset;
	}

	/**
	 * Sticker.getYOffset multiplies this by the face height, in the same way as the X offset.
	 */
	public float getScaleYOffset() {
		return scaleYOffset;
	}

	public void setScaleYOffset(float scaleYOffset) {
		this.scaleYOffset = scaleYOffset;
	}

	public int getAlignPos() {
		return alignPos;
	}

	public void setAlignPos(int alignPos) {
		this.alignPos = alignPos;
	}

	public int getAlignX() {
		return alignX;
	}

	public void setAlignX(int alignX) {
		this.alignX = alignX;
	}

	public int getAlignY() {
		return alignY;
	}

	public void setAlignY(int alignY) {
		this.alignY = alignY;
	}

	/**
	 * Sticker.init appends this name to the base directory to find the frame PNGs.
	 */
	public String getFrameFolder() {
		return frameFolder;
	}

	public void setFrameFolder(String frameFolder) {
		this.frameFolder = frameFolder;
	}

	public int getFrameNum() {
		return frameNum;
	}

	public void setFrameNum(int frameNum) {
		this.frameNum = frameNum;
	}

	public int getFrameDuration() {
		return frameDuration;
	}

	public void setFrameDuration(int frameDuration) {
		this.frameDuration = frameDuration;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

    public int getTrigerType() {
        return trigerType;
    }

    public void setTrigerType(int trigerType) {
        this.trigerType = trigerType;
    }
}
