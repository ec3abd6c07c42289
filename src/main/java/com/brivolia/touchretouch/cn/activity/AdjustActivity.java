/*
 * Runs the photo adjustment screen. Sliders in six tool menus edit one shared Adjust value, and
 * each change asks the GL view for a new frame, which AdjustRenderer draws from the uploaded
 * source texture. Start-up follows a fixed order: onCreate binds the views and builds the
 * controls, and a delayed background task decodes the image and waits on a latch that onGlCreated
 * releases. The main thread then lays out the views, and the GL thread uploads the texture.
 * Opening a tool snapshots AdjustHistory, cancel restores it and confirm records it. A save sets a
 * flag that the next drawFrame consumes: it renders off screen at image size, reads the pixels
 * back, and either returns a temp file to EditActivity or saves the project.
 */
package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.adapter.HslColorAdapter;
import com.brivolia.touchretouch.cn.bean.Adjust;
import com.brivolia.touchretouch.cn.bean.HSLColorIcon;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.ConfigManager;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.edit.AdjustHistory;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.edit.history.AdjustRecord;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;
import com.brivolia.touchretouch.cn.opengl.core.GlRenderer;
import com.brivolia.touchretouch.cn.opengl.egl.EglCore;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.brivolia.touchretouch.cn.opengl.filter2.AdjustRenderer;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.CenterSeekBar;
import com.brivolia.touchretouch.cn.view.ColorSeekBar;
import com.brivolia.touchretouch.cn.view.CustomSeekBar;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.AdManager;
import com.prilaren.ad.callback.PopAdCallback;
import com.prilaren.analytics.EventLogger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lib.notch.Notch;
import lib.notch.NotchHelper;

public class AdjustActivity extends DensityFixActivity implements VideoTextureView.Renderer, SeekBar.OnSeekBarChangeListener, CenterSeekBar.SeekBarChangeListener {


