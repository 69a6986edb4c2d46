/*
 * Pairs a render return code and message with the face-tracking result of one frame. The success
 * constructor takes a KwTrackResult and sets RETCODE_RENDER_OK. The failure constructor takes a
 * code and text and uses KwTrackResult.NO_TRACK_RESULT, and there is a shared static instance for
 * each failure code. isRenderOK compares only the code, so callers check it before reading
 * getKwTrackResult.
 */
package com.draviria.tracker.bean;

/**
 * Render结果结构体
 */
public class KwRenderResult {

    //渲染成功
    public static final int RETCODE_RENDER_OK = 00000;
    /**
     * Leading zeros make these octal literals; with digits 0 to 6 their values are still 0 through
     * 6, but adding a code with an 8 or 9 would not compile.
     */
    public static final int RETCODE_NO_TRACK = 00001;
    public static final int RETCODE_NO_WORK = 00002;
    public static final int RETCODE_IGNORE_FRAME = 00003;
    public static final int RETCODE_INVALID_INPUT_BUFFER = 00004;
    public static final int RETCODE_UNKNOW_EXCEPTION = 00005;
    public static final int RETCODE_INVALID_TEXTURE = 00006;


    //常用的RenderResult
    public static final KwRenderResult RENDER_RESULT_NO_TRACK = new KwRenderResult(RETCODE_NO_TRACK, "no track face");
    public static final KwRenderResult RENDER_RESULT_NO_WORK = new KwRenderResult(RETCODE_NO_WORK, "no work");
    public static final KwRenderResult RENDER_RESULT_IGNORE_FRAME = new KwRenderResult(RETCODE_IGNORE_FRAME, "ignore frame");
    public static final KwRenderResult RENDER_RESULT_INVALID_INPUT_BUFFER = new KwRenderResult(RETCODE_INVALID_INPUT_BUFFER, "invalid input byte buffer");
    public static final KwRenderResult RENDER_RESULT_EXCEPTION = new KwRenderResult(RETCODE_UNKNOW_EXCEPTION, "unknow exception");
    public static final KwRenderResult RENDER_RESULT_INVILID_TEXTURE = new KwRenderResult(RETCODE_INVALID_TEXTURE, "invalid texture id");

    //结果码
    private int retCode = RETCODE_NO_TRACK;

    //结果文本
    private String retString = "";

    //人脸检测信息
    private KwTrackResult kwTrackResult = KwTrackResult.NO_TRACK_RESULT ;


    /**
     * Failure results carry the shared NO_TRACK_RESULT instead of a real tracking result.
     */
    public KwRenderResult(int retCode , String retString) {
        this(retCode , KwTrackResult.NO_TRACK_RESULT , retString) ;

    }

    public KwRenderResult(KwTrackResult kwTrackResult) {
        this(RETCODE_RENDER_OK  , kwTrackResult, "render ok");
    }

    public KwRenderResult(int retCode, KwTrackResult kwTrackResult, String retString) {
        this.retCode = retCode;
        this.kwTrackResult = kwTrackResult ;
        this.retString = retString;
    }

    public boolean isRenderOK(){
        return retCode == RETCODE_RENDER_OK ;
    }

    public KwTrackResult getKwTrackResult() {
        return kwTrackResult;
    }

    public int getRetCode() {
        return retCode;
    }

    public String getRetString() {
        return retString;
    }

    @Override
    public String toString() {
        // Only the text is shown, not the numeric code.
        return "Render Result:"+retString;
    }
}
