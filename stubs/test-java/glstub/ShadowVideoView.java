// Stands in for a device's video playback under Robolectric for VideoView. It derives from this
// stand-in's SurfaceView shadow, so the SurfaceView calls Robolectric hands to a VideoView's shadow
// (getHolder, onAttachedToWindow) keep working; the video itself is not decoded: setVideoPath keeps
// the path, and start, pause and stopPlayback record the playing state. canPause answers as a
// device's prepared player would, once a path is set. The listeners stay with VideoView's own code.
package glstub;

import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class ShadowVideoView extends ShadowSurfaceView {
    public static final int STOP = 0;
    public static final int START = 1;
    public static final int PAUSE = 2;

    private String videoPath;
    private int currentVideoState = STOP;

    @Implementation
    protected void setVideoPath(String path) {
        videoPath = path;
    }

    @Implementation
    protected void start() {
        currentVideoState = START;
    }

    @Implementation
    protected void pause() {
        currentVideoState = PAUSE;
    }

    @Implementation
    protected boolean canPause() {
        return videoPath != null;
    }

    @Implementation
    protected void stopPlayback() {
        currentVideoState = STOP;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public int getCurrentVideoState() {
        return currentVideoState;
    }
}