    @BindView(R.id.ivBack)
    ImageView ivBack;
    @BindView(R.id.ivCompare)
    ImageView ivCompare;
    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;
    @BindView(R.id.ivUndo)
    ImageView ivUndo;
    @BindView(R.id.ivRedo)
    ImageView ivRedo;
    @BindView(R.id.ivName)
    TextView ivName;
    @BindView(R.id.rgTool)
    RadioGroup rgTool;
    @BindView(R.id.container)
    RelativeLayout container;
    @BindView(R.id.tabContent)
    RelativeLayout tabContent;
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.ivImage)
    ImageView ivImage;
    @BindView(R.id.lightTool)
    RadioButton lightTool;
    @BindView(R.id.colorTool)
    RadioButton colorTool;
    @BindView(R.id.detailsTool)
    RadioButton detailsTool;
    @BindView(R.id.hslTool)
    RadioButton hslTool;
    @BindView(R.id.hueTool)
    RadioButton hueTool;
    @BindView(R.id.wbTool)
    RadioButton wbTool;
    @BindView(R.id.lightMenu)
    ScrollView lightMenu;
    @BindView(R.id.sbBrightness)
    CenterSeekBar sbBrightness;
    @BindView(R.id.sbExposure)
    CenterSeekBar sbExposure;
    @BindView(R.id.sbContrast)
    CenterSeekBar sbContrast;
    @BindView(R.id.sbHightLight)
    CenterSeekBar sbHightLight;
    @BindView(R.id.tvBrightnessValue)
    TextView tvBrightnessValue;
    @BindView(R.id.tvExposureValue)
    TextView tvExposureValue;
    @BindView(R.id.tvContrastValue)
    TextView tvContrastValue;
    @BindView(R.id.tvHightLightValue)
    TextView tvHightLightValue;
    /**
     * Sent back to EditActivity as the redraw extra. It starts false, only reloadOriginal sets it
     * true, and nothing here sets it back.
     */
    private boolean redraw;
    @BindView(R.id.bottomBar)
    LinearLayout bottomBar;
    @BindView(R.id.bottomView)
    RelativeLayout bottomView;
    @BindView(R.id.sbShadows)
    CenterSeekBar sbShadows;
    @BindView(R.id.tvShadowsValue)
    TextView tvShadowsValue;
    @BindView(R.id.detailsMenu)
    ScrollView detailsMenu;
    @BindView(R.id.sbStructure)
    CenterSeekBar sbStructure;
    @BindView(R.id.tvStructureValue)
    TextView tvStructureValue;
    @BindView(R.id.sbSharpen)
    CenterSeekBar sbSharpen;
    @BindView(R.id.tvSharpenValue)
    TextView tvSharpenValue;
    @BindView(R.id.sbGlow)
    CenterSeekBar sbGlow;
    @BindView(R.id.tvGlowValue)
    TextView tvGlowValue;
    @BindView(R.id.sbVignette)
    CenterSeekBar sbVignette;
    @BindView(R.id.tvVignetteValue)
    TextView tvVignetteValue;
    @BindView(R.id.sbGrain)
    CenterSeekBar sbGrain;
    @BindView(R.id.tvGrainValue)
    TextView tvGrainValue;
    @BindView(R.id.topLayout)
    LinearLayout topLayout;

    /**
     * Only switchMenu writes this. refreshValues uses it to pick which controls to refresh, and
     * the confirm button passes it to record. onUndo and onRedo pass record.value to
     * updateToolState, which reads these same codes.
     */
    private int menuType = 0; //当前打开的工具菜单，0无，1光效，2白平衡，3HSL，4颜色，5细节，6色相
    @BindView(R.id.lightItemLayout)
    View lightItemLayout;
    @BindView(R.id.detailsItemLayout)
    View detailsItemLayout;
    @BindView(R.id.sbVibrance)
    CenterSeekBar sbVibrance;
    @BindView(R.id.tvVibranceValue)
    TextView tvVibranceValue;
    @BindView(R.id.sbSaturation)
    CenterSeekBar sbSaturation;
    @BindView(R.id.tvSaturationValue)
    TextView tvSaturationValue;
    @BindView(R.id.sbFade)
    CenterSeekBar sbFade;
    @BindView(R.id.tvFadeValue)
    TextView tvFadeValue;
    @BindView(R.id.sbTemp)
    CustomSeekBar sbTemp;
    @BindView(R.id.tvTempValue)
    TextView tvTempValue;
    @BindView(R.id.sbTint)
    CustomSeekBar sbTint;
    @BindView(R.id.tvTintValue)
    TextView tvTintValue;
    @BindView(R.id.wbMenu)
    LinearLayout wbMenu;
    @BindView(R.id.rvHsl)
    RecyclerView rvHsl;
    @BindView(R.id.hslMenu)
    LinearLayout hslMenu;
    @BindView(R.id.seekBarH)
    ColorSeekBar seekBarH;
    @BindView(R.id.seekBarS)
    ColorSeekBar seekBarS;
    @BindView(R.id.seekBarL)
    ColorSeekBar seekBarL;
    @BindView(R.id.tvH)
    TextView tvH;
    @BindView(R.id.tvS)
    TextView tvS;
    @BindView(R.id.tvL)
    TextView tvL;
    @BindView(R.id.sbHue)
    SeekBar sbHue;
    @BindView(R.id.tvHueValue)
    TextView tvHueValue;
    @BindView(R.id.hueMenu)
    LinearLayout hueMenu;
    @BindView(R.id.colorMenu)
    LinearLayout colorMenu;
    /**
     * Created on the GL thread in onGlCreated. drawFrame binds it only while rendering a save, at
     * the bitmap's width and height.
     */
    private FrameBuffer offscreenBuffer;

    /**
     * Shown during loading and again by each startSave, which replaces the field with a new
     * dialog. The paths that finish a load or a save dismiss whichever dialog the field holds at
     * that moment.
     */
    private LoadingDialog loadingDialog;
    /**
     * The decoded image at the project's temp size. It is uploaded as cacheTexture, it is the
     * unadjusted picture the compare button shows, and its width and height set the size of every
     * saved capture.
     */
    private Bitmap bitmap;
    /**
     * Wraps cacheTexture's id and is passed to sendTexture to ask for a frame. It stays null until
     * showImage's posted task has run on the GL thread.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Applies the current Adjust to cacheTexture. It is created in onGlCreated, so it is only
     * usable on the GL thread from then on.
     */
    private AdjustRenderer renderer;
    /**
     * Draws the adjusted texture to the screen and, during a save, into offscreenBuffer.
     */
    private GlRenderer filterDrawer;
    private HslColorAdapter hslAdapter;
    /**
     * Zero-based index of the selected HSL colour. Its three values in paramHSL start at
     * selectedHslIndex * 3.
     */
    private int selectedHslIndex = 0;
    /**
     * The shared AdjustHistory instance, reset by initData. It holds the current adjustment, the
     * snapshot used by cancel and confirm, and the source and result texture ids that drawFrame
     * uses.
     */
    private AdjustHistory adjustManager;
    /**
     * The menu opened most recently. switchMenu(0) hides it but leaves the field set.
     */
    private View currentMenu;

    /**
     * Set on the GL thread by the request startSave posts, so a frame already being drawn with an
     * older adjustment does not capture it, and consumed by the next drawFrame. 0 means
     * nothing is pending, 1 returns to EditActivity, and 2 saves the project and goes to the
     * result screen.
     */
    private int pendingSaveType;
    /**
     * Looked up from the projectId extra. If it is null, loadImage exits through the memory
     * message.
     */
    private Project project;
    private String imagePath;
    /**
     * The image area fitted to the container's size and the image's aspect ratio. The ImageView
     * and the GL view both get this size, so they line up when comparing.
     */
    private FrameUtils.FloatRect layoutSize;
    /**
     * The type extra, passed unchanged to the result screen.
     */
    private int entryType;
    /**
     * Released once by onGlCreated. loadImage waits on it so the texture is not uploaded
     * before the GL renderers exist.
     */
    private CountDownLatch glReadyLatch = new CountDownLatch(1);
    /**
     * Set on the main thread once the source texture has been uploaded. Until then drawFrame
     * draws nothing, since cacheTexture is not valid yet.
     */
    private boolean glReady = false;
    /**
     * Sent back to EditActivity as the drawAgain extra. reloadOriginal sets it false, and each
     * confirmed menu sets it true again.
     */
    private boolean drawAgain = true;

    /**
     * Users with access go straight to the result screen. For everyone else, a saveTime counter in
     * preferences decides whether a pop ad is tried first, and the result screen always opens in
     * the end.
     */
    private void checkAdThenOpenResult() {
        if (VipManager.hasAccess()) {
            openResultActivity();
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // When more than 86,400,000 ms (one day) have passed since lastPopAdTime, the counter
        // restarts from 0, and the stored time moves to now. The time is only updated on this
        // reset.
        if (currentTimeMillis - SpUtil.getInstance().getDefault().getLong("lastPopAdTime", 0L) > 86400000) {
            SpUtil.getInstance().getDefault().putLong("lastPopAdTime", currentTimeMillis);
            SpUtil.getInstance().getDefault().putInt("saveTime", 0);
        }
        int i = SpUtil.getInstance().getDefault().getInt("saveTime", 0) + 1;
        SpUtil.getInstance().getDefault().putInt("saveTime", i);
        // An ad is tried on the 1st, 4th and 7th save of the current window. Example: the third
        // save gives i = 3, so the result screen opens with no ad. When showPopAd returns false,
        // the screen opens right away; otherwise it opens when the ad closes.
        if (i == 1 || i == 4 || i == 7) {
            if (!AdManager.getInstance().showPopAd(container, null, new PopAdCallback() {
                @Override
                public void onAdClose() {
                    openResultActivity();
                }
            })) {
                openResultActivity();
            }
        } else {
            openResultActivity();
        }
    }

    /**
     * Called from background code, so it moves to the main thread before dismissing the dialog,
     * returning RESULT_CANCELED and finishing.
     */
    private void showMemoryLimitAndExit() {
        runOnUiThread(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private void initColorControls() {
        sbVibrance.setSeekBarChangeListener(this);
        sbSaturation.setSeekBarChangeListener(this);
        sbFade.setSeekBarChangeListener(this);
        // sbFade is one-sided, which matches its 0 to 100 label range and its neutral value of 0
        // in updateColorToolState.
        sbFade.setIsMid(false);
        refreshColorValues();
    }

    private void initDetailsControls() {
        // Posted so the item row has been measured, because getHeight returns 0 before layout. The
        // menu is made 4.5 rows tall; for example, a 120 px row gives 540 px, so four full rows
        // and half of a fifth are visible.
        detailsMenu.post(() -> {
            ViewGroup.LayoutParams layoutParams = detailsMenu.getLayoutParams();
            layoutParams.height = (int) (detailsItemLayout.getHeight() * 4.5f);
            detailsMenu.requestLayout();
        });
        sbStructure.setSeekBarChangeListener(this);
        sbSharpen.setSeekBarChangeListener(this);
        // The bars set one-sided here are exactly the ones labelled on 0 to 100 and treated as
        // neutral at 0. Structure and sharpen stay centred, with 50 as neutral.
        sbGlow.setIsMid(false);
        sbVignette.setIsMid(false);
        sbGrain.setIsMid(false);
        sbGlow.setSeekBarChangeListener(this);
        sbVignette.setSeekBarChangeListener(this);
        sbGrain.setSeekBarChangeListener(this);
        refreshDetailsValues();
    }

    /**
     * Wires the colour strip and the three H, S and L bars. Each bar writes one slot of the
     * selected colour's triple in paramHSL, updates the labels and requests a frame.
     */
    private void initHslControls() {
        hslAdapter = new HslColorAdapter();
        hslAdapter.setColors(ConfigManager.getInstance().getHslColorIcons());
        hslAdapter.setOnColorSelectListener(icon -> {
            // Icon ids start at 1. Id 1 selects slot 0 and the values paramHSL[0..2]; id 3 selects
            // slot 2 and paramHSL[6..8].
            selectedHslIndex = icon.id - 1;
            seekBarH.setGradientColors(Color.parseColor(icon.startH), Color.parseColor(icon.endH));
            seekBarS.setGradientColors(Color.parseColor(icon.startS), Color.parseColor(icon.endS));
            seekBarL.setGradientColors(Color.parseColor(icon.startL), Color.parseColor(icon.endL));
            // The bars are refreshed from the stored values, so switching colours shows that
            // colour's own settings instead of keeping the previous positions.
            refreshHslBars(adjustManager.current.hsl.paramHSL);
        });
        refreshHslIcon();
        seekBarH.setOnMoveListener(new ColorSeekBar.OnMoveListener() {
            @Override
            public void onMove(float ofs, float percent) {
                Log.d("AdjustActivity", "OnMove: ");
                setHslParam(0, percent);
                showHslText(adjustManager.current.hsl.paramHSL);
                // Requests a frame on every move, so the preview follows the finger.
                surfaceView.sendTexture(surfaceTexture);
            }

            @Override
            public void onStart(float percent) {

            }

            @Override
            public void onStop() {

            }
        });
        seekBarS.setOnMoveListener(new ColorSeekBar.OnMoveListener() {
            @Override
            public void onMove(float ofs, float percent) {
                setHslParam(1, percent);
                showHslText(adjustManager.current.hsl.paramHSL);
                surfaceView.sendTexture(surfaceTexture);
            }

            @Override
            public void onStart(float percent) {

            }

            @Override
            public void onStop() {

            }
        });
        seekBarL.setOnMoveListener(new ColorSeekBar.OnMoveListener() {
            @Override
            public void onMove(float ofs, float percent) {
                setHslParam(2, percent);
                showHslText(adjustManager.current.hsl.paramHSL);
                surfaceView.sendTexture(surfaceTexture);
            }

            @Override
            public void onStart(float percent) {

            }

            @Override
            public void onStop() {

            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rvHsl.setLayoutManager(linearLayoutManager);
        rvHsl.setAdapter(hslAdapter);
    }

    private void initHueControls() {
        // sbHue is a plain SeekBar, so it reports through onProgressChanged like the white balance
        // bars.
        sbHue.setOnSeekBarChangeListener(this);
        sbHue.setProgressDrawable(getDrawable(R.drawable.adjust_hsl_bar_hue));
        refreshHueValues();
    }

    private void initLightControls() {
        // Sized after layout in the same way as the details menu: 4.5 times the height of one item
        // row.
        lightMenu.post(() -> {
            ViewGroup.LayoutParams layoutParams = lightMenu.getLayoutParams();
            layoutParams.height = (int) (lightItemLayout.getHeight() * 4.5f);
            lightMenu.requestLayout();
        });
        sbBrightness.setSeekBarChangeListener(this);
        sbExposure.setSeekBarChangeListener(this);
        sbContrast.setSeekBarChangeListener(this);
        sbHightLight.setSeekBarChangeListener(this);
        sbShadows.setSeekBarChangeListener(this);
        refreshLightValues();
    }

    private void initListeners() {
        // Each tool opens its menu, then snapshots the current adjustment, which cancel and back
        // later restore. switchMenu(0) calls clearCheck, which fires this listener with -1. No
        // case matches -1, so closing a menu takes no snapshot.
        rgTool.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.colorTool:
                    EventLogger.logEvent("主编辑页面_调节_颜色");
                    switchMenu(4);
                    adjustManager.snapshot();
                    break;
                case R.id.detailsTool:
                    switchMenu(5);
                    adjustManager.snapshot();
                    EventLogger.logEvent("主编辑页面_调节_细节");
                    break;
                case R.id.hslTool:
                    EventLogger.logEvent("主编辑页面_调节_HSL");
                    switchMenu(3);
                    adjustManager.snapshot();
                    break;
                case R.id.hueTool:
                    switchMenu(6);
                    adjustManager.snapshot();
                    EventLogger.logEvent("主编辑页面_调节_色相");
                    break;
                case R.id.lightTool:
                    EventLogger.logEvent("主编辑页面_调节_光效");
                    switchMenu(1);
                    adjustManager.snapshot();
                    break;
                case R.id.wbTool:
                    EventLogger.logEvent("主编辑页面_调节_白平衡");
                    switchMenu(2);
                    adjustManager.snapshot();
                    break;
            }
        });
        // Undo and redo replace adjustManager.current, request a frame, and refresh the tool icon
        // for the menu code stored in the record.
        adjustManager.listener = new AdjustHistory.AdjustHistoryListener() {
            @Override
            public void onUndo(AdjustRecord record, AdjustRecord next) {
                // When no earlier record is left, current falls back to a new Adjust holding its
                // default values.
                if (next != null) {
                    adjustManager.current = next.adjust;
                } else {
                    adjustManager.current = new Adjust();
                }
                surfaceView.sendTexture(surfaceTexture);
                updateToolState(record.value);
            }

            @Override
            public void onStackChanged(boolean undoEmpty, boolean redoEmpty) {
                // A button is marked selected while its action is available.
                ivRedo.setSelected(!redoEmpty);
                ivUndo.setSelected(!undoEmpty);
            }

            @Override
            public void onRedo(AdjustRecord record) {
                adjustManager.current = record.adjust;
                surfaceView.sendTexture(surfaceTexture);
                updateToolState(record.value);
            }
        };
        // While a finger is down, the GL view is hidden and ivImage shows the unadjusted bitmap;
        // on up or cancel the views switch back. Returning true keeps the rest of the gesture
        // coming to this listener.
        ivCompare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    surfaceView.setVisibility(View.VISIBLE);
                    ivImage.setVisibility(View.INVISIBLE);
                } else {
                    surfaceView.setVisibility(View.INVISIBLE);
                    ivImage.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
    }

    private void initViews() {
        // initData must run first: it sets adjustManager, which every control set-up reads for its
        // initial values, and it starts the image load.
        initData();
        initLightControls();
        initWbControls();
        initHslControls();
        initColorControls();
        initDetailsControls();
        initHueControls();
        initListeners();
    }

    private void initData() {
        surfaceView.setRenderer(this);
        adjustManager = AdjustHistory.instance;
        adjustManager.reset();
        Intent intent = getIntent();
        long projectId = intent.getLongExtra("projectId", 0);
        imagePath = intent.getStringExtra("imagePath");
        project = DataManager.getInstance().findProject(projectId);
        entryType = intent.getIntExtra("type", 0);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // Posted so the container has been laid out, because loadImage reads its width and height
        // to fit the image.
        container.post(() -> loadImage());
    }

    /**
     * Runs on the main thread once the GL context exists. The texture upload is posted to the GL
     * thread after 48 ms.
     */
    private void showImage() {
        //显示图片
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutSize.wInt(), layoutSize.hInt());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ivImage.setLayoutParams(layoutParams);
        surfaceView.setLayoutParams(layoutParams);
        ivImage.setImageBitmap(bitmap);
        surfaceView.postRunnableDelayed(() -> {
            // The texture id goes into adjustManager.cacheTexture, which drawFrame reads as the
            // renderer's input on every frame.
            adjustManager.cacheTexture = TextureUtils.loadTexture(bitmap, -1, false);
            surfaceTexture = new SurfaceTexture(adjustManager.cacheTexture);
            // glReady is set before the first frame is requested, so drawFrame does not skip
            // that frame.
            TaskRunner.runOnMainThread(() -> {
                glReady = true;
                surfaceView.sendTexture(surfaceTexture);
                loadingDialog.dismiss();
            });
        }, 48);
    }

    /**
     * Temperature and tint are plain SeekBars with gradient backgrounds, and their labels run from
     * -100 to 100.
     */
    private void initWbControls() {
        sbTemp.setOnSeekBarChangeListener(this);
        sbTint.setOnSeekBarChangeListener(this);
        sbTemp.setProgressDrawable(getDrawable(R.drawable.adjust_wb_bar_temp));
        sbTint.setProgressDrawable(getDrawable(R.drawable.adjust_wb_bar_tint));
        refreshWbValues();
    }

    /**
     * Does not capture here. It records the save type and requests a frame; drawFrame then
     * captures the image and hands the bitmap to onSaveBitmap. The confirm event is logged only
     * for type 1, and only when the adjustment differs from the defaults.
     */
    private void startSave(int saveType) {
        if (!adjustManager.current.checkSame(new Adjust())) {
            if(saveType==1) {
                EventLogger.logEvent("主编辑页面_调节_确定");
            }
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // The flag is written on the GL thread, the same thread that reads it in drawFrame, so the
        // two never run at the same time.
        surfaceView.postRunnable(() -> {
            pendingSaveType = saveType;
            surfaceView.sendTexture(surfaceTexture);
        });
    }

    /**
     * Called from drawFrame on the GL thread, so UI and file work move to the main thread. A
     * null bitmap means the capture could not be made: the user sees the memory message and stays
     * on this screen.
     */
    private void onSaveBitmap(Bitmap bitmap, int saveType) {
        if (bitmap == null) {
            TaskRunner.runOnMainThread(() -> {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(this, R.string.MemoryLimited, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        // The temp name is built on the GL thread from a timestamp under the .temp directory. The
        // file itself is written on the main thread.
        String tmpPath = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + ProjectState.projectEndName;
        TaskRunner.runOnMainThread(() -> {
            // Type 1 writes the capture to the temp file and returns its path with the redraw and
            // drawAgain flags as RESULT_OK, then finishes. The capture is recycled once it has
            // been written.
            if (saveType == 1) {
                FileUtils.saveBitmap(bitmap, tmpPath);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Intent intent = new Intent(this, EditActivity.class);
                intent.putExtra("imagePath", tmpPath);
                intent.putExtra("redraw", redraw);
                intent.putExtra("drawAgain", drawAgain);
                setResult(RESULT_OK, intent);
                finish();
            } else if (saveType == 2) {
                // Type 2 saves through the project and marks it saved, so the home button then
                // skips the give-up dialog. It recycles the capture and goes through the ad check.
                project.saveProject(bitmap);
                project.saved = true;
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                checkAdThenOpenResult();
            }
        });
    }

    /**
     * Drops all adjustments and returns to RetouchHelper's source image. A working bitmap is
     * recycled only when it is not the source, because the source stays shared with RetouchHelper.
     * The texture is rebuilt from the source on the GL thread, and a frame is requested there
     * after the upload.
     */
    private void reloadOriginal() {
        // Reported to EditActivity through the result extras when this screen closes.
        redraw = true;
        drawAgain = false;
        RetouchHelper retouchHelper = RetouchHelper.instance;
        if (retouchHelper.workBitmap != retouchHelper.sourceBitmap) {
            if (retouchHelper.workBitmap != null && !retouchHelper.workBitmap.isRecycled()) {
                retouchHelper.workBitmap.recycle();
            }
        }
        retouchHelper.workBitmap = retouchHelper.sourceBitmap;
        if (bitmap != retouchHelper.sourceBitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmap = retouchHelper.sourceBitmap;
        //更新图片新尺寸
        if (project.tempHeight != ProjectState.projectHeight || project.tempWidth != ProjectState.projectWidth) {
            updateImageLayout(retouchHelper.sourceBitmap);
        }
        // The size check above reads ProjectState's size before this call.
        ProjectState.applyProjectSize(project);

        ivImage.setImageBitmap(bitmap);
        // After clearAll, the open menu's controls are refreshed from adjustManager.current and
        // every tool highlight is cleared.
        adjustManager.clearAll();
        refreshValues();
        colorTool.setSelected(false);
        detailsTool.setSelected(false);
        hslTool.setSelected(false);
        hueTool.setSelected(false);
        lightTool.setSelected(false);
        wbTool.setSelected(false);
        renderer.reset();
        surfaceView.postRunnable(() -> {
            // The old texture is deleted before the new upload, so each reset replaces the texture
            // instead of adding one.
            GLES20.glDeleteTextures(1, new int[]{adjustManager.cacheTexture}, 0);
            adjustManager.cacheTexture = TextureUtils.loadTexture(bitmap, -1, false);
            surfaceView.sendTexture(surfaceTexture);
        });
    }

    /**
     * Resets the HSL values, then marks the selected colour's chip and sets the bar gradients. The
     * bar refresh is posted so it runs after the HSL menu has been laid out. selectedHslIndex must
     * be a valid index into the colour list from ConfigManager.
     */
    private void refreshHslIcon() {
        if (adjustManager.current != null && adjustManager.current.hsl != null && adjustManager.current.hsl.paramHSL != null) {
            adjustManager.current.hsl.resetHSL();
            hslMenu.post(() -> refreshHslBars(adjustManager.current.hsl.paramHSL));
        }
        hslAdapter.selectColorAt(selectedHslIndex);
        List<HSLColorIcon> colors = ConfigManager.getInstance().getHslColorIcons();
        HSLColorIcon icon = colors.get(selectedHslIndex);
        seekBarH.setGradientColors(Color.parseColor(icon.startH), Color.parseColor(icon.endH));
        seekBarS.setGradientColors(Color.parseColor(icon.startS), Color.parseColor(icon.endS));
        seekBarL.setGradientColors(Color.parseColor(icon.startL), Color.parseColor(icon.endL));
    }

    /**
     * Runs in the background after 160 ms. It reads only the file bounds to get the aspect ratio,
     * decodes at the project's temp size, then waits up to 10 s for onGlCreated before handing off
     * to showImage on the main thread.
     */
    private void loadImage() {
        TaskRunner.runInBackgroundDelayed(() -> {
            BitmapFactory.Options options = BitmapUtils2.readBounds(imagePath);
            // Example: a 4000 × 3000 file gives a ratio of 1.333, which fitCenterFrameByRatio fits
            // into the container's width and height.
            float ratio = (float) options.outWidth / options.outHeight;
            layoutSize = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), ratio);
            bitmap = project == null ? null : BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);
            // A null project, a failed decode and a latch timeout all end the same way: the memory
            // message is shown and the screen closes as cancelled.
            if (bitmap == null) {
                showMemoryLimitAndExit();
                return;
            }
            try {
                // 等待GL环境创建完成
                boolean await = glReadyLatch.await(10, TimeUnit.SECONDS);
                if (!await) {
                    showMemoryLimitAndExit();
                    return;
                }
                TaskRunner.runOnMainThread(() -> showImage());
            } catch (Exception e) {
            }
        }, 160);
    }

    /**
     * Fits the view the same way loadImage does, but from a bitmap already in memory.
     * reloadOriginal calls it when the source size differs from the project's temp size.
     */
    private void updateImageLayout(Bitmap sourceBitmap) {
        float ratio = (float) sourceBitmap.getWidth() / sourceBitmap.getHeight();
        layoutSize = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), ratio);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutSize.wInt(), layoutSize.hInt());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ivImage.setLayoutParams(layoutParams);
        surfaceView.setLayoutParams(layoutParams);
    }

    /**
     * This screen is not finished here, so it stays under the result screen.
     */
    private void openResultActivity() {
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("projectId", project.id);
        intent.putExtra("type", entryType);
        startActivity(intent);
    }

    @Override
    public void drawFrame(SurfaceTexture surfaceTexture) {
        // Frames requested before the texture upload has finished are skipped.
        if (!glReady) {
            return;
        }
        renderer.setAdjust(adjustManager.current);
        adjustManager.resultTexture = renderer.draw(adjustManager.cacheTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER);
        //绘制到屏幕
        filterDrawer.draw(null, null, GlBuffers.FLIP_TEXTURE_BUFFER, null, adjustManager.resultTexture);
        if (pendingSaveType != 0) {
            // The flag is cleared before capturing, so one request produces exactly one capture
            // even if more frames follow.
            int saveType = pendingSaveType;
            pendingSaveType = 0;
            offscreenBuffer.bind(bitmap.getWidth(), bitmap.getHeight());
            GLES20.glViewport(0, 0, bitmap.getWidth(), bitmap.getHeight());
            filterDrawer.draw(null, null, GlBuffers.FLIP_TEXTURE_BUFFER, null, adjustManager.resultTexture);
            // The pixels are read while offscreenBuffer is still bound. onSaveBitmap only posts
            // work to the main thread, so unbind follows right after it.
            Bitmap retBitmap = captureBitmap();
            onSaveBitmap(retBitmap, saveType);
            offscreenBuffer.unbind();
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // Passes the view's new size to the adjustment renderer.
        renderer.onSizeChanged(width, height);
        Log.d("AdjustActivity", "onGLSurfaceChanged: " + Thread.currentThread().getName());
    }

    @Override
    public void onFrameEnd() {

    }

    @Override
    public void onGlCreated(EglCore glSurface) {
        renderer = new AdjustRenderer();
        filterDrawer = new GlRenderer();
        offscreenBuffer = new FrameBuffer();
        if (glReadyLatch != null && glReadyLatch.getCount() > 0) {
            glReadyLatch.countDown();
        }
        Log.d("AdjustActivity", "onGLSurfaceCreated: ");
    }

    /**
     * Refreshes only the controls of the open menu. With menuType 0, it does nothing.
     */
    public void refreshValues() {
        switch (menuType) {
            case 1:
                refreshLightValues();
                break;
            case 2:
                refreshWbValues();
                break;
            case 3:
                refreshHslValues();
                break;
            case 4:
                refreshColorValues();
                break;
            case 5:
                refreshDetailsValues();
                break;
            case 6:
                refreshHueValues();
                break;
        }
    }

    private String toText(int value) {
        return String.valueOf(value);
    }

    /**
     * Reads the bound framebuffer at the bitmap's size into a direct buffer of width × height × 4
     * bytes; for example, 1000 × 800 needs 3,200,000 bytes. glReadPixels returns rows starting
     * from the bottom, so the copy is rotated by 180 degrees and mirrored horizontally before it
     * is returned. The rotated intermediate is recycled.
     */
    private Bitmap captureBitmap() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        ((Buffer) buf).position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ret.copyPixelsFromBuffer(buf);
        Bitmap bitmap1 = BitmapUtils2.rotateBitmap(ret, 180);
        Bitmap bitmap2 = BitmapUtils2.flipHorizontal(bitmap1);
        if (bitmap1 != null && !bitmap1.isRecycled()) {
            bitmap1.recycle();
        }
        return bitmap2;
    }

    @Override
    public void onBackPressed() {
        if (menuType != 0) {
            adjustManager.restore();
            switchMenu(0);
            surfaceView.sendTexture(surfaceTexture);
        } else {
            startSave(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust);
        // Must run before any bound view is used; the notch handling and initViews below both rely
        // on it.
        ButterKnife.bind(this);

        // 判断是否是刘海屏
        NotchHelper.getInstance().setDisplayInNotch(this);
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo notchInfo) {
                Log.i("AdjustActivity", "Is this screen notch? " + notchInfo.hasNotch);
                if (notchInfo.hasNotch) {
                    // Each notch rectangle pushes the top bar below it. If there are several
                    // rectangles, the last one's bottom edge is the margin that remains.
                    for (Rect rect : notchInfo.notchRects) {
                        Log.i("AdjustActivity", "notch screen Rect =  " + rect.toShortString());
                        // 避开刘海区域
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                        layoutParams.topMargin = rect.bottom;
                        topLayout.setLayoutParams(layoutParams);
                    }
                }
            }
        });
        initViews();
    }

    @Override
    protected void onDestroy() {
        if (offscreenBuffer != null) {
            offscreenBuffer.release();
        }
        if (bitmap != null && bitmap != RetouchHelper.instance.sourceBitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (surfaceView != null) {
            surfaceView.sendRelease();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (filterDrawer != null) {
            filterDrawer.release();
        }
        if (renderer != null) {
            renderer.release();
        }
        if (adjustManager != null) {
            adjustManager.release();
        }
        super.onDestroy();
    }

    @Override
    public void onCenterProgressChanged(CenterSeekBar centerSeekBar, int progress) {
        if (centerSeekBar == sbBrightness) {
            adjustManager.current.brightnessProgress = progress;
            tvBrightnessValue.setText(toText((int) adjustManager.interpolate(progress, -100, 100)));
        } else if (centerSeekBar == sbExposure) {
            adjustManager.current.exposureProgress = progress;
            tvExposureValue.setText(toText((int) adjustManager.interpolate(progress, -100, 100)));
        } else if (centerSeekBar == sbContrast) {
            adjustManager.current.contrastProgress = progress;
            tvContrastValue.setText(toText((int) adjustManager.interpolate(progress, -100, 100)));
        } else if (centerSeekBar == sbHightLight) {
            adjustManager.current.highlightsProgress = progress;
            tvHightLightValue.setText(toText((int) adjustManager.interpolate(progress, -100, 100)));
        } else if (centerSeekBar == sbShadows) {
            adjustManager.current.shadowsProgress = progress;
            tvShadowsValue.setText(toText((int) adjustManager.interpolate(progress, -100, 100)));
        } else if (centerSeekBar == sbVibrance) {
            adjustManager.current.vibranceProgress = progress;
            tvVibranceValue.setText(toText((int) adjustManager.interpolate(progress, -100, 100)));
        } else if (centerSeekBar == sbSaturation) {
            adjustManager.current.saturationProgress = progress;
            tvSaturationValue.setText(toText((int) adjustManager.interpolate(progress, -100, 100)));
        } else if (centerSeekBar == sbStructure) {
            adjustManager.current.structureProgress = progress;
            tvStructureValue.setText(toText((int) adjustManager.interpolate(progress, -100, 100)));
        } else if (centerSeekBar == sbSharpen) {
            adjustManager.current.sharpenProgress = progress;
            tvSharpenValue.setText(toText((int) adjustManager.interpolate(progress, -100, 100)));
        } else if (centerSeekBar == sbFade) {
            adjustManager.current.fadeProgress = progress;
            tvFadeValue.setText(toText((int) adjustManager.interpolate(progress, 0, 100)));
        } else if (centerSeekBar == sbGlow) {
            adjustManager.current.glowProgress = progress;
            tvGlowValue.setText(toText((int) adjustManager.interpolate(progress, 0, 100)));
        } else if (centerSeekBar == sbVignette) {
            adjustManager.current.vignetteProgress = progress;
            tvVignetteValue.setText(toText((int) adjustManager.interpolate(progress, 0, 100)));
        } else if (centerSeekBar == sbGrain) {
            adjustManager.current.grainProgress = progress;
            tvGrainValue.setText(toText((int) adjustManager.interpolate(progress, 0, 100)));
        }
        surfaceView.sendTexture(surfaceTexture);
    }

    @Override
    public void onCenterStartTrackingTouch(CenterSeekBar centerSeekBar) {

    }

    @Override
    public void onCenterStopTrackingTouch(CenterSeekBar centerSeekBar) {

    }


    @OnClick({R.id.ivBack, R.id.ivHome, R.id.ivTutorial, R.id.ivUndo, R.id.ivRedo, R.id.ivReDraw, R.id.ivSave, R.id.ivCancel, R.id.ivSure})
    public void onViewClicked(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                startSave(1);
                break;
            case R.id.ivHome:
                // A saved project goes home directly; otherwise a give-up dialog asks first and
                // navigates only on OK.
                if (project.saved) {
                    Intent intent1 = new Intent(this, MainActivity.class);
                    startActivity(intent1);
                } else {
                    TipsDialog tipsDialog = new TipsDialog(this, getString(R.string.give_up),
                            getString(R.string.yes_tip), getString(R.string.no_tip));
                    tipsDialog.show();
                    tipsDialog.setOkListener(() -> {
                        Intent intent = new Intent(this, MainActivity.class);
                        tipsDialog.dismiss();
                        startActivity(intent);
                    });
                }
                break;
            case R.id.ivTutorial:
                Intent intent = new Intent(this, GuideActivity.class);
                startActivity(intent);
                break;
            case R.id.ivUndo:
                adjustManager.undo();
                break;
            case R.id.ivRedo:
                adjustManager.redo();
                break;
            case R.id.ivReDraw:
                // ReDraw discards all adjustments only after the dialog is confirmed.
                TipsDialog tipsDialog = new TipsDialog(this, getString(R.string.give_up),
                        getString(R.string.yes_tip), getString(R.string.no_tip));
                tipsDialog.show();
                tipsDialog.setOkListener(() -> {
                    reloadOriginal();
                    tipsDialog.dismiss();
                });

                break;
            case R.id.ivSave:
                startSave(2);
                break;
            case R.id.ivCancel:
                // Cancel restores the snapshot taken when the menu opened, closes the menu and
                // redraws so the preview drops the unconfirmed changes.
                adjustManager.restore();
                switchMenu(0);
                surfaceView.sendTexture(surfaceTexture);
                break;
            // updateMenuToolState and logMenuConfirm read currentMenu, and record reads
            // menuType. All three must run before switchMenu(0) sets menuType to 0.
            case R.id.ivSure:
                updateMenuToolState(currentMenu);
                logMenuConfirm(currentMenu);
                adjustManager.record(menuType);
                switchMenu(0);
                drawAgain = true;
                break;
        }
    }

    /**
     * Shows the menu for type and fills its controls from the current Adjust. Asking for the menu
     * that is already open does nothing. Type 0 clears the tool selection and, if any menu has
     * been opened, hides it and brings back the bottom bar.
     */
    private void switchMenu(int type) {
        if (menuType == type) {
            return;
        }
        switch (type) {
            case 1: //光效
                currentMenu = lightMenu;
                lightMenu.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
                ivName.setText(R.string.Light);
                refreshLightValues();
                break;
            case 2: //白平衡
                currentMenu = wbMenu;
                wbMenu.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
                ivName.setText(R.string.WB);
                refreshWbValues();
                break;
            case 3: //hsl
                hslMenu.setVisibility(View.VISIBLE);
                currentMenu = hslMenu;
                bottomView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
                ivName.setText(R.string.HSL);
                refreshHslValues();
                break;
            case 4: //颜色
                currentMenu = colorMenu;
                colorMenu.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
                ivName.setText(R.string.Color);
                refreshColorValues();
                break;
            case 5: //细节
                currentMenu = detailsMenu;
                detailsMenu.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
                ivName.setText(R.string.Details);
                refreshDetailsValues();
                break;
            case 6: //色相
                currentMenu = hueMenu;
                hueMenu.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
                ivName.setText(R.string.Hue);
                refreshHueValues();
                break;
            case 0:
                rgTool.clearCheck();
                if (currentMenu != null) {
                    currentMenu.setVisibility(View.GONE);
                    bottomView.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
                break;
        }
        // Updated last, so the early return above compares against the previous menu type.
        menuType = type;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == sbTemp) {
            adjustManager.current.tempProgress = progress;
            tvTempValue.setText(toText((int) adjustManager.interpolate(progress, -100, 100)));
        } else if (seekBar == sbTint) {
            adjustManager.current.tintProgress = progress;
            tvTintValue.setText(toText((int) adjustManager.interpolate(progress, -100, 100)));
        } else if (seekBar == sbHue) {
            adjustManager.current.hueProgress = progress;
            tvHueValue.setText(toText((int) adjustManager.interpolate(progress, 0, 100)));
        }
        surfaceView.sendTexture(surfaceTexture);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * Copies the current colour values onto the bars and labels. It runs at set-up, when the menu
     * opens and from refreshValues.
     */
    private void refreshColorValues() {
        sbVibrance.setProgress(adjustManager.current.vibranceProgress);
        sbSaturation.setProgress(adjustManager.current.saturationProgress);
        sbFade.setProgress(adjustManager.current.fadeProgress);
        tvVibranceValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.vibranceProgress, -100, 100)));
        tvSaturationValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.saturationProgress, -100, 100)));
        tvFadeValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.fadeProgress, 0, 100)));
    }

    private void refreshDetailsValues() {
        sbStructure.setProgress(adjustManager.current.structureProgress);
        sbSharpen.setProgress(adjustManager.current.sharpenProgress);
        sbGlow.setProgress(adjustManager.current.glowProgress);
        sbVignette.setProgress(adjustManager.current.vignetteProgress);
        sbGrain.setProgress(adjustManager.current.grainProgress);
        tvStructureValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.structureProgress, -100, 100)));
        tvSharpenValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.sharpenProgress, -100, 100)));
        tvGlowValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.glowProgress, 0, 100)));
        tvVignetteValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.vignetteProgress, 0, 100)));
        tvGrainValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.grainProgress, 0, 100)));
    }

    /**
     * i selects H (0), S (1) or L (2) for the selected colour; for example, slot 2 with i = 1
     * writes paramHSL[7]. Nothing is written if any link in the chain is null.
     */
    private void setHslParam(int i, float percent) {
        if (adjustManager.current != null && adjustManager.current.hsl != null && adjustManager.current.hsl.paramHSL != null) {
            adjustManager.current.hsl.paramHSL[selectedHslIndex * 3 + i] = percent;
        }
    }

    private void refreshHslValues() {
        seekBarH.setPercent(adjustManager.current.hsl.paramHSL[selectedHslIndex * 3]);
        seekBarS.setPercent(adjustManager.current.hsl.paramHSL[selectedHslIndex * 3 + 1]);
        seekBarL.setPercent(adjustManager.current.hsl.paramHSL[selectedHslIndex * 3 + 2]);
        showHslText(adjustManager.current.hsl.paramHSL);
    }

    /**
     * Stored values are fractions, so they are multiplied by 100 before interpolation; for
     * example, 0.5 becomes 50, which is then labelled on -100 to 100.
     */
    private void showHslText(float[] paramHSL) {
        tvH.setText(toText((int) adjustManager.interpolate(paramHSL[selectedHslIndex * 3] * 100, -100, 100)));
        tvS.setText(toText((int) adjustManager.interpolate(paramHSL[selectedHslIndex * 3 + 1] * 100, -100, 100)));
        tvL.setText(toText((int) adjustManager.interpolate(paramHSL[selectedHslIndex * 3 + 2] * 100, -100, 100)));
    }

    /**
     * Does the same as refreshHslValues but takes the array as a parameter, so the colour listener
     * and refreshHslIcon can pass it in directly.
     */
    private void refreshHslBars(float[] paramHSL) {
        seekBarH.setPercent(paramHSL[selectedHslIndex * 3]);
        seekBarS.setPercent(paramHSL[selectedHslIndex * 3 + 1]);
        seekBarL.setPercent(paramHSL[selectedHslIndex * 3 + 2]);
        showHslText(paramHSL);
    }

    private void refreshHueValues() {
        sbHue.setProgress(adjustManager.current.hueProgress);
        tvHueValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.hueProgress, 0, 100)));
    }

    private void refreshLightValues() {
        sbBrightness.setProgress(adjustManager.current.brightnessProgress);
        sbExposure.setProgress(adjustManager.current.exposureProgress);
        sbContrast.setProgress(adjustManager.current.contrastProgress);
        sbHightLight.setProgress(adjustManager.current.highlightsProgress);
        sbShadows.setProgress(adjustManager.current.shadowsProgress);
        tvBrightnessValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.brightnessProgress, -100, 100)));
        tvExposureValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.exposureProgress, -100, 100)));
        tvContrastValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.contrastProgress, -100, 100)));
        tvHightLightValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.highlightsProgress, -100, 100)));
        tvShadowsValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.shadowsProgress, -100, 100)));
    }

    private void refreshWbValues() {
        sbTemp.setProgress(adjustManager.current.tempProgress);
        sbTint.setProgress(adjustManager.current.tintProgress);
        tvTempValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.tempProgress, -100, 100)));
        tvTintValue.setText(toText((int) adjustManager.interpolate(adjustManager.current.tintProgress, -100, 100)));
    }

    /**
     * The tool icon is marked when any value differs from its neutral: 50 for vibrance and
     * saturation, 0 for fade.
     */
    private void updateColorToolState() {
        Adjust current = adjustManager.current;
        if (current.vibranceProgress != 50 || current.saturationProgress != 50 || current.fadeProgress != 0) {
            colorTool.setSelected(true);
        } else {
            colorTool.setSelected(false);
        }
    }

    /**
     * Neutral values are 50 for structure and sharpen and 0 for glow, vignette and grain. These
     * match how the bars are set up in initDetailsControls.
     */
    private void updateDetailsToolState() {
        Adjust current = adjustManager.current;
        if (current.structureProgress != 50 || current.sharpenProgress != 50 || current.glowProgress != 0 || current.vignetteProgress != 0 || current.grainProgress != 0) {
            detailsTool.setSelected(true);
        } else {
            detailsTool.setSelected(false);
        }
    }

    /**
     * Marks HSL as changed when any entry, truncated to a whole percent, is not 50. Example: 0.505
     * truncates to 50 and counts as unchanged, while 0.499 truncates to 49 and marks the tool.
     */
    private void updateHslToolState() {
        boolean isSelect = false;
        float[] paramHsl = adjustManager.current.hsl.paramHSL;
        for (float value : paramHsl) {
            int param100 = (int) (value * 100);
            if (param100 != 50) {
                isSelect = true;
                break;
            }
        }
        hslTool.setSelected(isSelect);
    }

    /**
     * Hue is neutral at 0.
     */
    private void updateHueToolState() {
        if (adjustManager.current.hueProgress != 0) {
            hueTool.setSelected(true);
        } else {
            hueTool.setSelected(false);
        }
    }

    /**
     * Every light value is neutral at 50; any one that differs marks the tool.
     */
    private void updateLightToolState() {
        Adjust current = adjustManager.current;
        if (current.brightnessProgress != 50 || current.exposureProgress != 50 || current.contrastProgress != 50 || current.highlightsProgress != 50 || current.shadowsProgress != 50) {
            lightTool.setSelected(true);
        } else {
            lightTool.setSelected(false);
        }
    }

    /**
     * Temperature and tint are both neutral at 50.
     */
    private void updateWbToolState() {
        Adjust current = adjustManager.current;
        if (current.tempProgress != 50 || current.tintProgress != 50) {
            wbTool.setSelected(true);
        } else {
            wbTool.setSelected(false);
        }
    }

    /**
     * Picks the tool check from the open menu's view. The confirm button uses this.
     */
    private void updateMenuToolState(View menu) {
        if (menu == lightMenu) {
            updateLightToolState();
        } else if (menu == colorMenu) {
            updateColorToolState();
        } else if (menu == detailsMenu) {
            updateDetailsToolState();
        } else if (menu == hslMenu) {
            updateHslToolState();
        } else if (menu == wbMenu) {
            updateWbToolState();
        } else if (menu == hueMenu) {
            updateHueToolState();
        }
    }

    /**
     * Runs the same checks, chosen by the menu code stored in a history record, after undo and
     * redo.
     */
    private void updateToolState(int mode) {
        if (mode == 1) {
            updateLightToolState();
        } else if (mode == 4) {
            updateColorToolState();
        } else if (mode == 5) {
            updateDetailsToolState();
        } else if (mode == 3) {
            updateHslToolState();
        } else if (mode == 2) {
            updateWbToolState();
        } else if (mode == 6) {
            updateHueToolState();
        }
    }

    /**
     * Logs a confirm event only when the menu's group of values differs from
     * adjustManager.previous. Hue is compared by hueProgress alone.
     */
    private void logMenuConfirm(View menu) {
        if (menu == lightMenu) {
            if (!adjustManager.current.checkLightSame(adjustManager.previous)) {
                EventLogger.logEvent("主编辑页面_调节_光效_确定");
            }
        } else if (menu == colorMenu) {
            if (!adjustManager.current.checkColor(adjustManager.previous)) {
                EventLogger.logEvent("主编辑页面_调节_颜色_确定");
            }
        } else if (menu == detailsMenu) {
            if (!adjustManager.current.checkDetails(adjustManager.previous)) {
                EventLogger.logEvent("主编辑页面_调节_细节_确定");
            }
        } else if (menu == hslMenu) {
            if (!adjustManager.current.checkHslSame(adjustManager.previous)) {
                EventLogger.logEvent("主编辑页面_调节_HSL_确定");
            }
        } else if (menu == wbMenu) {
            if (!adjustManager.current.checkWbSame(adjustManager.previous)) {
                EventLogger.logEvent("主编辑页面_调节_白平衡_确定");
            }
        } else if (menu == hueMenu) {
            if (adjustManager.current.hueProgress != adjustManager.previous.hueProgress) {
                EventLogger.logEvent("主编辑页面_调节_色相_确定");
            }
        }
    }

}
