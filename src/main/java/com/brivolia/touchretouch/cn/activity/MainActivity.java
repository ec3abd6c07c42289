/*
 * Runs the home screen: a horizontal list of saved projects, buttons that open the album or the
 * camera after a runtime permission request, a settings and a tutorial entry, and a hidden test
 * menu. A captured or picked image becomes a new project through DataManager, and EditActivity is
 * started with the project id and a type code (1 camera, 2 picked image, 3 saved project). Camera
 * and pick results come back through onActivityResult under request codes 1000 and 1001. The list
 * is reloaded on every onResume and after a delete, and the activity is registered on the default
 * EventBus between onCreate and onDestroy.
 */
package com.brivolia.touchretouch.cn.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.adapter.ProjectListAdapter;
import com.brivolia.touchretouch.cn.bean.Config;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.data.PathManager;
import com.brivolia.touchretouch.cn.dialog.TipsDialog;
import com.brivolia.touchretouch.cn.event.ResultCode;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.PermissionHelper;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.analytics.EventLogger;
import com.prilaren.utils.FileUtil;
import lib.dialog.widget.menu.ItemMenuDialog;
import lib.notch.Notch;
import lib.notch.NotchHelper;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends DensityFixActivity {

    private PermissionHelper permissionHelper;

    @BindView(R.id.tvTest)
    TextView tvTest;

    @BindView(R.id.ivHelper)
    View ivHelper;

    /**
     * Created in initProjectList; refreshProjects checks it for null, so a call before the list is
     * set up leaves the list alone and only updates the empty state.
     */
    ProjectListAdapter projectAdapter;
    @BindView(R.id.mainLayout)
    View mainLayout;
    @BindView(R.id.topBar)
    RelativeLayout topBar;

    /**
     * Static, so it is shared by every instance of this activity; openCamera sets it to the
     * capture target and onActivityResult reads it, falling back to cameraPhotoPath when it is
     * null.
     */
    private static File cameraPhotoFile = null;
    private String cameraPhotoPath;
    /**
     * Running sum of the horizontal scroll deltas reported by rvProject, in pixels; it only grows
     * and shrinks with dx and drives ivHelper's translation.
     */
    private int scrollX = 0;

    /**
     * Must run after ButterKnife.bind, because it uses the bound rvProject and ivHelper.
     */
    private void initProjectList() {
        projectAdapter = new ProjectListAdapter();
        rvProject.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvProject.setAdapter(projectAdapter);

        projectAdapter.setOnProjectListener(new ProjectListAdapter.ProjectActionListener() {
            @Override
            public void onOpen(Project project) {
                EventLogger.logEvent("首页_最近项目_点击");
                openProjectEditor(project);
            }

            @Override
            public void onDelete(Project project) {
                EventLogger.logEvent("首页_最近项目_删除");
                // The ok listener is attached after show; confirming deletes the project, closes
                // the dialog and reloads the list, which also hides the project area when the last
                // one is gone.
                TipsDialog dialog = new TipsDialog(MainActivity.this, MainActivity.this.getString(R.string.Are_you_sure_to_delete), MainActivity.this.getString(R.string.delete), MainActivity.this.getString(R.string.cancel));
                dialog.show();
                dialog.setOkListener(new TipsDialog.TipsActionListener() {

                    @Override
                    public void run() {
                        project.deleteProject();
                        dialog.dismiss();
                        MainActivity.this.refreshProjects();
                    }
                });
            }
        });
        rvProject.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollX += dx;
                if (DataManager.getInstance().getSavedProjects() != null) {
                    // Ratio of estimated list width (90dp per saved project) to visible width
                    // (screen minus 25dp); e.g. at 3 px per dp with 5 projects and a 1080px
                    // screen, 1350 / 1005 is about 1.34, so a scroll of 300px moves ivHelper about
                    // 223px.
                    float percent = DisplayUtils.dpToPx(90.0F) * DataManager.getInstance().getSavedProjects().size() * 1f / (MyApplication.screenWidth - DisplayUtils.dpToPx(25.0F));
                    ivHelper.setTranslationX(scrollX / percent);
                }
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                }
            }
        });

    }

    @BindView(R.id.btnAlbum)
    View btnAlbum;

    private void openAlbum() {
        // A new PermissionHelper replaces any earlier one, so onRequestPermissionsResult forwards
        // the system answer to the listener of this request; denial shows a tip dialog, a grant
        // logs the event and opens AlbumActivity.
        permissionHelper = new PermissionHelper(this, new PermissionHelper.PermissionResultListener() {
            @Override
            public void onResult(boolean result) {
                if (!result) {
                    permissionHelper.showPermissionDialogByRes(R.string.Oops, R.string.no_photos_permission_tip);
                } else {
                    EventLogger.logEvent("首页_相册");

                    Intent intent = new Intent(MainActivity.this, AlbumActivity.class);
                    MainActivity.this.startActivity(intent);
                }
            }
        });
        permissionHelper.requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        });
    }

    @BindView(R.id.btnCamera)
    View btnCamera;

    private void openCamera() {
        EventLogger.logEvent("首页_相机");

        // Needs storage and camera permission before the capture intent is built; as in openAlbum,
        // the helper field is replaced so results reach this listener.
        permissionHelper = new PermissionHelper(this, new PermissionHelper.PermissionResultListener() {
            @Override
            public void onResult(boolean result) {
                if (!result) {
                    permissionHelper.showPermissionDialogByRes(R.string.Oops, R.string.no_camera_permission_tip);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    try {
                        // The photo target is one fixed path under the retouch directory, reused
                        // by every capture; the camera app receives a content URI from the
                        // FileProvider authority (package name plus .fileprovider) with read and
                        // write grants instead of a file path.
                        cameraPhotoFile = FileUtil.createFile(PathManager.getInstance().getRetouchPath() + "camera/TempPhoto.jpg");
                        cameraPhotoFile.setWritable(true);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Uri uri = FileProvider.getUriForFile(MyApplication.appContext, MyApplication.appContext.getApplicationInfo().packageName + ".fileprovider", cameraPhotoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        // Request code 1000 is the one onActivityResult treats as a camera
                        // capture.
                        MainActivity.this.startActivityForResult(intent, 1000);
                    } catch (SecurityException e) {
                        permissionHelper.showPermissionDialogByRes(R.string.Oops, R.string.no_camera_permission_tip);
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        permissionHelper.requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
        });
    }

    @BindView(R.id.rlProject)
    RelativeLayout rlProject;

    @BindView(R.id.rvProject)
    RecyclerView rvProject;

    @OnLongClick(R.id.tvTest)
    public void consume() {

    }

    @OnClick({R.id.btnAlbum, R.id.btnCamera, R.id.ivSetting, R.id.ivTutorial, R.id.tvTest})
    public void onClick(View v) {
        // Every bound view shares this handler, so the view id picks the action; ids not listed
        // fall to default and do nothing.
        switch (v.getId()) {
            case R.id.btnAlbum:
                openAlbum();
                break;
            case R.id.btnCamera:
                openCamera();
                break;
            case R.id.ivSetting:
                openSettings();
                break;
            case R.id.ivTutorial:
                openGuide();
                break;
            case R.id.tvTest: {
                // Builds the three-item test menu shown when tvTest is tapped; the chosen position
                // picks one test action and the dialog closes afterwards.
                String[] items = new String[3];
                items[0] = "开发/测试人员使用:消耗vip";
                items[1] = "产品人员使用:全解锁版本(开|关)";
                items[2] = "激励性评星概率设置为100%触发";

                final ItemMenuDialog menuDialog = new ItemMenuDialog(this, items, null);
                menuDialog.title("测试");
                menuDialog.show();
                menuDialog.setOnItemClickListener((parent, itemView, position, id) -> {
                    // Position 0 resets the VIP state, 1 flips access to the opposite of
                    // hasAccess, and 2 sets the rating prompt probability to full.
                    switch (position) {
                        case 0: {
                            VipManager.reset();
                        }
                        break;
                        case 1: {
                            VipManager.onVipStateChanged(!VipManager.hasAccess());
                        }
                        break;
                        case 2:
                            Config.set100PercentProbability();

                            break;

                    }

                    menuDialog.dismiss();

                });
            }
            break;
            default:
                break;
        }
    }

    private void openSettings() {
        EventLogger.logEvent("首页_设置");

        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    private void openGuide() {
        EventLogger.logEvent("首页_教程");

        Intent intent = new Intent(this, GuideActivity.class);
        startActivity(intent);
    }

    /**
     * 忽略系统字体缩放，固定 Configuration.fontScale = 1.0.
     */
    @Override
    public Resources getResources() {
        // The font scale is forced back to 1 on every call, so a configuration change that
        // restores the system font scale is overridden the next time resources are read.
        Resources resources = super.getResources();
        resources.getConfiguration().fontScale = 1;
        resources.updateConfiguration(null, null);
        return resources;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1000: {
                // Both branches open the same camera/TempPhoto.jpg path; the static file is
                // preferred, and the path built in onCreate is used when that reference is null.
                if (cameraPhotoFile != null) {
                    Log.e("MainActivity", "onActivityResult: " + cameraPhotoFile.getAbsolutePath());
                    MainActivity.this.openEditor(cameraPhotoFile.getAbsolutePath(), 1);
                } else {
                    Log.e("MainActivity", "onActivityResult1: " + cameraPhotoPath);

                    MainActivity.this.openEditor(cameraPhotoPath, 1);

                }
            }
            break;
            case 1001:
                String selectPhotoPath;
                // Request 1001 expects the chosen image path in the imagePath extra; with no data
                // or no extra nothing is opened.
                if (data != null && (selectPhotoPath = data.getStringExtra("imagePath")) != null) {
                    MainActivity.this.openEditor(selectPhotoPath, 2);
                }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        NotchHelper.getInstance().setDisplayInNotch(this);
        // Lets the layout extend into the notch, then pushes topBar down below it; the callback
        // result decides whether any margin is changed.
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo notchInfo) {
                Log.i("MainActivity", "Is this screen notch? " + notchInfo.hasNotch);
                if (notchInfo.hasNotch) {
                    for (Rect rect : notchInfo.notchRects) {
                        Log.i("MainActivity", "notch screen Rect =  " + rect.toShortString());
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
                        // Each notch rect overwrites the same margin, so with several rects the
                        // bottom edge of the last one decides where topBar starts.
                        layoutParams.topMargin = rect.bottom;
                        topBar.setLayoutParams(layoutParams);
                    }
                }
            }
        });

        // Registration is paired with unregister in onDestroy so updateVipState only receives
        // events while this activity exists.
        EventBus.getDefault().register(this);

        initProjectList();
        // Same path as openCamera's capture file, kept per instance as the fallback for
        // onActivityResult.
        cameraPhotoPath = PathManager.getInstance().getRetouchPath() + "camera/TempPhoto.jpg";

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads saved projects and the empty state each time the screen returns to the
        // foreground.
        refreshProjects();
        refreshVipState();
    }

    /**
     * Type 3 marks a saved project, as opposed to 1 and 2, which openEditor uses for new images.
     */
    protected void openProjectEditor(Project project) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("projectId", project.id);
        intent.putExtra("type", 3);
        startActivity(intent);
    }

    /**
     * Delivered on the main thread; only events with code 1000 trigger a VIP refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateVipState(ResultCode result) {
        if (result.getCode() == 1000) {
            refreshVipState();
        }
    }


    /**
     * Creates a new project from the image path before starting the editor, so EditActivity only
     * receives the project id and type, not the path.
     */
    protected void openEditor(String path, int type) {
        Project project = DataManager.getInstance().createProject(path);
        Intent intent = new Intent(MainActivity.this, EditActivity.class);
        intent.putExtra("projectId", project.id);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void refreshVipState() {
    }

    public void updateEmptyState() {
        // rlProject is checked because it is null after the binding is released; a null or empty
        // project list hides the whole project area.
        if (rlProject != null) {
            List<Project> projects = DataManager.getInstance().getSavedProjects();
            if (null != projects && projects.size() > 0) {
                rlProject.setVisibility(View.VISIBLE);
            } else {
                rlProject.setVisibility(View.GONE);
            }
        }
    }

    public void refreshProjects() {
        if (projectAdapter != null) {
            // Called from onResume and after a delete; the adapter receives the current saved list
            // from DataManager, then the empty state is updated.
            projectAdapter.setProjects(DataManager.getInstance().getSavedProjects());
        }
        updateEmptyState();
    }

}
