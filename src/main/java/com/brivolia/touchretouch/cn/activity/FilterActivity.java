/*
 * Runs the filter step of the editor: it loads a picture, lets the user pick a LUT filter from
 * grouped lists, set its strength, undo, redo or start over, and shows the result on a GL view.
 * onCreate calls initData, which builds the lists in initViews and posts loadImage; loadImage
 * decodes in the background and waits on textureLatch until onGlCreated has built the renderers.
 * showPreview then creates the base texture on the GL thread and sets textureReady, and from then
 * on sendTexture is how this class asks the view for a new drawFrame. Leaving goes through
 * handleBack, which either returns an image path to EditActivity or saves the project and moves on
 * through saveAndFinish to ResultActivity. State is shared with the FilterHelper and RetouchHelper
 * singletons, and flags such as pendingCapture and saveRequested are set on the main thread and
 * read on the GL or a background thread.
 */
package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.adapter.FilterGroupAdapter;
import com.brivolia.touchretouch.cn.adapter.FilterListAdapter;
import com.brivolia.touchretouch.cn.bean.Filter;
import com.brivolia.touchretouch.cn.bean.FilterGroup;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.ConfigManager;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.PurchaseDialog;
import com.brivolia.touchretouch.cn.dialog.PurchaseSuccessDialog;
import com.brivolia.touchretouch.cn.dialog.PurchaseSuccessDialog1;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.edit.FilterHelper;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.history.FilterPair;
import com.brivolia.touchretouch.cn.event.RespHolder;
import com.brivolia.touchretouch.cn.event.ResultCode;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.brivolia.touchretouch.cn.opengl.core.GlRenderer;
import com.brivolia.touchretouch.cn.opengl.egl.EglCore;
import com.brivolia.touchretouch.cn.opengl.core.LutRenderer;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.AdManager;
import com.prilaren.ad.listener.AdCallback;
import com.prilaren.analytics.EventLogger;
import com.prilaren.wechatpay.RecordPanel;
import com.prilaren.wechatpay.UserPrefs;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import lib.notch.Notch;
import lib.notch.NotchHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * As the VideoTextureView renderer, this class gets onGlCreated and drawFrame on the view's GL
 * thread, which is why GL work elsewhere is posted through surfaceView.postRunnable.
 */
public class FilterActivity extends DensityFixActivity implements VideoTextureView.Renderer {

    @BindView(R.id.intensitySeekBar)
    SeekBar intensitySeekBar;
    @BindView(R.id.rvGroups)
    RecyclerView rvGroups;

    private FilterGroupAdapter groupAdapter;
    @BindView(R.id.rvList)
    RecyclerView rvList;
    private FilterListAdapter listAdapter;
    /**
     * Set in initViews so that four and a half items fit across the screen after 50dp of margin;
     * for example, a 1080px screen at density 3 gives (1080 - 150) / 4.5 = 206px.
     */
    private int itemWidth;

    @BindView(R.id.container)
    RelativeLayout container;
    @BindView(R.id.ivImage)
    ImageView ivImage;

    /**
     * The largest frame with the image's aspect ratio that fits the container; surfaceView and
     * ivImage both get this size so the filtered and unfiltered views line up.
     */
    private FrameUtils.FloatRect layoutSize;

    /**
     * Looked up by the "projectId" extra; if it is null, loadImage treats the picture as
     * unloadable and closes the screen.
     */
    private Project project;
    /**
     * Not used for drawing; it is only passed on to ResultActivity.
     */
    private int type;
    private FilterHelper filterHelper;
    /**
     * Offscreen target sized to sourceBitmap, used only in drawFrame when a capture is pending.
     */
    private FrameBuffer frameBuffer;
    /**
     * Both renderers are created in onGlCreated on the GL thread and must not be used before then.
     */
    private LutRenderer lutRenderer;
    private GlRenderer overlayRenderer;
    /**
     * Wraps filterHelper.baseTexture and is created in showPreview; it is handed to sendTexture
     * each time a redraw is wanted.
     */
    private SurfaceTexture surfaceTexture;

