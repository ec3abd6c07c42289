/*
 * Plays muted tutorial videos in a ViewPager, one page per entry of Guide.getGuideFromJson, with a
 * dot indicator, title and step text, and left/right arrows. onCreate binds the views and shifts
 * the top bar and content below any display notch. initVideos then builds a video view and a dot
 * per guide, and setupViewPager installs the adapter and shows the starting page. currentPosition
 * is shared by the page listener and the arrow buttons, and the lifecycle callbacks pause and
 * restart the videos. Opening the screen stores isFirstEnterGuide as false.
 */
package com.brivolia.touchretouch.cn.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import lib.notch.Notch;
import lib.notch.NotchHelper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.util.AssetUtil;
import com.brivolia.touchretouch.cn.adapter.MutedVideoPagerAdapter;
import com.brivolia.touchretouch.cn.bean.Guide;
import com.brivolia.touchretouch.cn.util.DisplayUtils;
import com.brivolia.touchretouch.cn.util.settings.SpUtil;
import com.brivolia.touchretouch.cn.view.MutedVideoView;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

    @BindView(R.id.topBar)
    RelativeLayout topBar;
    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.viewPager)
    ViewPager viewPager;
    @BindView(R.id.tvName)
    TextView tvName;
    @BindView(R.id.tvStep)
    TextView tvStep;
    @BindView(R.id.tabPointsView)
    LinearLayout tabPointsView;
    @BindView(R.id.bottomView)
    RelativeLayout bottomView;
    @BindView(R.id.btnLeft)
    ImageView btnLeft;
    @BindView(R.id.btnRight)
    ImageView btnRight;
    @BindView(R.id.container)
    RelativeLayout container;

    /**
     * Index of the page on screen. onPageSelected still reads the old value when it pauses the
     * previous video, and only then overwrites it.
     */
    private int currentPosition = 0;
    private List<ImageView> tabPoints;
    private List<MutedVideoView> videoViews;
    private List<Guide> guides;

    /**
     * Exactly one dot ends up selected when position is a valid index; any other value deselects
     * them all.
     */
    private void setTabSelected(int position) {
        for (int i = 0; i < tabPoints.size(); i++) {
            if (i == position) {
                tabPoints.get(i).setSelected(true);
            } else {
                tabPoints.get(i).setSelected(false);
            }
        }
    }

    private ImageView createTabPoint() {
        ImageView tabPoint = new ImageView(this);
        tabPoint.setImageResource(R.drawable.selector_tab_points);
        return tabPoint;
    }

    @OnClick(R.id.ivBack)
    void clickBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        ButterKnife.bind(this);

        NotchHelper.getInstance().setDisplayInNotch(this);
        NotchHelper.getInstance().getNotchInfo(this, new Notch.Callback() {
            @Override
            public void onResult(Notch.NotchInfo info) {
                Log.i("GuideActivity", "Is this screen notch? " + info.hasNotch);
                // For a single notch rect whose bottom is 80 px, the top bar gets an 80 px top
                // margin and the container moves down by 80 px.
                if (info.hasNotch) {
                    for (Rect notchRect : info.notchRects) {
                        Log.i("GuideActivity", "notch screen Rect =  " + notchRect.toShortString());
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
                        layoutParams.topMargin = notchRect.bottom;
                        topBar.setLayoutParams(layoutParams);
                        container.setY(container.getY() + notchRect.bottom);
                    }
                }
            }
        });

        initVideos();
        setupViewPager();
        // Written on every visit, not only the first, so later reads of isFirstEnterGuide return
        // false.
        SpUtil.getInstance().getDefault().putBoolean("isFirstEnterGuide", false);
    }

    private void initVideos() {
        Intent intent = getIntent();
        // A missing extra, or one at or past the guide count, starts on page 0.
        currentPosition = intent.getIntExtra("type", 0);

        guides = Guide.getGuideFromJson(this);
        if (currentPosition >= guides.size()) {
            currentPosition = 0;
        }

        videoViews = new ArrayList<>(guides.size());
        tabPoints = new ArrayList<>(guides.size());

        // All dots share these params: a 5 dp square with 7 dp on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(5.0f), DisplayUtils.dpToPx(5.0f));
        lp.leftMargin = DisplayUtils.dpToPx(7.0f);
        lp.rightMargin = DisplayUtils.dpToPx(7.0f);

        // videoViews, tabPoints and guides are filled in step, so index i in each refers to the
        // same guide. The page listener relies on that.
        for (int i = 0; i < guides.size(); i++) {
            MutedVideoView videoView = new MutedVideoView(this);
            setupVideo(videoView, guides.get(i));
            videoViews.add(videoView);
            tabPoints.add(createTabPoint());
            tabPointsView.addView(tabPoints.get(i), lp);
        }
    }

    /**
     * Prepare order, not page order, decides which video sets the size. Later videos keep that
     * size even if their aspect differs.
     */
    private boolean layoutAdjusted = false;

    private void setupVideo(MutedVideoView videoView, Guide testVideoGuide) {
        videoView.setOnPreparedListener(mediaPlayer -> {
            // Fit the pager to the first video's aspect ratio once
            if (!layoutAdjusted) {
                float ratio = viewPager.getWidth() * 1.0f / viewPager.getHeight();
                float videoWHRatio = mediaPlayer.getVideoWidth() * 1.0f / mediaPlayer.getVideoHeight();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                // Example with a 1080x1920 pager (ratio 0.5625). A 540x1280 video (about 0.42) is
                // narrower, so the pager and bottom bar shrink to about 0.42 x 1920 = 810 px wide.
                // A 1080x1080 video (1.0) is wider, so the pager becomes 1080 px tall and the
                // container becomes that plus the bottom bar's height.
                if (videoWHRatio < ratio) {
                    lp.width = (int) (videoWHRatio * viewPager.getHeight());
                    ((RelativeLayout.LayoutParams) bottomView.getLayoutParams()).width = lp.width;
                    bottomView.requestLayout();
                } else {
                    lp.height = (int) (viewPager.getWidth() / videoWHRatio);
                    ((RelativeLayout.LayoutParams) container.getLayoutParams()).height = lp.height + bottomView.getHeight();
                    container.requestLayout();
                }
                viewPager.requestFocus();
                layoutAdjusted = true;
            }
            // Each video is rewound once prepared; playback only begins from the start() calls
            // elsewhere.
            videoView.seekTo(0);
        });
        // Restarting on completion makes every video loop.
        videoView.setOnCompletionListener(mediaPlayer -> {
            videoView.start();
        });

        // A failing video is stopped and the error is reported as handled; an exception while
        // stopping is only printed.
        videoView.setOnErrorListener((mediaPlayer, i, i1) -> {
            try {
                videoView.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });
        // The asset is copied out to getFilePath before setVideoPath reads that path.
        AssetUtil.instance.copyAsset(testVideoGuide.getFileAsset(), testVideoGuide.getFilePath());
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(testVideoGuide.getFilePath());
    }

    private void setupViewPager() {
        // An alpha of 127 out of 255 makes the bottom bar's background about half transparent.
        bottomView.getBackground().setAlpha(127);
        bottomView.requestLayout();
        MutedVideoPagerAdapter pagerAdapter = new MutedVideoPagerAdapter(videoViews);
        viewPager.setAdapter(pagerAdapter);
        // A limit of the page count minus one keeps every page's video view attached; for example,
        // three guides give a limit of 2.
        viewPager.setOffscreenPageLimit(videoViews.size() - 1);
        viewPager.setPageMargin(DisplayUtils.dpToPx(10.0f));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            // Order matters here. The new video is restarted from 0, the old one is paused through
            // the not-yet-updated currentPosition, and only then does currentPosition move to i.
            @Override
            public void onPageSelected(int i) {
                updateArrows(i);
                setTabSelected(i);
                videoViews.get(i).seekTo(0);
                videoViews.get(i).start();
                videoViews.get(currentPosition).pause();
                currentPosition = i;
                tvName.setText(guides.get(i).getTitle());
                tvStep.setText(guides.get(i).getDescribe());
            }
        });
        // The starting page is set up by hand because setCurrentItem to the item that is already
        // current, as with position 0, triggers no onPageSelected.
        tabPoints.get(currentPosition).setSelected(true);
        updateArrows(currentPosition);
        viewPager.setCurrentItem(currentPosition);
        videoViews.get(currentPosition).start();
        tvName.setText(guides.get(currentPosition).getTitle());
        tvStep.setText(guides.get(currentPosition).getDescribe());
    }

    // No left arrow on the first page and no right arrow on the last; both elsewhere.
    private void updateArrows(int position) {
        btnLeft.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        btnRight.setVisibility(position == videoViews.size() - 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * Only views whose canPause reports true are paused; a null or empty list does nothing.
     */
    private void pauseVideos() {
        if (videoViews != null && videoViews.size() > 0) {
            for (MutedVideoView videoView : videoViews) {
                if (videoView != null && videoView.canPause()) {
                    videoView.pause();
                }
            }
        }
    }

    /**
     * This starts every pausable video, not just the one on screen.
     */
    private void resumeVideos() {
        if (videoViews != null && videoViews.size() > 0) {
            for (MutedVideoView videoView : videoViews) {
                if (videoView != null && videoView.canPause()) {
                    videoView.start();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        pauseVideos();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeVideos();
    }

    @OnClick({R.id.btnLeft, R.id.btnRight})
    public void onViewClicked(View view) {
        // The arrows step one page from currentPosition. updateArrows hides the arrow at each end,
        // so a step stays inside the page range.
        switch (view.getId()) {
            case R.id.btnLeft:
                viewPager.setCurrentItem(currentPosition - 1);
                break;
            case R.id.btnRight:
                viewPager.setCurrentItem(currentPosition + 1);
                break;
        }
    }

}
