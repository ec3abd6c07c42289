/*
 * Shows the finished project image and lets the user save it to the album, share it or send it to
 * a share target, with a watermark drawn in whenever VipManager.hasAccess() is false. onCreate
 * loads the Project by id from saved state or the intent, then layoutPreview waits for tabContent
 * to be measured before sizing the preview and watermark views. Each save or share decodes the
 * image on a background thread, builds a watermark with createScaledWatermark when needed, and
 * posts UI work back to the main thread. EventBus events for login, payment responses and
 * ResultCode 1000 refresh isPro and the watermark views. pendingAction records which watermark
 * button started a purchase, and the preference counters FreeRateCancelCount and ShowRateUsTimes
 * decide which rating dialog may appear.
 */
package com.brivolia.touchretouch.cn.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import lib.notch.Notch;
import lib.notch.NotchHelper;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.data.PathManager;
import com.brivolia.touchretouch.cn.dialog.FreeRateDialog;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.PurchaseDialog;
import com.brivolia.touchretouch.cn.dialog.PurchaseSuccessDialog;
import com.brivolia.touchretouch.cn.dialog.PurchaseSuccessDialog1;
import com.brivolia.touchretouch.cn.dialog.StarRateDialog;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.event.IndexedFlag;
import com.brivolia.touchretouch.cn.event.RespHolder;
import com.brivolia.touchretouch.cn.event.ResultCode;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.LanguageUtil;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.analytics.EventLogger;
import com.prilaren.feedback.FeedbackManager;
import com.prilaren.share.ShareHelper;
import com.prilaren.wechatpay.RecordPanel;
import com.prilaren.wechatpay.UserPrefs;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResultActivity extends DensityFixActivity implements StarRateDialog.StarSelectListener{
    /**
     * Read from the intent extra "type" in onCreate; only 1, 2 and 3 log an entry event, and other
     * values log nothing.
     */
    int entryType = 0;
    /**
     * Cleared to 0 when the purchase dialog is cancelled; updateVipState reads it to choose which
     * purchase-success event to log.
     */
    int pendingAction = 0;   //1  预览水印    2去水印
    /**
     * All views are bound by ButterKnife.bind in onCreate and must not be touched before that
     * call.
     */
    @BindView(R.id.container) View container;
    @BindView(R.id.tabContent) View tabContent;
    @BindView(R.id.ivResult) ImageView ivResult;
    @BindView(R.id.ivWatermark) ImageView ivWatermark;
    @BindView(R.id.ivWatermarkDelete) ImageView ivWatermarkDelete;
    @BindView(R.id.btnSave) View btnSave;
    @BindView(R.id.btnRemoveWatermark) View btnRemoveWatermark;
    @BindView(R.id.topBar) RelativeLayout topBar;

    /**
     * Set in onCreate; if no project matches the id, onCreate finishes before any handler can run.
     */
    private Project project;
    /**
     * Filled by layoutPreview once tabContent has a size; saveToAlbum divides the 10dp watermark
     * offset by its width and height.
     */
    private FrameUtils.FloatRect layoutInfo;

    /**
     * Set only after a save succeeds, so repeated saves skip the write; reset by updateVipState
     * when access is gained, so the next save writes a copy without a watermark; clickHome uses it
     * to decide whether to warn.
     */
    private boolean saved;

    /**
     * Copy of VipManager.hasAccess() taken at the last updateWatermarkVisibility call;
     * layoutPreview reads it to pick the first visibility.
     */
    private boolean isPro;

    /**
     * Decoded once in onCreate and used as the source by createScaledWatermark; callers recycle a
     * scaled copy only when it is a different object, so this source stays usable.
     */
    private Bitmap watermarkBitmap;

    /**
     * Created only by showStarRateDialogIfNeeded; onStarSelected dismisses it.
     */
    private StarRateDialog starRateDialog;

    private FreeRateDialog freeRateDialog;

    /**
     * Opens the store URL from LanguageUtil with ACTION_VIEW in a new task.
     */
    private void openAppStore(Activity activity) {
        Uri uri = Uri.parse(LanguageUtil.getStoreUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Skips null and already recycled bitmaps, so it is harmless to call twice on the same bitmap.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Offers the incentive rating dialog only while FreeRateCancelCount is 0 or 1; for -1, 2 or
     * more it goes straight to the purchase dialog.
     */
    private void showFreeRateDialog() {
        int cancelCount = SpUtil.getInstance().getDefault().getInt("FreeRateCancelCount", 0);
        Log.d("ResultActivity", "removeWatermark: 评星引导 "+cancelCount);
        // Example: a stored count of 1 shows the rating dialog; a count of 100 (written after
        // rating) or -1 skips it.
        if (cancelCount != -1 && cancelCount <= 1) {
            freeRateDialog = new FreeRateDialog(this);
            freeRateDialog.setListener(new FreeRateDialog.RateCallback() {
                @Override
                public void onRate() {
                    freeRateDialog.dismiss();
                    openAppStore(ResultActivity.this);
                    // Storing 100 puts the count outside the 0..1 window, so this dialog is not
                    // offered again, and showStarRateDialogIfNeeded also stops showing its dialog.
                    SpUtil.getInstance().getDefault().putInt("FreeRateCancelCount", 100);
                    // After 5000 ms the callback grants a 7-day trial, refreshes the watermark
                    // views and starts GlobalDialogActivity with type ThanksRating; the
                    // application context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                    TaskRunner.runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VipManager.startFreeTrial(7);
                            updateWatermarkVisibility(true);
                            Intent mIntent = new Intent(MyApplication.appContext, GlobalDialogActivity.class);
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mIntent.putExtra("type", "ThanksRating");
                            MyApplication.appContext.startActivity(mIntent);
                            EventLogger.log("保存页_激励性评星_确定_解锁成功");
                        }
                    },5000);

                }

                @Override
                public void cancel() {

                }
            });
            freeRateDialog.show();
            // If show() did not leave the dialog on screen, the purchase dialog is shown instead,
            // so the tap still gets a response.
            if (!freeRateDialog.isShowing()){
                showPurchaseDialog();
            }
        } else {
            showPurchaseDialog();
        }
    }
    /**
     * Writes the image to the DCIM folder in the background, then shows the rating check, hides
     * the loader and shows the success toast on the main thread.
     */
    private void saveToAlbum() {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        TaskRunner.runInBackground(() -> {
            if (!saved) {
                // The millisecond timestamp in the name makes each successful save a new file
                // rather than an overwrite.
                final String dstPath = PathManager.getInstance().getDcimPath() + System.currentTimeMillis() + ProjectState.projectEndName;
                try {
                    Bitmap origin = BitmapUtils2.decodeFileToSize(project.getImagePath(), project.tempWidth, project.tempHeight, false);
                    // With access the decoded image is written unchanged; otherwise a watermark is
                    // added if the image is large enough.
                    if(VipManager.hasAccess()) {
                        BitmapUtils2.saveBitmapAndScan(this, origin, dstPath);
                    }else {
                        Bitmap watermarkFinal = createScaledWatermark(origin.getWidth(), origin.getHeight());
                        // The watermark goes in at an offset of 10dp taken as a fraction of the
                        // preview size; if dpToPx(10) is 30 and the preview is 900 px wide, the x
                        // fraction is 30/900 ≈ 0.033.
                        if (watermarkFinal != null) {
                            // save watermark
                            Bitmap watermark = BitmapUtils2.drawWatermarkAt(
                                    origin,
                                    watermarkFinal,
                                    1f * DisplayUtils.dpToPx(10)/ layoutInfo.wInt(),
                                    1f * DisplayUtils.dpToPx(10) / layoutInfo.hInt());
                            BitmapUtils2.saveBitmapAndScan(this, watermark, dstPath);
                            recycleBitmap(watermark);
                        } else {
                            BitmapUtils2.saveBitmapAndScan(this, origin, dstPath);
                        }
                        // Bitmap.createScaledBitmap can return its source when the size matches,
                        // so this check keeps the shared watermarkBitmap from being recycled.
                        if (watermarkFinal != watermarkBitmap) {
                            recycleBitmap(watermarkFinal);
                        }
                    }
                    // Not reached when the catch block runs, so a failed save leaves saved false
                    // and the next tap tries again.
                    saved = true;
                    recycleBitmap(origin);
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Any failure in decoding, drawing or writing falls back to copying the stored
                    // image file as it is to the same path.
                    BitmapUtils2.copyFileAndScan(this, project.getImagePath(), dstPath);
                }
            }
            // Runs whether or not a write happened, so a repeat save only shows the toast and the
            // rating check again.
            TaskRunner.runOnMainThread(() -> {
                showStarRateDialogIfNeeded();
                loadingDialog.dismiss();
                ToastUtils.showCustomToastRes(R.string.Successfully_Saved);
            });
        });
    }

    /**
     * OK starts VipManager.purchaseForever(); updateVipState handles the ResultCode event that
     * follows. Cancel only closes the dialog.
     */
    private void showPurchaseDialog() {
        PurchaseDialog purchaseDialog = new PurchaseDialog(this);
        purchaseDialog.show();

        purchaseDialog.setOkListener(new PurchaseDialog.ActionListener() {
            @Override
            public void onAction() {
                VipManager.purchaseForever();
                purchaseDialog.dismiss();
            }
        });

        purchaseDialog.setCancelListener(new PurchaseDialog.ActionListener() {
            @Override
            public void onAction() {
                // Clearing the flag keeps a later change in access from being logged as a success
                // of this watermark flow.
                pendingAction = 0;
                purchaseDialog.dismiss();
            }
        });
    }

    /**
     * OK asks RecordPanel for a login; cancel opens a second success dialog that offers the same
     * login.
     */
    private void showPurchaseSuccessDialog() {
        PurchaseSuccessDialog purchaseSuccessDialog = new PurchaseSuccessDialog(this);
        purchaseSuccessDialog.setOkListener(view -> {
            RecordPanel.getInstance().requestLogin(false);
        });
        purchaseSuccessDialog.setCancelListener(view -> {
            showSecondPurchaseSuccessDialog();
        });
        purchaseSuccessDialog.show();
    }

    private void showSecondPurchaseSuccessDialog() {
        PurchaseSuccessDialog1 purchaseSuccessDialog = new PurchaseSuccessDialog1(this);
        purchaseSuccessDialog.setOkListener(view -> {
            RecordPanel.getInstance().requestLogin(false);
        });
        purchaseSuccessDialog.show();
    }

    private void layoutPreview() {
        Glide.with(this)
                .load(project.getImagePath())
                .apply(new RequestOptions().signature(new ObjectKey(project.editTime)));

        // post() waits until tabContent has been laid out, so its width and height are real sizes
        // and not 0.
        tabContent.post(() -> {
            TaskRunner.runOnMainThread(() -> {
                float tabWidth = tabContent.getWidth();
                float tabHeight = tabContent.getHeight();

                // Finds the frame inside tabContent that matches the image's aspect ratio
                // tempWidth / tempHeight.
                layoutInfo = FrameUtils.fitCenterFrameByRatio(tabWidth,
                        tabHeight,
                        1f * project.tempWidth / project.tempHeight);
                // scale
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivWatermark.getLayoutParams();
                float ratioW = 1f * layoutInfo.width / tabContent.getWidth();
                float ratioH = 1f * layoutInfo.height / tabContent.getHeight();
                // Example: a 1000x750 frame in a 1000x1500 tab gives ratioW 1, ratioH 0.5, ratioWH
                // 0.5, so a 200x80 watermark view stays 200x80 (×0.5×2) and its bottom margin
                // halves.
                float ratioWH = Math.min(ratioW, ratioH);
                // Scales from the view's current size, so a second run of this block would scale
                // it again; onCreate calls it once.
                lp.height = (int) (1f * ivWatermark.getHeight() * ratioWH * 2);
                lp.width = (int) (1f * ivWatermark.getWidth() * ratioWH * 2);
                // The float product is cast back to int, which truncates the margin.
                lp.bottomMargin *= ratioH;
                lp.rightMargin *= ratioW;
                ivWatermark.setLayoutParams(lp);

                // Decodes the image on the main thread at the project's stored size and shows it
                // in a view sized to the frame.
                Bitmap bitmap = BitmapUtils2.decodeFileScaled(project.getImagePath(), project.tempWidth, project.tempHeight);
                RelativeLayout.LayoutParams lpLayout = (RelativeLayout.LayoutParams) ivResult.getLayoutParams();
                lpLayout.width = layoutInfo.wInt();
                lpLayout.height = layoutInfo.hInt();
                ivResult.setLayoutParams(lpLayout);
                ivResult.setImageBitmap(bitmap);

                // isPro here is the value from the most recent updateWatermarkVisibility call.
                if (isPro) {
                    ivWatermark.setVisibility(View.GONE);
                    ivWatermarkDelete.setVisibility(View.GONE);
                    btnRemoveWatermark.setVisibility(View.GONE);
                }else{
                    ivWatermark.setVisibility(View.VISIBLE);
                    ivWatermarkDelete.setVisibility(View.VISIBLE);
                    btnRemoveWatermark.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /**
     * needUpdate false changes only isPro and the remove button; true also shows or hides the two
     * watermark images, using INVISIBLE so they keep their layout space.
     */
    private void updateWatermarkVisibility(boolean needUpdate){
        if (VipManager.hasAccess()) {
            isPro = true;
            if(needUpdate) {
                ivWatermark.setVisibility(View.INVISIBLE);
                ivWatermarkDelete.setVisibility(View.INVISIBLE);
            }
            btnRemoveWatermark.setVisibility(View.GONE);
        } else {
            isPro = false;
            if(needUpdate) {
                ivWatermark.setVisibility(View.VISIBLE);
                ivWatermarkDelete.setVisibility(View.VISIBLE);
            }
            btnRemoveWatermark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first onResume leaves the watermark images to layoutPreview; later resumes, such as a
     * return from the store or payment screens, set them again from current access.
     */
    private boolean firstResume = true;

    /**
     * Keeps the project id so a recreated activity can reload it; onCreate removes the id from the
     * intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (project != null) {
            outState.putLong("projectId", project.id);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result);
        ButterKnife.bind(this);

        // Unregistered in onDestroy, which still runs when onCreate finishes early after this
        // point.
        EventBus.getDefault().register(this);

        NotchHelper.getInstance().setDisplayInNotch(this);
        //适配刘海屏  给TopBar 加一个Margin 值
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo info) {
                Log.i("ResultActivity", "Is this screen notch? "+info.hasNotch);
                if (info.hasNotch) {
                    // Each notch rect sets the top bar's top margin to that rect's bottom edge, so
                    // with several rects the last one wins.
                    for (Rect rect :info.notchRects) {
                        Log.i("ResultActivity", "notch screen Rect =  "+rect.toShortString());
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)topBar.getLayoutParams();
                        layoutParams.topMargin = rect.bottom;
                        Log.d("ResultActivity", "onResult: 調整大小 "+ rect.bottom);
                        topBar.setLayoutParams(layoutParams);
                    }
                }
            }
        });
        // Saved state wins over the intent; with neither, the id defaults to 0.
        long projectId = savedInstanceState != null
                ? savedInstanceState.getLong("projectId", 0)
                : getIntent().getLongExtra("projectId", 0);
        // After this a recreated instance gets the id only from onSaveInstanceState.
        getIntent().removeExtra("projectId");

        project = DataManager.getInstance().findProject(projectId);
        if (project == null) {
            ToastUtils.showToastText("Project error.");
            finish();
            return;
        }

        entryType = getIntent().getIntExtra("type", 0);
        if (entryType == 1) {
            EventLogger.log("保存页_进入_相机");
        } else if (entryType == 2) {
            EventLogger.log("保存页_进入_相册");
        }else if(entryType == 3){
            EventLogger.log("保存页_进入_最近项目");
        }

        // Copies the project size into the ProjectState statics and back into the project through
        // updateWidthHeight.
        ProjectState.imageWidth = project.tempWidth;
        ProjectState.imageHeight = project.tempHeight;
        project.updateWidthHeight(ProjectState.imageWidth, ProjectState.imageHeight);

        // getResources() here goes through the override below that sets fontScale.
        watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark_photoretouch);

        loadPreview();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The save button's bottom margin is reset to 56dp on every resume.
        super.onResume();

        if(firstResume) {
            updateWatermarkVisibility(false);
            firstResume = false;
        }else{
            updateWatermarkVisibility(true);
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnSave.getLayoutParams();
        lp.bottomMargin = DisplayUtils.dpToPx(56);
        btnSave.requestLayout();
    }

    private void loadPreview() {
        layoutPreview();
    }

    @OnClick(R.id.ivBack)
    void clickBack() {
        finish();
    }

    @OnClick(R.id.ivHome)
    void clickHome() {
        EventLogger.log("保存页_首页");

        // Save runs clickSave and stays on this page; Leave opens MainActivity. Neither path
        // finishes this activity.
        if (!saved) {
            TipsDialog tipsDialog = new TipsDialog(this);
            tipsDialog.setOkText(getString(R.string.Save));
            tipsDialog.setCancelText(getString(R.string.leave));
            tipsDialog.setTipsText(getString(R.string.You_have_not_saved_your_work));
            tipsDialog.setOkListener(() -> {
                tipsDialog.dismiss();
                EventLogger.log("保存页_首页_保存弹窗_保存");
                clickSave();
            });
            tipsDialog.setCancelListener(() -> {
                EventLogger.log("保存页_首页_保存弹窗_取消");
                tipsDialog.dismiss();
                startActivity(new Intent(this, MainActivity.class));
            });
            EventLogger.log("保存页_首页_保存弹窗");
            tipsDialog.show();
        }else{
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @OnClick(R.id.btnSave)
    void clickSave() {
        // The event variant depends on whether the watermark view is visible at tap time, not on
        // access.
        if (this.ivWatermark.getVisibility() == View.VISIBLE) {
            EventLogger.log("保存页_保存_有水印");
        }else{
            EventLogger.log("保存页_保存_无水印");
        }
        EventLogger.log("保存页_保存");

        {
            // Math.abs keeps negative values in 0..2; for example -4 % 3 is -1, which becomes 1
            // and logs the algorithm-4 event. A value of -1 means nothing is logged.
            int m = Math.abs(ProjectState.lastAlgorithmType % 3);
            if (ProjectState.mosaicApplied) {
                EventLogger.log("保存页_马赛克");
            }
            if (ProjectState.lastAlgorithmType != -1) {
                if (m == 0) {
                    EventLogger.log("保存页_新算法");
                } else if (m == 1) {
                    EventLogger.log("保存页_旧算法4");
                } else if (m == 2) {
                    EventLogger.log("保存页_旧算法2");
                }
            }
        }

        saveToAlbum();
    }

    /**
     * Writes the image, watermarked when there is no access, to a fixed file in the app's "share"
     * folder, replacing the previous one, then hands the path to ShareHelper on the main thread.
     */
    @OnClick(R.id.btnIns)
    void clickIns(View view) {
        if (this.ivWatermark.getVisibility() == View.VISIBLE) {
            EventLogger.log("保存页_Instagram_有水印");
        }else{
            EventLogger.log("保存页_Instagram_无水印");
        }

        EventLogger.log("保存页_Instagram");
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        TaskRunner.runInBackground(() -> {
            try {
                String shareImagePath = getExternalFilesDir("share") + "/share" + ProjectState.projectEndName;
                Bitmap origin = BitmapUtils2.decodeFileToSize(project.getImagePath(), project.tempWidth, project.tempHeight, false);
                if(VipManager.hasAccess()) {
                    BitmapUtils2.saveBitmap(origin, shareImagePath);
                    TaskRunner.runOnMainThread(() -> {
                        new ShareHelper(this).shareImageToApp(shareImagePath);
                    });
                }else{
                    Bitmap watermarkFinal = createScaledWatermark(origin.getWidth(), origin.getHeight());
                    if (watermarkFinal != null) {
                        // save watermark
                        Bitmap watermark = BitmapUtils2.drawWatermark(
                                origin,
                                watermarkFinal);
                        BitmapUtils2.saveBitmap(watermark, shareImagePath);
                        TaskRunner.runOnMainThread(() -> {
                            new ShareHelper(this).shareImageToApp(shareImagePath);
                        });
                        // The share uses the file path, so the bitmap can be recycled after the
                        // share is posted.
                        recycleBitmap(watermark);
                    } else {
                        BitmapUtils2.saveBitmap(origin, shareImagePath);
                        TaskRunner.runOnMainThread(() -> {
                            new ShareHelper(this).shareImageToApp(shareImagePath);
                        });
                    }
                    if (watermarkFinal != watermarkBitmap) {
                        recycleBitmap(watermarkFinal);
                    }
                }
                recycleBitmap(origin);
            } catch (Throwable t) {
                // On failure the stored project image is shared instead; finally still dismisses
                // the loader, and return skips the dismiss that follows.
                try {
                    t.printStackTrace();
                    TaskRunner.runOnMainThread(() -> {
                        new ShareHelper(this).shareImageToApp(project.getImagePath());
                    });
                } finally {
                    TaskRunner.runOnMainThread(loadingDialog::dismiss);
                }
                return;
            }
            TaskRunner.runOnMainThread(loadingDialog::dismiss);
        });
    }

    // Scales the watermark for an image of the given size; null when the image is too small for it
    private Bitmap createScaledWatermark(int originWidth, int originHeight) {
        // Halves the source watermark's size to get the smallest image that can take a watermark.
        float ratioWM = 2;
        int watermarkWidth = watermarkBitmap.getWidth();
        int watermarkHeight = watermarkBitmap.getHeight();
        // Ratio of the preview image view to the watermark view, so the saved watermark covers the
        // same share of the image as on screen.
        float viewRatioWidth = 1f * ivResult.getWidth() / ivWatermark.getWidth();
        float viewRatioHeight = 1f * ivResult.getHeight() / ivWatermark.getHeight();

        // Example: a 600x240 source gives limits of 300x120, so an image 250 px wide gets no
        // watermark (null).
        if (originWidth < watermarkWidth / ratioWM
                || originHeight < watermarkHeight / ratioWM
        ) {
            return null;
        }

        // With a 1000x750 preview and a 200x80 watermark view the ratios are 5 and 9.375; a
        // 1200x900 image is below 1500 wide, so it gets a 200x80 watermark (a third of 600x240).
        if (originWidth < watermarkWidth / ratioWM * viewRatioWidth
                || originHeight < watermarkHeight / ratioWM * viewRatioHeight) {
            return Bitmap.createScaledBitmap(watermarkBitmap,
                    (int) (watermarkWidth / 3f),
                    (int) (watermarkHeight / 3f),
                    true);
        }

        // A 4000x3000 image passes both checks and gets a watermark of 4000/5 by 3000/9.375, that
        // is 800x320.
        float userWidth = originWidth * 1f / viewRatioWidth;
        float userHeight = originHeight * 1f / viewRatioHeight;
        return Bitmap.createScaledBitmap(watermarkBitmap, (int) userWidth, (int) userHeight, true);
    }

    /**
     * Calls ShareHelper.shareImage from the background thread; the watermarked copy is written to
     * the project's watermark path, and any failure shares the stored image instead.
     */
    @OnClick(R.id.btnShare)
    void clickShare() {
        if (this.ivWatermark.getVisibility() == View.VISIBLE) {
            EventLogger.log("保存页_分享_有水印");
        }else{
            EventLogger.log("保存页_分享_无水印");
        }

        EventLogger.log("保存页_分享");
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        TaskRunner.runInBackground(() -> {
            try {
                Bitmap origin = BitmapUtils2.decodeFileToSize(project.getImagePath(), project.tempWidth, project.tempHeight, false);
                if(VipManager.hasAccess()){
                    new ShareHelper(this).shareImage(project.getImagePath());
                }else {
                    Bitmap watermarkFinal = createScaledWatermark(origin.getWidth(), origin.getHeight());
                    if (watermarkFinal != null) {
                        // save watermark
                        Bitmap watermark = BitmapUtils2.drawWatermark(
                                origin,
                                watermarkFinal);
                        FileUtils.saveBitmap(watermark, project.getWatermarkImagePath());
                        new ShareHelper(this).shareImage(project.getWatermarkImagePath());
                        recycleBitmap(watermark);
                    } else {
                        new ShareHelper(this).shareImage(project.getImagePath());
                    }
                    if (watermarkFinal != watermarkBitmap) {
                        recycleBitmap(watermarkFinal);
                    }
                }
                recycleBitmap(origin);
            } catch (Throwable t) {
                t.printStackTrace();
                new ShareHelper(this).shareImage(project.getImagePath());
            }
            TaskRunner.runOnMainThread(loadingDialog::dismiss);
        });
    }

    /**
     * Both watermark images start the same flow, marked as preview (1).
     */
    @OnClick({
            R.id.ivWatermark,
            R.id.ivWatermarkDelete})
    void clickWatermarkDelete(View v) {
        pendingAction = 1;
        EventLogger.log("保存页_预览水印");

        showFreeRateDialog();
    }

    /**
     * The remove button starts the same flow as the watermark images, marked as remove (2).
     */
    @OnClick({
            R.id.btnRemoveWatermark})
    void clickRemoveWatermark(View v) {

        pendingAction = 2;
        EventLogger.log("保存页_去水印");

        showFreeRateDialog();
    }


    /**
     * Sets fontScale to 1 on the configuration object of the returned Resources on every lookup,
     * including the decodeResource call in onCreate.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        config.fontScale=1;
        res.updateConfiguration(null, null);
        return res;
    }

    @OnClick(R.id.btnRestore)
    void clickRestore() {
        // Asks RecordPanel to restore earlier purchases for this activity.
        RecordPanel.getInstance().restorePurchase(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinLogin(IndexedFlag event) {
        // Index 0 with flag true restores purchases, and index 0 with flag false does nothing; any
        // other index shows the login-failed toast.
        if (event.index == 0) {
            if (event.flag) {
                RecordPanel.getInstance().restorePurchase(this);
            }
        } else {
            ToastUtils.showToastRes(R.string.login_failed);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeixinPay(RespHolder respHolder) {
        final BaseResp resp = respHolder.resp;
        // Events without a response are ignored.
        if (resp == null) return;

        // A successful payment by a user who is not logged in shows the success dialog, which asks
        // them to log in; logged-in users get nothing here.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && !UserPrefs.isLoggedIn()) {
            showPurchaseSuccessDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateVipState(ResultCode event) {
        // Only code 1000 is handled; when access is now granted it logs the flow that started the
        // purchase and clears saved. Visibility is refreshed for every code-1000 event, so a loss
        // of access shows the watermark again.
        if (event.getCode() == 1000) {
            if (VipManager.hasAccess()) {
                if (pendingAction == 2) {
                    EventLogger.log("保存页_去水印_内购成功");
                }else if (pendingAction == 1) {
                    EventLogger.log("保存页_预览水印_内购成功");
                }
                saved = false;
            }

            updateWatermarkVisibility(true);
        }
    }

    @Override
    public void onStarSelected(int selectedStar) {
        // One or two stars (index 0 or 1) open feedback, and three or more open the store. The
        // dialog closes 200 ms later.
        if (selectedStar <= 1) {
            EventLogger.log("保存页_非激励性评星_反馈");
            FeedbackManager.getInstance().openFeedback(this);
        } else {
            EventLogger.log("保存页_非激励性评星_应用市场");
            openAppStore(this);
        }

        TaskRunner.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                starRateDialog.dismiss();
            }
        }, 200);
    }

    private void showStarRateDialogIfNeeded() {
        // Counts every finished save; the star dialog appears only on the first one, and only
        // while the incentive count is still 0, so after an incentive rating (count 100) it never
        // appears.
        int showCount = SpUtil.getInstance().getDefault().getInt("ShowRateUsTimes", 0);
        int cancelCount = SpUtil.getInstance().getDefault().getInt("FreeRateCancelCount", 0);
        ++showCount;
        SpUtil.getInstance().getDefault().putInt("ShowRateUsTimes", showCount);
        if (showCount == 1 && cancelCount == 0) {
            starRateDialog = new StarRateDialog(this, ResultActivity.this);
            starRateDialog.show();
            EventLogger.log("保存页_非激励性评星");
        }
    }
}
