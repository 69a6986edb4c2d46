/*
 * Draws each camera frame through a GL filter chain, optionally running face tracking first and
 * handing the result to the current filter. Activity and surface lifecycle calls are forwarded to
 * an FBO renderer and a tracking pipeline. Surface and preview sizes are kept so every newly
 * installed filter can be sized. Filter swaps and effect levels can be requested from any thread;
 * they are queued as Runnables and only run on the drawing thread at the start of drawWithResult.
 * The filter list comes from the assembler when the surface is created and is wrapped in a
 * TrackFilterGroup, whose children the level setters look up by class.
 */
package com.draviria.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.draviria.filter.filter.base.TrackFilterGroup;
import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.filter.utils.OpenGlUtils;
import com.draviria.filter.utils.Rotation;
import com.draviria.tracker.effect.EyeEnlargeFilter;
import com.draviria.tracker.effect.FaceLiftFilter;
import com.draviria.tracker.effect.FaceShapeFilter;
import com.draviria.tracker.effect.SmoothFilter;
import com.draviria.tracker.effect.StickerBlendFilter;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.bean.Sticker;
import com.draviria.tracker.common.Config;
import com.draviria.tracker.face.DefaultActivitySurfaceChangeCallback;
import com.draviria.tracker.face.IStickerMgr;
import com.draviria.tracker.fbo.FboRenderer;
import com.draviria.tracker.fbo.FboTrackRenderer;
import com.draviria.tracker.utils.GlUtil;
import com.draviria.tracker.utils.TextureCubeUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TrackerFilterRenderer extends DefaultActivitySurfaceChangeCallback {

    /**
     * Called once per drawn frame with whether the track result holds a face, from drawWithResult
     * before any queued task runs.
     */
    interface FaceTracedListener{
        void onFaceTraced(boolean isTraced);
    }

    private FaceTracedListener tracedListener;
    /**
     * Only built from the model directory here; init is called separately in onCreate, and both
     * trackFace and the tracking pipeline use this instance.
     */
    public KwFaceTracker faceTracker;
    /**
     * Produces the KwTrackResult in drawFrame; its mode is set at construction and afterwards only
     * through the draw queue.
     */
    private FboTrackRenderer trackingPipeline;
    private KwFilterAssembler filterAssembler;
    private IStickerMgr stickerMgr;

    /**
     * These four hold the last values from onSurfaceChanged and stay zero until it runs;
     * updateSizes passes them to whichever filter is current.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private int previewWidth;
    private int previewHeight;
    // fbo
    private FboRenderer fboRenderer;
    // 切换filter
    private final Queue<Runnable> runOnDraw;
    /**
     * Drained after the frame is drawn, whereas runOnDraw is drained before it; each queue serves
     * as its own lock.
     */
    private final Queue<Runnable> runOnDrawAfter;
    /**
     * The constructor's filter is drawn until the first queued setFilter runs; after that it is
     * replaced only inside switchFilter on the drawing thread.
     */
    private GPUImageFilter filter;
    /**
     * Supplies the vertex and texture coordinate buffers for every onDrawFrame; they are set for
     * the preview and surface sizes in onSurfaceChanged.
     */
    private TextureCubeUtils textureCube;

    public TrackerFilterRenderer(
            GPUImageFilter filter,
            int trackMode,
            IStickerMgr stickerMgr,
            String faceModelDir,
            KwFilterAssembler filterAssembler,
            FaceTracedListener listener){
        this.filter = filter;
        this.runOnDraw = new LinkedList<>();
        this.runOnDrawAfter = new LinkedList<>();
        this.textureCube = new TextureCubeUtils();
        this.fboRenderer = new FboRenderer();
        this.trackingPipeline = new FboTrackRenderer();
        this.trackingPipeline.setTrackerMode(trackMode);
        this.stickerMgr = stickerMgr;
        this.filterAssembler = filterAssembler;
        this.tracedListener = listener;
        this.faceTracker = new KwFaceTracker(faceModelDir);
    }

    @Override
    public void onCreate(Activity ctx){
        Log.i("FtTracker", "onCreate");
        long start = System.currentTimeMillis();
        // A failed init is only logged; the FBO renderer and the tracking pipeline are still set
        // up with this tracker.
        boolean successTracker = faceTracker.init(ctx);
        Log.i("FtTracker", "init tracker finished,status:"+successTracker+",cost:"+(System.currentTimeMillis()-start));
        fboRenderer.onCreate(ctx);
        trackingPipeline.init(ctx, faceTracker);
    }

    @Override
    public void onDestory(Activity ctx){
        // The renderers are shut down before the tracker that was handed to the pipeline in init
        // is destroyed.
        fboRenderer.onDestory(ctx);
        trackingPipeline.onDestory(ctx);
        faceTracker.destory();
    }

    @Override
    public void onSurfaceCreated(Context ctx) {
        GlUtil.logVersionInfo();
        Log.i("FtTracker", "onSurfaceCreated");
        fboRenderer.onSurfaceCreated(ctx);
        trackingPipeline.onSurfaceCreated(ctx);
        // The release is queued before the new filter list and the queue is FIFO, so on the next
        // draw the old stickers are released before the new group is installed.
        releaseStickers();
        // createFilters runs now, but the group swap itself waits until the next drawWithResult.
        setFilterList(filterAssembler.createFilters());
        Log.i("Tracker", "end of onSurfaceCreated:"+GLES20.glGetError());
    }

    // stickers are released on the drawing thread
    private void releaseStickers(){
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The sticker list is read when the task runs, not when it was queued.
                for (Sticker sticker : stickerMgr.getCurrentStickers()){
                    sticker.release();
                }
            }
        });
    }

    @Override
    public void onSurfaceChanged(int surfaceWidth, int surfaceHeight, int previewWidth, int previewHeight) {
        Log.i("FtTracker", "onSurfaceChanged,sw:" + surfaceWidth + ",sh:" + surfaceHeight+",preW:"+previewWidth+",preH:"+previewHeight);
        fboRenderer.onSurfaceChanged(surfaceWidth, surfaceHeight, previewWidth, previewHeight);
        trackingPipeline.onSurfaceChanged(surfaceWidth, surfaceHeight, previewWidth, previewHeight);
        // The sizes are stored before updateSizes, so the current filter and any filter switched
        // in later get the same values.
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        updateSizes();
        textureCube.setRotation(Rotation.NORMAL, this.previewWidth, this.previewHeight, this.surfaceWidth, this.surfaceHeight);
    }

    @Override
    public void onSurfaceDestroyed() {
        Log.i("FtTracker", "onSurfaceDestroyed");
        fboRenderer.onSurfaceDestroyed();
        trackingPipeline.onSurfaceDestroyed();
    }

    public int drawFbo(int texture, int width, int height){
        return fboRenderer.drawFbo(texture, width, height);
    }

    public int drawFrame(int texture, int width, int height, int trackOrientation, boolean needTracking){
        // When tracking is skipped, the shared empty result is still passed on, so the listener
        // and the group get a value every frame.
        KwTrackResult result = KwTrackResult.NO_TRACK_RESULT;
        if (needTracking){
            // trackOrientation reaches the pipeline unchanged; only trackFace divides by 90.
            result = trackingPipeline.trackFrame(texture, width, height, trackOrientation);
        }
        long start = System.currentTimeMillis();
        int outTex = drawWithResult(texture, result);
        if (Config.isDebug){
            Log.i("FtTracker", "draw cost:"+(System.currentTimeMillis()-start));
        }
        return outTex;
    }


    /**
     * Each call runs in this order: listener, queued tasks (which may swap the filter), track
     * result to the group, draw, then after-draw tasks. A filter must exist by now, either from
     * the constructor or from a drained setFilter.
     */
    public int drawWithResult(int texture, KwTrackResult result){
        if (tracedListener != null){
            tracedListener.onFaceTraced(result.isTrackedFace());
        }
        // Runs before the instanceof check, so a filter swapped in by a queued task is the one
        // that receives this frame's result.
        runPending(runOnDraw);
        boolean isFilterGroup = filter instanceof TrackFilterGroup;
        if (isFilterGroup){
            ((TrackFilterGroup)filter).applyTrackResult(result);
        }
        int outTex = filter.onDrawFrame(texture, textureCube.getmGLCubeBuffer(), textureCube.getmGLTextureBuffer());
        // A group returning ON_DRAWN is replaced by its current texture.
        if (outTex == OpenGlUtils.ON_DRAWN && isFilterGroup){
            outTex = ((TrackFilterGroup)filter).getCurrentTexture();
        }
        runPending(runOnDrawAfter);
        return outTex;
    }

    public KwTrackResult trackFace(byte[] frame, int format, int w, int h, int maxFaceCount, int orientation){
        // Degrees become a quarter-turn count, so 270 gives 3. Note that in the tracker call width
        // and height come after maxFaceCount.
        return faceTracker.track(frame,format,maxFaceCount,w,h,orientation/90, true);
    }

    /**
     * The queue's lock is held while the tasks run. A task that queues onto the same queue from
     * this thread is run in the same drain, while other threads wait until the drain ends.
     */
    private void runPending(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    /**
     * Each StickerBlendFilter gets the renderer's sticker manager before grouping, and other
     * filters pass through unchanged; an empty list still becomes a group.
     */
    public void setFilterList(List<GPUImageFilter> filters) {
        for (GPUImageFilter filter : filters){
            if (filter instanceof StickerBlendFilter){
                ((StickerBlendFilter)filter).setStickerMgr(stickerMgr);
            }
        }
        setFilterGroup(filters);
    }

    public void setFilterGroup(List<GPUImageFilter> filters) {
        setFilter(new TrackFilterGroup(filters));
    }

    /**
     * Only logs and queues; the swap waits for the drawing thread. The log line dereferences
     * filter, so it must not be null.
     */
    public void setFilter(final GPUImageFilter filter) {
        Log.i("Tracker", "set filter:"+filter.getClass().getName());
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                switchFilter(filter);
            }
        });
    }

    /**
     * The old filter is destroyed before the new one is initialised, then the new program is bound
     * and the stored sizes are applied; before the first onSurfaceChanged those sizes are zero.
     */
    private void switchFilter(final GPUImageFilter filter) {
        final GPUImageFilter oldFilter = this.filter;
        this.filter = filter;
        if (oldFilter != null){
            oldFilter.destroy();
        }
        this.filter.init();
        GLES20.glUseProgram(filter.getProgram());
        updateSizes();
    }

    /**
     * Any thread may call this; tasks run in FIFO order at the start of the next drawWithResult.
     */
    public void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.add(runnable);
        }
    }

    protected void runOnDrawAfter(final Runnable runnable) {
        synchronized (runOnDrawAfter) {
            runOnDrawAfter.add(runnable);
        }
    }

    /**
     * The display size is the surface and the input size is the preview; nothing is done while
     * filter is null.
     */
    private void updateSizes(){
        if (filter!=null){
            filter.onDisplaySizeChanged(surfaceWidth, surfaceHeight);
            filter.onInputSizeChanged(previewWidth, previewHeight);
        }
    }

    /**
     * Because drawFrame calls trackFrame before drawWithResult drains the queue, the new mode
     * applies from the next frame's tracking.
     */
    public void setTrackerMode(final int mode) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                trackingPipeline.setTrackerMode(mode);
            }
        });
    }

    /**
     * The EyeEnlargeFilter is looked up when the task runs, so the value reaches the group current
     * at that moment. Without a group, or without that child, the value is dropped.
     */
    public void setEyeScale(final float scale) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (filter instanceof TrackFilterGroup){
                    // The local name shadows the field, which is why the group is read through the
                    // outer-class reference.
                    GPUImageFilter filter = ((TrackFilterGroup)TrackerFilterRenderer.this.filter).findFilter(EyeEnlargeFilter.class);
                    if (filter != null){
                        ((EyeEnlargeFilter)filter).setScale(scale);
                    }
                }
            }
        });

    }

    public void setFaceLift(final float level) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (filter instanceof TrackFilterGroup){
                    GPUImageFilter filter = ((TrackFilterGroup)TrackerFilterRenderer.this.filter).findFilter(FaceLiftFilter.class);
                    if (filter != null){
                        ((FaceLiftFilter)filter).setLevel(level);
                    }
                }
            }
        });
    }

    public void setSmoothLevel(final float level) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (filter instanceof TrackFilterGroup){
                    GPUImageFilter filter = ((TrackFilterGroup)TrackerFilterRenderer.this.filter).findFilter(SmoothFilter.class);
                    if (filter != null){
                        ((SmoothFilter)filter).setLevel(level);
                    }
                }
            }
        });
    }

    /**
     * This setter and the three after it all reach the same FaceShapeFilter child, each changing
     * one of its settings.
     */
    public void setFaceShapeLevel(final float level) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (filter instanceof TrackFilterGroup){
                    GPUImageFilter filter = ((TrackFilterGroup)TrackerFilterRenderer.this.filter).findFilter(FaceShapeFilter.class);
                    if (filter != null){
                        ((FaceShapeFilter)filter).setFaceShapeLevel(level);
                    }
                }
            }
        });
    }

    public void setFaceWidth(final float level) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (filter instanceof TrackFilterGroup){
                    GPUImageFilter filter = ((TrackFilterGroup)TrackerFilterRenderer.this.filter).findFilter(FaceShapeFilter.class);
                    if (filter != null){
                        ((FaceShapeFilter)filter).setFaceWidth(level);
                    }
                }
            }
        });
    }

    public void setChinLevel(final float level) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (filter instanceof TrackFilterGroup){
                    GPUImageFilter filter = ((TrackFilterGroup)TrackerFilterRenderer.this.filter).findFilter(FaceShapeFilter.class);
                    if (filter != null){
                        ((FaceShapeFilter)filter).setChinLevel(level);
                    }
                }
            }
        });
    }

    public void setJawLevel(final float level) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (filter instanceof TrackFilterGroup){
                    GPUImageFilter filter = ((TrackFilterGroup)TrackerFilterRenderer.this.filter).findFilter(FaceShapeFilter.class);
                    if (filter != null){
                        ((FaceShapeFilter)filter).setJawLevel(level);
                    }
                }
            }
        });
    }

}
