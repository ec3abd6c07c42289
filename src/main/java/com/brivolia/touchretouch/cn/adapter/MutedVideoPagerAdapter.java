/*
 * Hands the caller's MutedVideoView list to a ViewPager. Each page object is the view itself,
 * added to the container when the pager asks for that page and removed when the pager drops it.
 * Playback and release stay with the caller.
 */
package com.brivolia.touchretouch.cn.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.brivolia.touchretouch.cn.view.MutedVideoView;

import java.util.List;

/**
 * One page per tutorial video view; the views are created by the caller and only attached here.
 */
public class MutedVideoPagerAdapter extends PagerAdapter {
    private final List<MutedVideoView> videoViews;

    public MutedVideoPagerAdapter(List<MutedVideoView> videoViews) {
        this.videoViews = videoViews;
    }

    @Override
    public int getCount() {
        return videoViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the view itself as the page
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MutedVideoView videoView = videoViews.get(position);
        container.addView(videoView);
        return videoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
