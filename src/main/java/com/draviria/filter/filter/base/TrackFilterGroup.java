/*
 * Passes face-tracking results to the group's tracking filters and leaves out tracking filters
 * that currently have no face. applyTrackResult hands the same result to each BaseTrackFilter in
 * the list. acceptsFilter then rejects only those reporting a missing face and accepts every other
 * filter. mapIndex keeps indices unchanged, and the group always reports itself active.
 */
package com.draviria.filter.filter.base;

import android.util.Log;

import com.draviria.filter.filter.base.gpuimage.GPUImageFilter;
import com.draviria.tracker.bean.KwTrackResult;
import com.draviria.tracker.effect.BaseTrackFilter;

import java.util.List;

public class TrackFilterGroup extends BaseFilterGroup {

    public TrackFilterGroup(final List<GPUImageFilter> filters) {
        super(filters);
        Log.i("Tracker", "filter group size:"+filters.size());
    }

    @Override
    protected int mapIndex(int index) {
        return index;
    }

    @Override
    protected boolean isActive() {
        return true;
    }

    public int getCurrentTexture() {
        return currentTexture;
    }

    /**
     * Filters that are not BaseTrackFilter are skipped, so a mixed list is fine.
     */
    public void applyTrackResult(KwTrackResult trackResult) {
        for (GPUImageFilter filter : filters) {
            if (filter instanceof BaseTrackFilter) {
                ((BaseTrackFilter) filter).setTrackResult(trackResult);
            }
        }
    }

    @Override
    protected boolean acceptsFilter(final GPUImageFilter filter) {
        if(filter instanceof BaseTrackFilter){
            return !((BaseTrackFilter) filter).isFaceMissing();
        }else{
            return true;
        }
    }

    /**
     * Returns the first filter in list order that is an instance of klass or a subclass of it, or
     * null when none matches.
     */
    public GPUImageFilter findFilter(final Class<? extends GPUImageFilter> klass) {
        for (final GPUImageFilter filter : filters) {
            if (klass.isInstance(filter)) {
                return filter;
            }
        }
        return null;
    }
}
