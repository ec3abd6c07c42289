/*
 * Produces a masked copy of a bitmap for the blur feature by running an on-device ncnn model
 * alongside PortraitSegmenter and handing one winner to a SegmentCallback. segmentForBlur starts
 * both jobs, and every later step that touches this call's results array, its local-done flag or
 * mode runs on the main thread, so those steps never interleave. An 8-second main-thread check
 * picks the local result when PortraitSegmenter has not answered and counts a failure. After three
 * counted failures a persisted flag makes later calls run only the local model. syncGetHumanSeg
 * does the local work: it flattens the image onto black, runs the native model and cuts the
 * returned mask out of a copy of the input.
 */
package com.prilaren.ncnn4j;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.edit.PortraitSegmenter;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.prilaren.analytics.EventLogger;

import java.io.InputStream;

public class HumanSegmenter {

    /**
     * Created eagerly at class load, and segmentForBlur reaches the engine through getInstance, so
     * one Ncnn4J engine and one failure counter serve the whole process.
     */
    private static HumanSegmenter instance = new HumanSegmenter();

    public Ncnn4J ncnn;
    /**
     * Gates both segmentForBlur, which reports mode 0 when false, and syncGetHumanSeg, which
     * returns null when false; it stays false until setNcnn turns it on.
     */
    public boolean enabled;

    /**
     * When true, segmentForBlur skips PortraitSegmenter and its 8-second check; read from SpUtil
     * at construction and written there once set, so it survives restarts.
     */
    public boolean ignoreBaidu;
    /**
     * Counts timeouts without a PortraitSegmenter result; reset to 0 only in the 8-second check
     * when a result is present.
     */
    public int failCount;

    /**
     * Decides which path may still deliver: 2 lets a PortraitSegmenter success through, 1 lets
     * only the local result through. Set per call and flipped from 2 to 1 by the timeout, after
     * which a late PortraitSegmenter bitmap is recycled.
     */
    private volatile int mode;
    /**
     * Holds the latest call's array so the next call can recycle both bitmaps it produced.
     */
    private volatile Bitmap[] results;

    public static HumanSegmenter getInstance() {
        return instance;
    }

    private HumanSegmenter() {
        this.ncnn = new Ncnn4J();
        this.enabled = false;

        this.failCount = 0;
        this.ignoreBaidu = SpUtil.getInstance().getDefault().getBoolean("sp.autoeraser.willIgnoreBaidu", false);

        this.results = new Bitmap[2];
    }

    /**
     * Synchronized because it reads and writes the counter; with the flag clear, three timed-out
     * calls take failCount to 1, 2, then 3, which sets the flag and stores true, and later
     * failures only keep counting.
     */
    public synchronized void recordFailure() {
        failCount++;
        if (failCount >= 3 && !ignoreBaidu) {
            ignoreBaidu = true;
            SpUtil.getInstance().getDefault().putBoolean("sp.autoeraser.willIgnoreBaidu", true);
        }
    }