    private LoadingDialog loadingDialog;
    /**
     * Path from the intent; it is decoded by loadImage and returned unchanged when the user leaves
     * without a filter and without saving.
     */
    private String imagePath;
    /**
     * Set on the main thread by handleBack and cleared by the next drawFrame, which then also
     * renders at bitmap size and reads the pixels back.
     */
    private boolean pendingCapture;
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    /**
     * drawFrame draws nothing until showPreview has created the base texture and set this on the
     * main thread.
     */
    boolean textureReady = false;
    /**
     * Counted down in onGlCreated; loadImage waits on it for up to ten seconds so that showPreview
     * never posts texture work before the renderers exist.
     */
    private CountDownLatch textureLatch = new CountDownLatch(1);
    /**
     * Set by redraw and returned to EditActivity as "redraw"; while it is set, a save without a
     * filter stores RetouchHelper's source bitmap instead of decoding imagePath.
     */
    private boolean redrawFlag = false;
    /**
     * Set when a filter is chosen or the strength slider is released, cleared by redraw, and
     * returned to EditActivity as "drawAgain".
     */
    private boolean drawAgainFlag = false;

    /**
     * Called from drawFrame on the GL thread (and with null when the unfiltered save cannot decode
     * the picture), so every UI step below is posted to the main thread. A null bitmap means the
     * capture failed: the dialog closes and a toast shows, but the screen stays open.
     */
    private void saveResult(Bitmap bitmap) {
        if (bitmap == null) {
            TaskRunner.runOnMainThread(() -> {
                saveRequested = false;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        // Built on the calling thread, the GL thread in the capture case; the name is a timestamp
        // in the hidden temp folder plus the project file ending.
        final String savePath = FileUtils.getSubDir(".temp") +
                FileUtils.getTimestamp() + ProjectState.projectEndName;
        TaskRunner.runOnMainThread(() -> {
            // The save button leads to storing the capture in the project and moving on to the
            // result screen; otherwise the capture is written to the temp file and its path goes
            // back to EditActivity.
            if (saveRequested) {
                saveRequested = false;
                project.saveProject(bitmap);
                project.saved = true;
                // The bitmap comes from captureBitmap, so this method owns it and frees it once it
                // has been written.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                saveAndFinish();
            } else {
                FileUtils.saveBitmap(bitmap, savePath);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Intent intent = new Intent(this, EditActivity.class);
                intent.putExtra("imagePath", savePath);
                intent.putExtra("redraw", redrawFlag);
                intent.putExtra("drawAgain", drawAgainFlag);
                Log.d("FilterActivity", "onDone: 传结果 " + redrawFlag + "  " + drawAgainFlag);
                // Both flags travel with the new path so EditActivity learns whether the user
                // started over and whether a filter or strength was applied.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    /**
     * There are three exits. A filter is active: the GL thread renders and captures it. No filter
     * but save was pressed: the picture (after starting over, the source) is saved. Otherwise the
     * unchanged image path goes back to EditActivity.
     */
    private void handleBack() {
        Filter currentFilter = filterHelper.currentFilter;
        if (currentFilter != null && currentFilter.id != -1) {
            // A filter with show state 1 needs VIP access; without it the purchase dialog opens
            // instead of a capture, and saveRequested is cleared so a later plain back press does
            // not save.
            if (currentFilter.getShowState() == 1 && !VipManager.hasAccess()) {
                //锁定的
                new Random();
                saveRequested = false;
                showPurchaseDialog();
                return;
            }
            // The flag must be set before sendTexture so that the frame it triggers is the one
            // that captures.
            pendingCapture = true;
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            // The dialog cannot be cancelled because saveResult, called from the GL thread, is
            // what dismisses it and finishes the screen.
            loadingDialog.setCancelable(false);
            surfaceView.sendTexture(surfaceTexture);
        } else if (saveRequested) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            TaskRunner.runInBackground(() -> {
                // Cleared on the background thread before the save, so a second tap starts a fresh
                // decision in handleBack.
                saveRequested = false;
                // Decoded at the project's temp size so the saved project matches the size the
                // filtered path would produce. After starting over, the source shown is saved, and
                // kept, as the edit screen still uses it.
                Bitmap bitmap = redrawFlag ? RetouchHelper.instance.sourceBitmap
                        : BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);
                if (bitmap == null) {
                    saveResult(null);
                    return;
                }
                project.saveProject(bitmap);
                project.saved = true;
                if (bitmap != RetouchHelper.instance.sourceBitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                TaskRunner.runOnMainThread(() -> {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    saveAndFinish();
                });
            });
        } else {
            // Neither a filter nor a save request: imagePath is returned unchanged, with the flags
            // telling EditActivity what happened.
            Intent intent = new Intent(this, EditActivity.class);
            intent.putExtra("imagePath", imagePath);
            intent.putExtra("redraw", redrawFlag);
            intent.putExtra("drawAgain", drawAgainFlag);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Starts over after the user confirms: the work bitmap goes back to RetouchHelper's source,
     * the filter state is reset, and the GL base texture is rebuilt from the source.
     */
    private void redraw() {
        RetouchHelper retouchHelper = RetouchHelper.instance;
        // The layout is refitted to the source only when the project's temp size differs from
        // ProjectState's size; applyBitmap also makes the source filterHelper's bitmap and frees
        // the previous one.
        if (project.tempHeight != ProjectState.projectHeight
                || project.tempWidth != ProjectState.projectWidth) {
            applyBitmap(retouchHelper.sourceBitmap);
        }
        ProjectState.applyProjectSize(project);
        redrawFlag = true;
        drawAgainFlag = false;

        filterHelper.reset();

        // The work bitmap is freed unless it is the source itself, since the source is kept and
        // becomes the new work bitmap.
        if (retouchHelper.workBitmap != retouchHelper.sourceBitmap
                && retouchHelper.workBitmap != null && !retouchHelper.workBitmap.isRecycled()) {
            retouchHelper.workBitmap.recycle();
        }
        retouchHelper.workBitmap = retouchHelper.sourceBitmap;
        ivImage.setImageBitmap(retouchHelper.sourceBitmap);

        // Uses whatever filter reset left as current, which updates the slider and asks for a
        // frame, then moves the list to that filter.
        applyFilter(filterHelper.currentFilter, false);
        scrollToFilter(filterHelper.currentFilter);

        // Loading a texture needs the GL context, so it runs on the GL thread, and only then is a
        // frame requested with the new base texture.
        surfaceView.postRunnable(new Runnable() {
            @Override
            public void run() {
                filterHelper.baseTexture = TextureUtils.loadTexture(RetouchHelper.instance.sourceBitmap, -1, false);
                surfaceView.sendTexture(surfaceTexture);
            }
        });
    }

    /**
     * Runs 160ms later on a background thread; it reads only the image bounds first to size the
     * layout, then decodes at the project's temp size.
     */
    private void loadImage() {
        TaskRunner.runInBackgroundDelayed(() -> {
            BitmapFactory.Options options = BitmapUtils2.readBounds(imagePath);
            // From bounds only, so no pixels are decoded yet; for example, a 4000x3000 picture
            // gives a ratio of 1.333.
            float ratio = (float) options.outWidth / options.outHeight;
            layoutSize = FrameUtils.fitCenterFrameByRatio(
                    container.getWidth(),
                    container.getHeight(),
                    ratio);
            // A missing project and a failed decode both leave sourceBitmap null, and
            // showLoadError then closes the screen.
            filterHelper.sourceBitmap = project == null ? null : BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);
            if (filterHelper.sourceBitmap == null) {
                showLoadError();
                return;
            }
            try {
                // Waits for onGlCreated; if the GL context is not up within ten seconds, the
                // screen closes with the error toast.
                boolean await = textureLatch.await(10, TimeUnit.SECONDS);
                if (!await) {
                    showLoadError();
                    return;
                }
                TaskRunner.runOnMainThread(this::showPreview);
            } catch (Exception e) {
            }
        }, 160);
    }

    /**
     * Makes the given bitmap the one shown and captured: it refits layoutSize to the bitmap's
     * ratio, frees filterHelper's previous bitmap unless it is the same object, and gives both
     * views the same centered size.
     */
    private void applyBitmap(Bitmap bitmap) {
        float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
        layoutSize = FrameUtils.fitCenterFrameByRatio(
                container.getWidth(),
                container.getHeight(),
                ratio);
        if (filterHelper.sourceBitmap != bitmap
                && filterHelper.sourceBitmap != null && !filterHelper.sourceBitmap.isRecycled()) {
            filterHelper.sourceBitmap.recycle();
        }
        filterHelper.sourceBitmap = bitmap;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                layoutSize.wInt(),
                layoutSize.hInt());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(params);
        ivImage.setLayoutParams(params);
    }

    /**
     * A visible item is selected at once; otherwise the list scrolls first and the item is
     * selected in a later main-thread task, after the scroll has been laid out. The group bar is
     * updated immediately in both cases.
     */
    private void scrollToPosition(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) rvList.getLayoutManager();
        if (position <= layoutManager.findLastVisibleItemPosition()
                && position >= layoutManager.findFirstVisibleItemPosition()) {
            groupAdapter.selectByFilterIndex(position);
            listAdapter.selectIndex(position);
        } else {
            layoutManager.scrollToPositionWithOffset(position, 0);
            groupAdapter.selectByFilterIndex(position);
            TaskRunner.runOnMainThread(() -> {
                listAdapter.selectIndex(position);
            });
        }
    }

    /**
     * The list position is found by equals in the adapter's filter list, which holds the filters
     * in group order.
     */
    private void scrollToFilter(Filter selected) {
        int index = listAdapter.getFilters().indexOf(selected);
        scrollToPosition(index);
    }

    /**
     * Only starts the purchase; the list is refreshed by onWeixinPay and updateVipState when their
     * events arrive.
     */
    private void showPurchaseDialog() {
        EventLogger.logEvent("主编辑页面_滤镜_内购弹窗");
        PurchaseDialog dialog = new PurchaseDialog(this);
        dialog.show();
        dialog.setOkListener(new PurchaseDialog.ActionListener() {
            @Override
            public void onAction() {
                EventLogger.logEvent("主编辑页面_滤镜_内购弹窗_去购买");
                VipManager.purchaseForever();
                dialog.dismiss();
            }
        });
        dialog.setCancelListener(() -> {
            EventLogger.logEvent("主编辑页面_滤镜_内购弹窗_关闭");
            dialog.dismiss();
        });
    }

    /**
     * Success flow for users who are not VIP according to UserPrefs: OK asks for a login, and
     * closing this dialog opens a second one that offers the login again.
     */
    private void showPurchaseSuccessDialog() {
        PurchaseSuccessDialog dialog = new PurchaseSuccessDialog(this);
        dialog.setOkListener(view -> RecordPanel.getInstance().requestLogin(false));
        dialog.setCancelListener(view -> showPurchaseSuccessDialog1());
        dialog.show();
    }


    private void showPurchaseSuccessDialog1() {
        PurchaseSuccessDialog1 dialog1 = new PurchaseSuccessDialog1(this);
        dialog1.setOkListener(view -> RecordPanel.getInstance().requestLogin(false));
        dialog1.show();
    }

    /**
     * Set only by the save button; it makes handleBack and saveResult save the project and go on
     * to ResultActivity, and it is cleared once that path is taken or refused.
     */
    private boolean saveRequested;

    /**
     * projectId lets ResultActivity load the saved project, and type is passed through from this
     * screen's intent.
     */
    private void openResultActivity() {
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("projectId", project.id);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * Any filter change marks the project unsaved. A real filter (id other than -1) shows the
     * slider; if the processor has not cached it yet, its working strength is reset to the
     * default, so lutPercent 0.75 shows as 75.
     */
    private void applyFilter(Filter filter, boolean scrollToPosition) {
        project.saved = false;
        if (scrollToPosition) {
            listAdapter.selectFilter(filter);
        }
        if (filter != null && filter.id != -1) {
            intensitySeekBar.setVisibility(View.VISIBLE);
            if (!filterHelper.processor.isCached(filter)) {
                filter.tmpLutPercent = filter.lutPercent;
            }
            // When the value changes, setProgress also fires the slider listener, which writes the
            // same strength back into currentFilter and asks for a frame.
            intensitySeekBar.setProgress((int) (filter.tmpLutPercent * 100));
        } else {
            // INVISIBLE rather than GONE, so the layout keeps the slider's space when no filter is
            // active.
            intensitySeekBar.setVisibility(View.INVISIBLE);
        }
        surfaceView.sendTexture(surfaceTexture);
    }

    /**
     * VIP users go straight to the result. For the others, a count of saves runs in a 24-hour
     * window, and an ad is offered on the 1st, 4th and 7th save in it.
     */
    private void saveAndFinish() {
        if (VipManager.hasAccess()) {
            openResultActivity();
            return;
        }
        long time = System.currentTimeMillis();
        long lastTime = SpUtil.getInstance().getDefault().getLong("lastPopAdTime", 0);
        // lastPopAdTime marks the start of the window, not the last ad; once more than 24 hours
        // have passed, the next save opens a new window and resets the count.
        if (time - lastTime > 24 * 60 * 60 * 1000) {
            SpUtil.getInstance().getDefault().putLong("lastPopAdTime", time);
            SpUtil.getInstance().getDefault().putInt("saveTime", 0);
        }

        int saveTime = SpUtil.getInstance().getDefault().getInt("saveTime", 0) + 1;
        SpUtil.getInstance().getDefault().putInt("saveTime", saveTime);

        // For example, saves 1 to 8 in one window offer an ad at 1, 4 and 7; if showPopAd returns
        // false, the result screen opens at once instead of waiting for onAdClosed.
        if (saveTime == 1 || saveTime == 4 || saveTime == 7) {
            boolean showAd = AdManager.getInstance().showPopAd(container, null, new AdCallback() {
                @Override
                public void onAdClosed() {
                    openResultActivity();
                }
            });
            if (!showAd) {
                openResultActivity();
            }
        } else {
            openResultActivity();
        }
    }

    /**
     * Called from loadImage's background thread, so all UI work is moved to the main thread; the
     * screen ends with RESULT_CANCELED.
     */
    private void showLoadError() {
        runOnUiThread(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /**
     * The none filter has no group and returns null, as does a filter found in no group; otherwise
     * the first group containing it by equals is returned.
     */
    private FilterGroup findGroup(Filter filter) {
        if (filter.equals(Filter.getNoneFilter())) {
            return null;
        }
        for (FilterGroup group : filterHelper.filterGroups) {
            if (group.filters.contains(filter)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Must run on the GL thread with the capture frame buffer bound. It reads width*height*4 RGBA
     * bytes, for example 3,200,000 bytes for 1000x800.
     */
    private Bitmap captureBitmap() {
        int width = filterHelper.sourceBitmap.getWidth();
        int height = filterHelper.sourceBitmap.getHeight();
        ByteBuffer frameData = ByteBuffer.allocateDirect(width * height * 4);
        frameData.position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frameData);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(frameData);
        // glReadPixels returns rows from the bottom up; a 180° turn followed by a horizontal flip
        // amounts to a vertical flip, which puts the picture upright.
        final Bitmap temp = BitmapUtils2.rotateBitmap(bitmap, 180);
        Bitmap result = BitmapUtils2.flipHorizontal(temp);
        if (temp != null && !temp.isRecycled()) {
            temp.recycle();
        }
        return result;
    }

    /**
     * The renderer is set first so GL callbacks reach this activity. The loading dialog stays up
     * until showPreview or showLoadError dismisses it.
     */
    private void initData() {
        surfaceView.setRenderer(this);
        filterHelper = FilterHelper.instance;
        filterHelper.init();
        frameBuffer = new FrameBuffer();
        imagePath = getIntent().getStringExtra("imagePath");
        long projectId = getIntent().getLongExtra("projectId", 0);
        project = DataManager.getInstance().findProject(projectId);
        type = getIntent().getIntExtra("type", 0);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        initViews();
        // Posted to the container so its width and height are read after layout rather than as
        // zero.
        container.post(this::loadImage);
    }


    private void initViews() {
        // The width subtracts 50dp before dividing, so 4.5 items fill the rest of the screen.
        itemWidth = (int) ((MyApplication.screenWidth - DisplayUtils.dpToPx(50)) / 4.5f);
        // The groups are copied, and all their filters are flattened in group order; a list index
        // can then be mapped to its group by summing the group sizes.
        filterHelper.filterGroups = new ArrayList<>(ConfigManager.getInstance().getFilterGroups());
        List<Filter> allFilters = new ArrayList<>();
        for (FilterGroup group : filterHelper.filterGroups) {
            allFilters.addAll(group.filters);
        }
        groupAdapter = new FilterGroupAdapter();
        groupAdapter.setOnGroupClickListener(group -> {
            // The first list position of the clicked group is the sum of the sizes of the groups
            // before it; with groups of 5, 8 and 6, the third starts at 13.
            int position = 0;
            for (FilterGroup g : filterHelper.filterGroups) {
                if (g == group) {
                    break;
                }
                position += g.filters.size();
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager) rvList.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(position, 0);
        });
        groupAdapter.setGroups(filterHelper.filterGroups);
        filterHelper.filters = new ArrayList<>();
        filterHelper.filters.addAll(allFilters);
        listAdapter = new FilterListAdapter(itemWidth);
        listAdapter.setOnFilterSelectListener(new FilterListAdapter.FilterSelectListener() {
            @Override
            public void onFilterSelected(Filter filter) {
                if (filter != null) {
                    drawAgainFlag = true;
                    // addFilter is given the new filter while currentFilter still holds the
                    // previous one; currentFilter and the group are updated only after it.
                    filterHelper.addFilter(filter);
                    filterHelper.currentFilter = filter;
                    filterHelper.currentGroup = findGroup(filterHelper.currentFilter);
                    if (filterHelper.currentGroup != null) {
                        EventLogger.logEvent("主编辑页面_滤镜_" + filterHelper.currentGroup.category);
                    }
                    applyFilter(filter, false);
                }
            }
        });
        listAdapter.setFilters(filterHelper.filters);
        rvGroups.setHasFixedSize(true);
        rvGroups.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvList.setHasFixedSize(true);
        rvList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvGroups.setAdapter(groupAdapter);
        rvList.setAdapter(listAdapter);
        ((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);

        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                    int index = llm.findLastVisibleItemPosition();
                    groupAdapter.selectByFilterIndex(index);
                    rvGroups.scrollToPosition(groupAdapter.getSelectedPosition());
                }
            }
        });
    }

    /**
     * Called from showPreview, so the history callbacks and the slider work only once the preview
     * is being set up.
     */
    private void initListeners() {
        filterHelper.listener = new FilterHelper.FilterHistoryListener() {
            @Override
            public void onStackChanged(boolean undoEmpty, boolean redoEmpty) {
                // Views are touched only on the main thread, whatever thread FilterHelper reports
                // from.
                runOnUiThread(() -> {
                    // A button is marked selected while its action is available.
                    ivRedo.setSelected(!redoEmpty);
                    ivUndo.setSelected(!undoEmpty);
                });
            }

            @Override
            public void onUndo(FilterPair pair) {
                // Undo makes the pair's second filter current, and redo makes its first one
                // current.
                filterHelper.currentFilter = pair.second;
                filterHelper.currentGroup = findGroup(filterHelper.currentFilter);
                applyFilter(pair.second, false);
                intensitySeekBar.setProgress((int) (pair.second.tmpLutPercent * 100));
                scrollToFilter(filterHelper.currentFilter);
            }

            @Override
            public void onRedo(FilterPair pair) {
                filterHelper.currentFilter = pair.first;
                filterHelper.currentGroup = findGroup(filterHelper.currentFilter);
                intensitySeekBar.setProgress((int) (pair.first.tmpLutPercent * 100));
                applyFilter(pair.first, false);
                scrollToFilter(filterHelper.currentFilter);
            }
        };
        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            Filter backupFilter;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 to 100 becomes a strength of 0 to 1, so 40 gives 0.4, and each change
                // asks for a new frame.
                filterHelper.currentFilter.tmpLutPercent = progress / 100f;
                surfaceView.sendTexture(surfaceTexture);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (filterHelper.currentFilter == null) {
                    filterHelper.currentFilter = Filter.getNoneFilter();
                }
                // A copy taken before the drag, so the history can store the strength from before
                // and after; with no filter, the none filter is made current first.
                backupFilter = new Filter(filterHelper.currentFilter);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                drawAgainFlag = true;
                // One history entry per drag, made when the finger lifts, rather than one for each
                // progress step.
                filterHelper.applyFilter(filterHelper.currentFilter, backupFilter);
                backupFilter = null;
            }
        });
        ivCompare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any event other than UP or CANCEL shows the unfiltered image, so the original
                // stays visible while the button is held.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    surfaceView.setVisibility(View.VISIBLE);
                    ivImage.setVisibility(View.INVISIBLE);
                } else {
                    surfaceView.setVisibility(View.INVISIBLE);
                    ivImage.setVisibility(View.VISIBLE);
                }
                // Returning true consumes the whole gesture, so UP and CANCEL reach this listener.
                return true;
            }
        });
    }

