package com.brivolia.touchretouch.cn.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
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

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.VideoTextureView;
import com.brivolia.touchretouch.cn.view.MyImageView;
import com.brivolia.touchretouch.cn.view.TouchEventView;

/**
 * Fields are filled by ButterKnife.bind from the activity_line_removal layout.
 */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_removal);
        // Binding must follow setContentView, since the views are looked up in the layout just
        // set.
        ButterKnife.bind(this);
        // Lets the layout draw under the notch; the callback then moves topLayout down to the
        // notch bottom. With several notch rects, the last one's bottom wins.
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

    }

    @OnClick({2131165461, 2131165430, 2131165253, 2131165475, 2131165597, 2131165412, 2131165460, 2131165429,
            2131165440})
    public void onViewClicked(View view) {
        view.getId();
    }
}