    /**
     * Callback modes: -1 no result, 0 segmentation disabled, 1 local result, 2 PortraitSegmenter
     * result. The disabled and exception cases call back directly on the caller's thread; the
     * others call back from main-thread tasks.
     */
    public void segmentForBlur(final Bitmap bitmap, final SegmentCallback callback) {
        // Recycles the previous call's bitmaps, so a caller must be done with the last delivered
        // bitmap before calling again.
        for (Bitmap blurSeg : results) {
            if (blurSeg != null && !blurSeg.isRecycled()) {
                blurSeg.recycle();
            }
        }
        // A fresh array per call, captured by this call's tasks, keeps late results of an earlier
        // call out of the new call's slots; localDone is a one-element array so the lambdas can
        // set it.
        final Bitmap[] results = new Bitmap[2];
        this.results = results;
        final boolean[] localDone = new boolean[1];

        if (bitmap == null) {
            TaskRunner.runOnMainThread(() -> {
                callback.onSegmented(null, null, -1);
            });
            return;
        }

        try {
            // With the flag set only the local model runs and its result is delivered as soon as
            // it ends; no timeout is armed.
            if (ignoreBaidu) {
                EventLogger.logEvent("主编辑页面_模糊_智能模糊_失败");
                Log.d("SegHelper", "getBlurSeg: 仅用本地SDK ");
                mode = 1;
            } else {
                mode = 2;
            }
            if (!HumanSegmenter.getInstance().enabled) {
                if (callback != null) {
                    callback.onSegmented(null, null, 0);
                }
                return;
            }

            // The native call blocks, so local segmentation runs in the background and only its
            // result handling is posted to the main thread.
            TaskRunner.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final Bitmap seg = HumanSegmenter.getInstance().syncGetHumanSeg(bitmap, false);
                    TaskRunner.runOnMainThread(() -> {
                        results[0] = seg;
                        localDone[0] = true;
                        if (mode == 1) {
                            Log.d("SegHelper", "run: 使用自己的SDK");
                            if (callback != null) {
                                callback.onSegmented(results[0], null, 1);
                            }
                        } else if (results[1] != null) {
                            // Mode 2 with a PortraitSegmenter bitmap already stored means that
                            // path won, so the local bitmap is recycled; if neither has arrived
                            // yet it is kept for the 8-second check.
                            Log.d("SegHelper", "run: 自己的失去机会  回收bitmap");
                            if (results[0] != null && !results[0].isRecycled()) {
                                results[0].recycle();
                            }
                        }
                    });
                }
            });
            if (!ignoreBaidu) {
                // Started 16 ms after the local job; only a success stores into results[1], while
                // a failure just logs an event and leaves the slot null for the timeout.
                TaskRunner.runInBackgroundDelayed(() -> {
                    PortraitSegmenter.instance.segmentPortrait(bitmap, (success, status, result) -> TaskRunner.runOnMainThread(() -> {
                        if (!success) {
                            EventLogger.logEvent("主编辑页面_模糊_智能模糊_失败");
                        } else {
                            results[1] = result;
                            if (mode == 2) {
                                Log.d("SegHelper", "run: 使用百度的SDK");
                                EventLogger.logEvent("主编辑页面_模糊_智能模糊_成功");
                                if (callback != null) {
                                    callback.onSegmented(result, null, 2);
                                }
                            } else {
                                // Reached when the timeout already switched mode to 1 and chose
                                // the local path, so this bitmap is recycled and logged as a
                                // failure.
                                Log.d("SegHelper", "run: 百度的失去机会  回收bitmap");
                                if (result != null && !result.isRecycled()) {
                                    result.recycle();
                                }
                                EventLogger.logEvent("主编辑页面_模糊_智能模糊_失败");
                            }
                        }
                    }));
                }, 16);

                // Runs 8000 ms after the call; a stored PortraitSegmenter result resets the
                // counter, otherwise this call counts as a failure.
                TaskRunner.runOnMainThreadDelayed(() -> {
                    if (results[1] != null) {
                        Log.d("SegHelper", "getBlurSeg: 8秒后百度有结果");
                        failCount = 0;
                        ignoreBaidu = false;
                    } else {
                        // Switching to mode 1 first makes a later PortraitSegmenter success
                        // recycle its bitmap and a still-running local job deliver its own result.
                        mode = 1;
                        recordFailure();
                        if (results[0] != null) {
                            Log.d("SegHelper", "getBlurSeg: 8秒后自己的有结果");
                            if (callback != null) {
                                callback.onSegmented(results[0], null, 1);
                            }
                        } else {
                            Log.d("SegHelper", "getBlurSeg: 8秒后双方都没有结果");
                            // A local run still going calls back itself once it ends, now in
                            // mode 1.
                            if (localDone[0] && callback != null) {
                                // localDone true with results[0] null means the local model
                                // finished with nothing, so -1 is reported.
                                callback.onSegmented(null, null, -1);
                            }
                        }
                    }
                }, 8000);
            }
        } catch (Exception e) {
            // Exception and Error alike end in mode -1 on the caller's thread.
            Log.e("SegHelper", "getHumanOrBaiduSeg: " + e.getMessage());
            callback.onSegmented(null, null, -1);
        } catch (Error e) {
            callback.onSegmented(null, null, -1);
        }
    }

    /**
     * Reads the whole asset into one array sized by available(); returns null if the asset can't
     * be opened or read.
     */
    public byte[] readModelBytes() {
        byte[] buffer = null;
        try {
            InputStream is = MyApplication.appContext.getAssets().open("humanSeg/seg_4.bin");
            int length = is.available();
            buffer = new byte[length];
            is.read(buffer);
            is.close();
        } catch (Exception e) {

        }
        return buffer;
    }

    /**
     * Same as readModelBytes for the param asset; both are read again on every syncGetHumanSeg
     * call.
     */
    public byte[] readParamBytes() {
        byte[] buffer = null;
        try {
            InputStream is = MyApplication.appContext.getAssets().open("humanSeg/seg_4.param.bin");
            int length = is.available();
            buffer = new byte[length];
            is.read(buffer);
            is.close();
        } catch (Exception e) {

        }
        return buffer;
    }

    /**
     * Replaces the engine and its enabled flag; passing false makes both segmentForBlur and
     * syncGetHumanSeg return without segmenting.
     */
    public void setNcnn(Ncnn4J ncnn, boolean enabled) {
        this.ncnn = ncnn;
        this.enabled = enabled;
    }

    /**
     * Synchronized so only one native run at a time uses the shared engine. Returns null when the
     * input is null, the segmenter is disabled, the engine is null, or any Exception or Error is
     * thrown.
     */
    public synchronized Bitmap syncGetHumanSeg(Bitmap bitmap, boolean recycleOri) {
        Bitmap result = null;
        if (bitmap != null && this.enabled && ncnn != null) {
            try {
                // Drawing onto a black ARGB_8888 copy replaces transparent input pixels with black
                // before the native model sees them; the input itself is not changed.
                Bitmap merge = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvasInit = new Canvas(merge);
                canvasInit.drawColor(Color.BLACK);
                canvasInit.drawBitmap(bitmap, 0, 0, null);
                canvasInit.save();

                Log.e("SegHelper", "syncGetHumanSeg: 开始自家的");
                // 640 and 50 fill the target_size and threshold parameters of
                // Ncnn4J.HumanSegAlpha.
                Bitmap seg = ncnn.HumanSegAlpha(merge, readParamBytes(), readModelBytes(), 640, 50);
                Log.e("SegHelper", "syncGetHumanSeg: 结束自家的");
                ncnn.Release();//退出释放
                Log.e("SegHelper", "syncGetHumanSeg: 回收自家的");

                if (merge != bitmap) {
                    merge.recycle();
                }

                Paint xferPaint = new Paint();
                result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                // The input is copied into result before recycleOri may recycle it, so this order
                // must stay.
                canvas.drawBitmap(bitmap, 0, 0, xferPaint);
                if (recycleOri) {
                    bitmap.recycle();
                }
                // DST_OUT keeps result's colour and scales its alpha by one minus the mask alpha:
                // mask alpha 255 gives a transparent pixel, 0 leaves it unchanged, and 128 leaves
                // about half.
                xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawBitmap(seg, 0, 0, xferPaint);
                seg.recycle();
            } catch (Exception e) {
                Log.e("SegHelper", "syncGetHumanSeg: " + e.getMessage());
                if (result != null) {
                    result.recycle();
                    result = null;
                }
            } catch (Error e) {
                Log.e("SegHelper", "syncGetHumanSeg: " + e.getMessage());
                if (result != null) {
                    result.recycle();
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Every onSegmented call in segmentForBlur passes null for ret.
     */
    public interface SegmentCallback {
        public void onSegmented(Bitmap bitmap, SegmentResult ret, int mode);
    }

    public static class SegmentResult {
    }
}
