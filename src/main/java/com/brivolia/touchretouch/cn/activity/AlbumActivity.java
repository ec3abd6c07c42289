/*
 * Shows the files that DataManager groups into kinds as a four-column grid, with a drop-down list
 * for choosing which kind to show. On create it binds the views, moves the top bar and the
 * drop-down below any notch, and builds both lists. The kind list is loaded on a background
 * thread, which merges every kind's items into a leading "All" kind sorted newest first, then
 * passes the result to the main thread to fill both adapters. Choosing a kind swaps the grid's
 * items and closes the drop-down. Tapping a grid item creates a project for that file's path and
 * opens EditActivity on it.
 */
package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.notch.Notch;
import lib.notch.NotchHelper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.adapter.FileItemAdapter;
import com.brivolia.touchretouch.cn.adapter.FileKindAdapter;
import com.brivolia.touchretouch.cn.bean.FileItem;
import com.brivolia.touchretouch.cn.bean.FileKind;
import com.brivolia.touchretouch.cn.bean.Project;
import com.brivolia.touchretouch.cn.data.DataManager;
import com.brivolia.touchretouch.cn.edit.TaskRunner;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.view.WrapRecycleView.WrapRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumActivity extends DensityFixActivity {
    @BindView(R.id.topBar)
    RelativeLayout topBar;

    /**
     * Adapter for the file grid; it is created before the kind list so the kind callbacks can
     * write into it.
     */
    FileItemAdapter itemAdapter;

    @BindView(R.id.rvFileItem)
    WrapRecyclerView rvFileItem;

    @BindView(R.id.tvEmpty)
    TextView tvEmpty;

    @BindView(R.id.rvFileKind)
    RecyclerView rvFileKind;
    /**
     * Adapter for the drop-down kind list, filled once by the background load in initKindList.
     */
    FileKindAdapter kindAdapter;

    /**
     * Drop-down panel holding the kind list; titleView toggles it, and nullView or choosing a kind
     * hides it.
     */
    @BindView(R.id.fileKindView)
    FrameLayout fileKindView;

    @OnClick(R.id.ivBack)
    public void onBack() {
        finish();
    }

    @OnClick(R.id.nullView)
    public void onClickNullView() {
        // Closes the drop-down and leaves the grid's current items unchanged.
        fileKindView.setVisibility(View.GONE);
    }

    @OnClick(R.id.titleView)
    public void onChooseFileKind() {
        // Switches only between GONE and VISIBLE; if the panel is ever INVISIBLE, neither branch
        // changes it.
        if (fileKindView.getVisibility() == View.GONE) {
            fileKindView.setVisibility(View.VISIBLE);
        } else {
            if (fileKindView.getVisibility() == View.VISIBLE) {
                fileKindView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        ButterKnife.bind(this);
        NotchHelper.getInstance().setDisplayInNotch(this);

        // Push the top bar and the kind list below the notch area
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo notchInfo) {
                Log.i("AlbumActivity", "Is this screen notch? " + notchInfo.hasNotch);
                if (notchInfo.hasNotch) {
                    // Every notch rect overwrites the same two margins, so when there are several
                    // rects the last one's bottom is the value that stays.
                    for (Rect notchRect : notchInfo.notchRects) {
                        Log.i("AlbumActivity", "notch screen Rect =  " + notchRect.toShortString());
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
                        layoutParams.topMargin = notchRect.bottom;
                        topBar.setLayoutParams(layoutParams);

                        RelativeLayout.LayoutParams fileKindViewParams = (RelativeLayout.LayoutParams) fileKindView.getLayoutParams();
                        // The panel starts 46 dp below the notch's bottom edge; for example, a
                        // rect bottom of 80 px and a dpToPx result of 138 gives a top margin of
                        // 218 px.
                        fileKindViewParams.topMargin = notchRect.bottom + DisplayUtils.dpToPx(46.0F);
                        fileKindView.setLayoutParams(fileKindViewParams);
                    }
                }
            }
        });
        initItemList();
    }


    /**
     * Sets up the grid and its tap handling, with the kind list set up in between.
     */
    private void initItemList() {
        itemAdapter = new FileItemAdapter();
        rvFileItem.setLayoutManager(new GridLayoutManager(this, 4));
        rvFileItem.setHasFixedSize(true);

        // Must run after itemAdapter is assigned, because the kind click listener and the
        // background load both call into itemAdapter.
        initKindList();

        rvFileItem.setAdapter(itemAdapter);
        itemAdapter.setOnItemClickListener(item -> {
            // Items with no file path are ignored rather than opening a project.
            if (item != null && item.getFilePath() != null) {
                openProject(item.getFilePath());
            }
        });
    }

    protected void openProject(String path) {
        // Every tap creates a new project. The editor receives its id and the album entry type (2).
        Project project = DataManager.getInstance().createProject(path);

        Intent intent = new Intent(AlbumActivity.this, EditActivity.class);
        intent.putExtra("projectId", project.id);
        intent.putExtra("type", 2);
        startActivity(intent);
    }


    /**
     * Builds the vertical kind list with black divider lines, hooks up kind selection, and starts
     * the asynchronous load that fills both lists.
     */
    private void initKindList() {
        rvFileKind.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvFileKind.setHasFixedSize(true);

        kindAdapter = new FileKindAdapter();
        rvFileKind.setAdapter(kindAdapter);

        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getDrawable(R.drawable.shape_line_black));
        rvFileKind.addItemDecoration(divider);

        kindAdapter.setOnKindClickListener(fileKind -> {
            // Replaces the grid's items with the chosen kind's items, then scrolls back to the
            // first cell so the new list is shown from its start.
            itemAdapter.setItems(fileKind.getFileItems());
            rvFileItem.getAdapter().notifyDataSetChanged();
            rvFileItem.scrollToPosition(0);
            fileKindView.setVisibility(View.GONE);
        });

        // Reading and sorting the files happens off the main thread; only the adapter updates
        // below run on the main thread.
        TaskRunner.runInBackground(() -> {
            List<FileKind> kinds = new ArrayList<>();
            List<FileItem> items = new ArrayList<>();

            List<FileKind> kindsData = DataManager.getInstance().getFileKinds();
            for (FileKind kind : kindsData) {
                items.addAll(kind.getFileItems());
            }

            // Newest first
            Collections.sort(items, (fileItem, other) -> {
                try {
                    return other.getDate().compareTo(fileItem.getDate());
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            });

            // The merged "All" kind always sits at index 0, ahead of the real kinds, which is why
            // index 0 is used to fill the grid below.
            kinds.add(new FileKind(getString(R.string.All), items));
            kinds.addAll(kindsData);

            if (kinds.size() > 0) {
                // Adapter and view changes are posted to the main thread, where RecyclerView
                // updates must happen.
                TaskRunner.runOnMainThread(() -> {
                    kindAdapter.setKinds(kinds);
                    kindAdapter.notifyDataSetChanged();
                    itemAdapter.setItems(kinds.get(0).getFileItems());
                    // The empty notice depends only on the "All" kind, so it appears only when no
                    // kind has any items.
                    if (kinds.get(0).getFileItems() == null || kinds.get(0).getFileItems().isEmpty()) {
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                    itemAdapter.notifyDataSetChanged();
                });
            }
        });
    }
}
