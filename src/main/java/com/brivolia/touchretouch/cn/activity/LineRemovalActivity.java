/*
 * Lets the user paint a freehand line or a straight segment over a picture and fills that stroke
 * in from its surroundings with RetouchJniUtil. initViews reads the project, type and image path
 * from the intent, decodes the image off the main thread, and loadBitmap shows it fitted to the
 * container. A touch down copies workBitmap into previewBitmap, and each move redraws the red
 * stroke on that copy. On touch up, removeLine inpaints in the background and pushes the replaced
 * picture onto the undo stack. Back or btnLast writes the picture to a temp file and returns its
 * path as the activity result, while saving stores the project and opens ResultActivity.
 */
package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import lib.notch.Notch;
import lib.notch.NotchHelper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.ProjectState;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.dialog.LoadingDialog;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.edit.RetouchHelper;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;
import com.brivolia.touchretouch.cn.util.FileUtils;
import com.brivolia.touchretouch.cn.util.FrameUtils;
import com.brivolia.touchretouch.cn.util.ToastUtils;
import com.brivolia.touchretouch.cn.util.settings.SpWrapper;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.TouchEventView;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.AdManager;
import com.prilaren.ad.callback.AdCallback;
import com.prilaren.hotdl.gleffect.jni.RetouchJniUtil;

import java.util.Stack;

