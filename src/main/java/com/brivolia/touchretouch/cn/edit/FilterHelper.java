/*
 * Keeps the filter history as stacks of FilterPair entries, each holding copies of a new filter
 * and the filter it replaced, together with the GL textures and lookup framebuffer used for
 * filtering. init must run first, since the stacks and processor stay null until then. addFilter
 * and applyFilter push a pair and empty the redo stack; undo and redo move the top pair between
 * the stacks and hand it to listener, which is told after each change whether each stack is empty.
 * reset starts a fresh history for the same session, while release also frees filterTexture,
 * lutFrameBuffer and the filter lists.
 */
package com.brivolia.touchretouch.cn.edit;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Filter;
import com.brivolia.touchretouch.cn.bean.FilterGroup;
import com.brivolia.touchretouch.cn.data.TextureCache;
import com.brivolia.touchretouch.cn.edit.history.FilterPair;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.util.ToastUtils;

import java.util.List;
import java.util.Stack;

public class FilterHelper {
    public static FilterHelper instance = new FilterHelper();

    public Stack<FilterPair> redoStack;
    public Stack<FilterPair> undoStack;

    public Bitmap sourceBitmap;

    public Filter currentFilter;
    public FilterGroup currentGroup;

    public TextureCache processor;
    public List<FilterGroup> filterGroups;
    public List<Filter> filters;

    public int baseTexture;
    public int filterTexture;

    public FrameBuffer lutFrameBuffer;
    public FilterHistoryListener listener;

    private FilterHelper() {
    }

    /**
     * Each call replaces the processor, framebuffer and both stacks with new ones and marks both
     * texture ids absent with -1.
     */
    public void init() {
        processor = new TextureCache();
        lutFrameBuffer = new FrameBuffer();
        currentFilter = Filter.getNoneFilter();
        baseTexture = -1;
        filterTexture = -1;
        redoStack = new Stack<>();
        undoStack = new Stack<>();
    }

    /**
     * Unlike reset, this also frees filterTexture and lutFrameBuffer and drops the filter lists.
     */
    public void release() {
        if (processor != null) {
            processor.clear();
        }
        if (baseTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{baseTexture}, 0);
            baseTexture = -1;
        }
        if (filterTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{filterTexture}, 0);
            filterTexture = -1;
        }
        if (redoStack != null) {
            redoStack.clear();
        }
        if (undoStack != null) {
            undoStack.clear();
        }
        currentFilter = null;
        currentGroup = null;

        // sourceBitmap is recycled only when it is not the same object RetouchHelper holds, so a
        // bitmap shared by the two helpers stays usable.
        if(sourceBitmap!=RetouchHelper.instance.sourceBitmap){
            if(sourceBitmap!=null&&!sourceBitmap.isRecycled()){
                sourceBitmap.recycle();
            }
        }

        if (lutFrameBuffer != null) {
            lutFrameBuffer.release();
        }
        if (filterGroups != null) {
            filterGroups.clear();
            filterGroups = null;
        }
        if (filters != null) {
            filters.clear();
            filters = null;
        }
    }

    /**
     * Keeps filterTexture, lutFrameBuffer and the filter lists, and returns to the none filter
     * rather than the null that release leaves.
     */
    public void reset() {
        if (processor != null) {
            processor.clear();
        }
        if (baseTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{baseTexture}, 0);
            baseTexture = -1;
        }
        if (redoStack != null) {
            redoStack.clear();
        }
        if (undoStack != null) {
            undoStack.clear();
        }
        if (listener != null) {
            // Both stacks are empty here.
            listener.onStackChanged(undoStack.empty(), redoStack.empty());
        }
        currentFilter = Filter.getNoneFilter();
        currentGroup = null;
    }

    /**
     * Falls back to the none filter when nothing is current, so the pair always has a previous
     * filter; currentFilter itself is not updated here.
     */
    public FilterPair addFilter(final Filter filter) {
        if (this.currentFilter == null) {
            this.currentFilter = Filter.getNoneFilter();
        }

        // Both filters are copied, so later changes to the passed or current filter leave the
        // stored pair unchanged.
        final FilterPair pair = new FilterPair(new Filter(filter), new Filter(this.currentFilter));
        this.undoStack.add(pair);
        this.redoStack.clear();
        if (this.listener != null) {
            this.listener.onStackChanged(this.undoStack.empty(), redoStack.empty());
        }
        return pair;
    }

    public void undo() {
        if (undoStack.empty()) {
            ToastUtils.showToastRes(R.string.No_more_undos);
            return;
        }
        // The stacks change even when no listener is set; onUndo and the new stack state are only
        // sent when one is.
        FilterPair pair = undoStack.pop();
        this.redoStack.push(pair);
        ToastUtils.showToastText(operationLabel(R.string.Undo, R.string.Filters));
        if (listener != null) {
            listener.onUndo(pair);
            listener.onStackChanged(undoStack.empty(), redoStack.empty());
        }
    }

    public void redo() {
        if (redoStack.empty()) {
            ToastUtils.showToastRes(R.string.No_more_redos);
            return;
        }
        FilterPair pair = redoStack.pop();
        this.undoStack.push(pair);
        ToastUtils.showToastText(operationLabel(R.string.Redo, R.string.Filters));
        if (listener != null) {
            listener.onRedo(pair);
            this.listener.onStackChanged(undoStack.empty(), redoStack.empty());
        }
    }

    /**
     * Like addFilter, but the caller names the previous filter instead of using currentFilter.
     */
    public FilterPair applyFilter(Filter newFilter, Filter oldFilter) {
        Log.d("FilterHelper", "doFilter: " + newFilter + "  " + oldFilter);
        final FilterPair pair = new FilterPair(new Filter(newFilter), new Filter(oldFilter));
        this.undoStack.add(pair);
        this.redoStack.clear();
        if (this.listener != null) {
            this.listener.onStackChanged(this.undoStack.empty(), redoStack.empty());
        }
        return pair;
    }

    private String operationLabel(int n1, int n2) {
        return MyApplication.appContext.getString(n1) + ": " + MyApplication.appContext.getString(n2);
    }

    public interface FilterHistoryListener {
        /**
         * Each flag is true when that stack holds nothing.
         */
        void onStackChanged(boolean undoEmpty, boolean redoEmpty);

        void onUndo(FilterPair pair);

        void onRedo(FilterPair pair);
    }
}
