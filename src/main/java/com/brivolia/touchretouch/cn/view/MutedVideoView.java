package com.brivolia.touchretouch.cn.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that plays without sound: every prepared player has its volume set to 0 before the
 * caller's own prepared listener runs.
 */
public class MutedVideoView extends VideoView {

    public MutedVideoView(Context context) {
        this(context, null);
    }

    public MutedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(null);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.setVolume(0f, 0f);
            if (listener != null) {
                listener.onPrepared(mediaPlayer);
            }
        });
    }
}