    @BindView(R.id.ivRedo)
    ImageView ivRedo;
    @BindView(R.id.ivUndo)
    ImageView ivUndo;
    @BindView(R.id.ivCompare)
    ImageView ivCompare;

    @BindView(R.id.topLayout)
    LinearLayout topLayout;

    /**
     * The buttons are bound by ButterKnife in onCreate.
     */
    @OnClick({R.id.ivUndo, R.id.ivRedo,
            R.id.ivSave, R.id.ivHome, R.id.ivTutorial, R.id.ivReDraw, R.id.ivLast})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ivUndo:
                filterHelper.undo();
                break;
            case R.id.ivRedo:
                filterHelper.redo();
                break;
            case R.id.ivTutorial:
                startActivity(new Intent(this, GuideActivity.class));
                break;
            case R.id.ivReDraw:
                TipsDialog dialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                dialog.show();
                dialog.setOkListener(() -> {
                    redraw();
                    dialog.dismiss();
                });
                break;
            case R.id.ivLast:
                // Confirming logs the current group's category, if there is one, before leaving
                // through the same path as the back key.
                if (filterHelper.currentGroup != null) {
                    EventLogger.logEvent("主编辑页面_滤镜_" + filterHelper.currentGroup.category + "_确定");
                }
                handleBack();
                break;
            case R.id.ivHome:
                // Leaving for the home screen asks first when there are unsaved changes; this
                // activity is not finished on either branch.
                if (!project.saved) {
                    TipsDialog tipsDialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                    tipsDialog.show();
                    tipsDialog.setOkListener(() -> {
                        Intent intent = new Intent(this, MainActivity.class);
                        tipsDialog.dismiss();
                        startActivity(intent);
                    });
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
                break;
            case R.id.ivSave:
                // The flag must be set before handleBack, which reads it to choose the save path.
                saveRequested = true;
                handleBack();
                break;
        }
    }

    /**
     * Runs on the main thread after loadImage. The unfiltered bitmap goes into ivImage for the
     * compare button, and the texture work is posted to the GL thread 48ms later.
     */
    private void showPreview() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                layoutSize.wInt(),
                layoutSize.hInt());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(params);
        ivImage.setLayoutParams(params);
        ivImage.setImageBitmap(filterHelper.sourceBitmap);
        // The base texture and its SurfaceTexture are made on the GL thread; textureReady is then
        // set back on the main thread before the first frame is requested and the dialog
        // dismissed.
        surfaceView.postRunnableDelayed(() -> {
            // 创建纹理
            filterHelper.baseTexture = TextureUtils.loadTexture(filterHelper.sourceBitmap, -1, false);
            // 创建SurfaceTexture
            surfaceTexture = new SurfaceTexture(filterHelper.baseTexture);
            TaskRunner.runOnMainThread(() -> {
                textureReady = true;
                surfaceView.sendTexture(surfaceTexture);
                loadingDialog.dismiss();
            });
        }, 48);
        initListeners();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {

    }

    /**
     * Draws the base texture directly when there is no filter; otherwise it renders the LUT pass
     * into lutFrameBuffer at view size and draws that texture to the screen, and when a capture is
     * pending it also draws it at bitmap size and reads it back.
     */
    @Override
    public void drawFrame(SurfaceTexture surfaceTexture) {
        if (!textureReady) return;
        Filter currentFilter = filterHelper.currentFilter;
        // An id of -1 is the none filter, and no LUT pass or capture is done for it.
        if (currentFilter == null || currentFilter.id == -1) {
            overlayRenderer.draw(null, null, GlBuffers.FLIP_TEXTURE_BUFFER, null, filterHelper.baseTexture);
            return;
        }
        float lutPercent = 0;
        int blendType = 0;
        float lutGrain = 0;
        int lutTextureId = -1;
        if (currentFilter != null) {
            // The blend mode is the ordinal of the filter's type, or 0 when there is none.
            blendType = currentFilter.type != null ? currentFilter.type.ordinal() : 0;
            // The same rule as in applyFilter: a filter the processor has not cached is drawn at
            // its default strength.
            if (!filterHelper.processor.isCached(currentFilter)) {
                currentFilter.tmpLutPercent = currentFilter.lutPercent;
            }
            lutPercent = currentFilter.tmpLutPercent;
            lutTextureId = filterHelper.processor.loadTexture(currentFilter.getImagePath(), currentFilter.scaleType,
                    surfaceView.getWidth(), surfaceView.getHeight(), false);
            lutGrain = currentFilter.lutGrain;
        }
        filterHelper.lutFrameBuffer.bind(surfaceView.getWidth(), surfaceView.getHeight());
        // 渲染LUT
        GLES20.glViewport(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        // The LUT pass goes into lutFrameBuffer's target. Its output texture is then drawn to the
        // screen.
        lutRenderer.draw(null, null, GlBuffers.FLIP_TEXTURE_BUFFER, null,
                filterHelper.baseTexture, lutTextureId, lutPercent, lutGrain, blendType, true);
        filterHelper.lutFrameBuffer.unbind();
        // 绘制到屏幕
        overlayRenderer.draw(null, null, null, null, filterHelper.lutFrameBuffer.getTexture());
        // The LUT output has the view's size; it is stretched here into a target of the bitmap's
        // size, so the saved picture has sourceBitmap's pixel dimensions.
        if (pendingCapture) {
            pendingCapture = false;
            // 截取纹理
            frameBuffer.bind(filterHelper.sourceBitmap.getWidth(), filterHelper.sourceBitmap.getHeight());
            GLES20.glViewport(0, 0, filterHelper.sourceBitmap.getWidth(), filterHelper.sourceBitmap.getHeight());
            overlayRenderer.draw(null, null, null, null, filterHelper.lutFrameBuffer.getTexture());
            // The pixels are read while frameBuffer is still bound, and the frame buffer is
            // unbound only after that.
            saveResult(captureBitmap());
            frameBuffer.unbind();
        }
    }


    @Override
    public void onFrameEnd() {
    }

    /**
     * Runs on the GL thread, so the renderers are created here. The latch is counted down only
     * while it is still open, so a later call rebuilds the renderers without touching the latch.
     */
    @Override
    public void onGlCreated(EglCore glSurface) {
        lutRenderer = new LutRenderer();
        overlayRenderer = new GlRenderer();
        if (textureLatch != null && textureLatch.getCount() > 0) {
            textureLatch.countDown();
        }
    }

    /**
     * Back follows the same exit as the confirm button and does not call super, so handleBack
     * alone decides how the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (filterHelper.currentGroup != null) {
            EventLogger.logEvent("主编辑页面_滤镜_" + filterHelper.currentGroup.category + "_确定");
        }
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        ButterKnife.bind(this);
        // The registration delivers the purchase events to onWeixinPay and updateVipState, and
        // onDestroy removes it.
        EventBus.getDefault().register(this);

        NotchHelper.getInstance().setDisplayInNotch(this);
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo info) {
                Log.i("FilterActivity", "Is this screen notch? " + info.hasNotch);
                if (info.hasNotch) {
                    // The top bar is moved below the notch; with several notch rectangles, the
                    // last one sets the margin.
                    for (Rect rect : info.notchRects) {
                        Log.i("FilterActivity", "notch screen Rect =  " + rect.toShortString());

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                        params.topMargin = rect.bottom;
                        topLayout.setLayoutParams(params);
                    }
                }
            }
        });


        initData();

    }

    /**
     * Releases FilterHelper, the renderers, the frame buffer, the view's GL side and the
     * SurfaceTexture before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        filterHelper.release();
        if (lutRenderer != null) {
            lutRenderer.release();
        }
        if (frameBuffer != null) {
            frameBuffer.release();
        }
        if (surfaceView != null) {
            surfaceView.sendRelease();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (overlayRenderer != null) {
            overlayRenderer.release();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinPay(RespHolder holder) {
        BaseResp resp = holder.resp;
        // An errCode of 0 is success in the WeChat SDK; the list is refreshed so lock states can
        // change, and the success dialog shows only when UserPrefs does not yet report VIP.
        if (resp != null && resp.errCode == 0) {
            Log.d("FilterActivity", "onWeixinPay: 购买成功");
            listAdapter.notifyDataSetChanged();
            if (!UserPrefs.isVip()) {
                showPurchaseSuccessDialog();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateVipState(ResultCode resultCode) {
        // Only code 1000 together with VIP access refreshes the list, so locked filters can be
        // redrawn as open.
        if (resultCode.getCode() == 1000 && VipManager.hasAccess()) {
            Log.d("FilterActivity", "updateVipState: 升级VIP");
            EventLogger.logEvent("主编辑页面_滤镜_内购弹窗_成功");
            listAdapter.notifyDataSetChanged();
        }
    }

}