public class LineRemovalActivity extends BaseActivity {
    @BindView(R.id.topLayout)
    LinearLayout topLayout;
    @BindView(R.id.surfaceView)
    VideoTextureView surfaceView;
    @BindView(R.id.ivUndo)
    ImageView ivUndo;
    @BindView(R.id.ivRedo)
    ImageView ivRedo;
    @BindView(R.id.ivContrast)
    ImageView ivContrast;
    @BindView(R.id.container)
    RelativeLayout container;
    @BindView(R.id.sizeSeekBar)
    SeekBar sizeSeekBar;
    @BindView(R.id.btnSegment)
    RelativeLayout btnSegment;
    @BindView(R.id.btnLine)
    RelativeLayout btnLine;
    @BindView(R.id.btnLast)
    RelativeLayout btnLast;
    @BindView(R.id.bottomLayout)
    LinearLayout bottomLayout;
    @BindView(R.id.touchPointView)
    TouchEventView touchPointView;
    @BindView(R.id.backImageView)
    MyImageView backImageView;
    @BindView(R.id.lineTextView)
    TextView lineTextView;
    @BindView(R.id.segmentTextView)
    TextView segmentTextView;
    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;
    /**
     * Found by the projectId extra. editType is passed on unchanged to ResultActivity.
     */
    private Project project;
    private int editType;
    private String imagePath;
    /** The picture as received (compare), the picture with the lines removed so far, and the latter with the line being painted. */
    private Bitmap sourceBitmap;
    private Bitmap workBitmap;
    private Bitmap previewBitmap;
    /**
     * Both stacks hold whole bitmaps, not copies. Each removal pushes the replaced workBitmap and
     * clears redo, and undo or redo moves the current picture to the other stack.
     */
    private final Stack<Bitmap> undoStack = new Stack<>();
    private final Stack<Bitmap> redoStack = new Stack<>();
    /** Where the picture lies in the container, and view pixels per picture pixel. */
    private FrameUtils.FloatRect imageRect;
    private float viewScale;
    /** 0: a line painted along the finger; 1: a straight segment from the touch-down point. */
    private int mode;
    private final Path linePath = new Path();
    private final PointF startPoint = new PointF();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * redraw is set when the user resets to the source picture, and drawAgain after any line
     * removal. A reset clears drawAgain, and both flags go back with the result.
     */
    private boolean redraw;
    private boolean drawAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_removal);
        ButterKnife.bind(this);
        NotchHelper.getInstance().setDisplayInNotch(this);
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo info) {
                Log.i("LineRemovalActivity", "Is this screen notch? " + info.hasNotch);
                if (info.hasNotch) {
                    for (Rect notchRect : info.notchRects) {
                        Log.i("LineRemovalActivity", "notch screen Rect =  " + notchRect.toShortString());
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                        layoutParams.topMargin = notchRect.bottom;
                        topLayout.setLayoutParams(layoutParams);
                    }
                }
            }
        });

        initViews();
    }

    private void initViews() {
        // A missing projectId becomes -1. If no project matches, the screen finishes before any
        // view is set up.
        long projectId = getIntent().getLongExtra("projectId", -1);
        editType = getIntent().getIntExtra("type", 0);
        imagePath = getIntent().getStringExtra("imagePath");
        project = DataManager.getInstance().findProject(projectId);
        if (project == null) {
            ToastUtils.showToastText("Project error.");
            finish();
            return;
        }
        // The same paint draws the preview stroke and the mask, so the round caps and joins make
        // the mask cover exactly what the user saw.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        selectMode(0);

        // 按住对比原图
        ivContrast.setOnTouchListener((v, event) -> {
            // Every action except up and cancel shows sourceBitmap. Returning true keeps the
            // button receiving the whole gesture.
            int action = event.getActionMasked();
            backImageView.setImageBitmap(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? workBitmap : sourceBitmap);
            return true;
        });

        touchPointView.touchListener = new TouchEventView.TouchListener() {
            @Override
            public void onTouchDown(PointF pos) {
                // A touch is ignored until loadBitmap has run, and also while previewBitmap is
                // non-null, which lasts from a stroke's start until its inpaint result arrives.
                if (workBitmap == null || previewBitmap != null) {
                    return;
                }
                // View coordinates become picture pixels by subtracting the picture's offset and
                // dividing by viewScale. With imageRect.x at 40 and viewScale at 0.5, a touch at x
                // 240 maps to (240 - 40) / 0.5 = 400.
                startPoint.set((pos.x - imageRect.x) / viewScale, (pos.y - imageRect.y) / viewScale);
                previewBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
                linePath.reset();
                linePath.moveTo(startPoint.x, startPoint.y);
                // Calling onTouchMove right away paints the preview from the first touch, before
                // any movement.
                onTouchMove(pos);
            }

            @Override
            public void onTouchMove(PointF pos) {
                if (previewBitmap == null) {
                    return;
                }
                float x = (pos.x - imageRect.x) / viewScale;
                float y = (pos.y - imageRect.y) / viewScale;
                // Segment mode rebuilds the path on every move as one straight line from
                // startPoint to the finger; line mode keeps appending points.
                if (mode == 1) {
                    linePath.rewind();
                    linePath.moveTo(startPoint.x, startPoint.y);
                }
                linePath.lineTo(x, y);
                // 线宽 2~40dp，换算到图片像素
                linePaint.setStrokeWidth((2 + sizeSeekBar.getProgress() * 0.38f) * getResources().getDisplayMetrics().density / viewScale);
                // The 0x99 alpha makes the preview red partly transparent, so the picture shows
                // through the stroke.
                linePaint.setColor(0x99FF3B30);
                // Each move redraws the whole workBitmap and then the full path, so the preview
                // shows only the current stroke.
                Canvas canvas = new Canvas(previewBitmap);
                canvas.drawBitmap(workBitmap, 0, 0, null);
                canvas.drawPath(linePath, linePaint);
                backImageView.setImageBitmap(previewBitmap);
            }

            @Override
            public void onTouchUp(PointF pos) {
                // previewBitmap stays set after this, which blocks new strokes until removeLine's
                // result comes back.
                if (previewBitmap != null) {
                    onTouchMove(pos);
                    removeLine();
                }
            }
        };

        // Posting to container delays the work until the main thread has handled its pending work,
        // because loadBitmap sizes the picture from the container's width and height. The decode
        // runs in the background, and the bitmap is handed back to the UI thread.
        container.post(() -> TaskRunner.runInBackground(() -> {
            // The image is decoded to the project's temp width and height.
            Bitmap bitmap = BitmapUtils2.decodeFileToSize(imagePath, project.tempWidth, project.tempHeight, false);
            runOnUiThread(() -> loadBitmap(bitmap));
        }));
    }

    private void loadBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        workBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // imageRect is the frame FrameUtils fits to the container for the bitmap's aspect ratio,
        // and viewScale is its width over the bitmap's. For example, a 1080 px wide frame for a
        // 2000 px wide bitmap gives 0.54.
        imageRect = FrameUtils.fitCenterFrameByRatio(container.getWidth(), container.getHeight(), bitmap.getWidth() * 1f / bitmap.getHeight());
        viewScale = imageRect.width / bitmap.getWidth();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backImageView.getLayoutParams();
        params.width = (int) imageRect.width;
        params.height = (int) imageRect.height;
        backImageView.setLayoutParams(params);
        backImageView.setImageBitmap(workBitmap);
        // A newly loaded picture starts with an empty history.
        undoStack.clear();
        redoStack.clear();
        refreshHistory();
    }

    /** Fills the painted line from its surroundings with the edit screen's inpaint engine. */
    private void removeLine() {
        Bitmap picture = workBitmap;
        Bitmap mask = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        // 线条处为黑色（待填补），其余透明（已知）
        linePaint.setColor(Color.BLACK);
        new Canvas(mask).drawPath(linePath, linePaint);
        // The loading dialog stays up until the background inpaint posts its result.
        LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        TaskRunner.runInBackground(() -> {
            Bitmap result = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
            // The engine is initialised for this picture size and disposed after each inpaint, so
            // every removal runs init, inpaintJFA and dispose in that order.
            RetouchJniUtil.init(picture.getWidth(), picture.getHeight());
            // Nothing outside the line is protected, so the mask serves as the protect mask too.
            RetouchJniUtil.inpaintJFA(picture, mask, mask, result);
            RetouchJniUtil.dispose();
            runOnUiThread(() -> {
                dialog.dismiss();
                // The replaced picture goes onto the undo stack and redo is cleared. Clearing
                // previewBitmap re-enables touches, and the project becomes unsaved.
                undoStack.push(workBitmap);
                redoStack.clear();
                showPicture(result);
                previewBitmap = null;
                drawAgain = true;
                project.saved = false;
            });
        });
    }

    /**
     * This is the only place where workBitmap changes after loading, and it also refreshes the
     * undo and redo icons.
     */
    private void showPicture(Bitmap bitmap) {
        workBitmap = bitmap;
        backImageView.setImageBitmap(workBitmap);
        refreshHistory();
    }

    private void refreshHistory() {
        // Each icon shows as selected only while its stack has something to restore.
        ivUndo.setSelected(!undoStack.isEmpty());
        ivRedo.setSelected(!redoStack.isEmpty());
    }

    /**
     * mode is read on every move event, so a switch takes effect from the next move.
     */
    private void selectMode(int mode) {
        this.mode = mode;
        btnLine.setSelected(mode == 0);
        btnSegment.setSelected(mode == 1);
    }

    /** Writes the picture to a temp file and hands it back to the edit screen. */
    private void finishWithResult() {
        // The picture is captured before the background write. The file goes into the .temp
        // subdirectory, named by a timestamp plus ProjectState.projectEndName.
        Bitmap picture = workBitmap;
        TaskRunner.runInBackground(() -> {
            String path = FileUtils.getSubDir(".temp") + FileUtils.getTimestamp() + ProjectState.projectEndName;
            FileUtils.saveBitmap(picture, path);
            runOnUiThread(() -> {
                Intent intent = new Intent(this, EditActivity.class);
                intent.putExtra("imagePath", path);
                intent.putExtra("redraw", redraw);
                intent.putExtra("drawAgain", drawAgain);
                // The caller gets RESULT_OK with the file path and both flags, and then this
                // screen finishes.
                setResult(RESULT_OK, intent);
                finish();
            });
        });
    }

    private void saveProject() {
        Bitmap picture = workBitmap;
        LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        TaskRunner.runInBackground(() -> {
            // saved is set on the background thread right after the write, before the UI thread
            // opens the result.
            project.saveProject(picture);
            project.saved = true;
            runOnUiThread(() -> {
                dialog.dismiss();
                showResult();
            });
        });
    }

    /** Same gate as the other tools: without access an ad is offered on the 1st, 4th and 7th save of a day. */
    private void showResult() {
        if (VipManager.hasAccess()) {
            toResult();
            return;
        }
        SpWrapper sp = SpUtil.getInstance().getDefault();
        long curTime = System.currentTimeMillis();
        // Once more than 24 hours have passed since lastPopAdTime, the counter resets to 0 and the
        // window restarts from now. The day therefore counts from that reset, not from the
        // calendar.
        if (curTime - sp.getLong("lastPopAdTime", 0L) > 24 * 3600 * 1000L) {
            sp.putLong("lastPopAdTime", curTime);
            sp.putInt("saveTime", 0);
        }
        int saveTime = sp.getInt("saveTime", 0) + 1;
        sp.putInt("saveTime", saveTime);
        // When no ad is shown, either because the count misses or because showPopAd returns false,
        // toResult runs at once; otherwise the ad callback calls it.
        if ((saveTime != 1 && saveTime != 4 && saveTime != 7)
                || !AdManager.getInstance().showPopAd(container, null, (AdCallback) this::toResult)) {
            toResult();
        }
    }

    private void toResult() {
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("projectId", project.id);
        intent.putExtra("type", editType);
        startActivity(intent);
    }

    /**
     * Resets to RetouchHelper's source picture. loadBitmap empties the history, redraw becomes
     * true and drawAgain becomes false.
     */
    private void redrawProject() {
        ProjectState.applyProjectSize(project);
        RetouchHelper helper = RetouchHelper.instance;
        // RetouchHelper's work picture is recycled only when it is a separate, live bitmap, so the
        // source itself is never recycled here.
        if (helper.workBitmap != helper.sourceBitmap && helper.workBitmap != null && !helper.workBitmap.isRecycled()) {
            helper.workBitmap.recycle();
        }
        helper.workBitmap = helper.sourceBitmap;
        loadBitmap(helper.sourceBitmap);
        redraw = true;
        drawAgain = false;
    }

    @Override
    public void onBackPressed() {
        // Back returns the current picture to the caller the same way btnLast does.
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        // surfaceView is released before the activity's own teardown.
        surfaceView.sendRelease();
        super.onDestroy();
    }

    @OnClick({2131165461, 2131165430, 2131165253, 2131165475, 2131165597, 2131165412, 2131165460, 2131165429,
            2131165440})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ivUndo:
                // Undo moves the current picture to the redo stack and shows the previous one, and
                // redo mirrors that. An empty stack only shows a toast.
                if (undoStack.isEmpty()) {
                    ToastUtils.showToastRes(R.string.No_more_undos);
                    return;
                }
                redoStack.push(workBitmap);
                showPicture(undoStack.pop());
                break;
            case R.id.ivRedo:
                if (redoStack.isEmpty()) {
                    ToastUtils.showToastRes(R.string.No_more_redos);
                    return;
                }
                undoStack.push(workBitmap);
                showPicture(redoStack.pop());
                break;
            case R.id.btnLast:
                finishWithResult();
                break;
            case R.id.lineBtn:
                selectMode(0);
                break;
            case R.id.segmentBtn:
                selectMode(1);
                break;
            case R.id.ivHome:
                // An unsaved project asks for confirmation before going home; a saved one goes
                // straight there.
                if (project.saved) {
                    startActivity(new Intent(this, MainActivity.class));
                } else {
                    TipsDialog tipsDialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                    tipsDialog.show();
                    tipsDialog.setOkListener(() -> {
                        tipsDialog.dismiss();
                        startActivity(new Intent(this, MainActivity.class));
                    });
                }
                break;
            case R.id.ivTutorial:
                startActivity(new Intent(this, GuideActivity.class));
                break;
            case R.id.ivReDraw:
                // redrawProject runs only after the user confirms, and then the dialog closes.
                TipsDialog dialog = new TipsDialog(this, getString(R.string.give_up), getString(R.string.yes_tip), getString(R.string.no_tip));
                dialog.show();
                dialog.setOkListener(() -> {
                    redrawProject();
                    dialog.dismiss();
                });
                break;
            case R.id.ivSave:
                saveProject();
                break;
        }
    }
}
