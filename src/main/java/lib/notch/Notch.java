package lib.notch;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Types of the notch query made through NotchHelper.
 */
public final class Notch {

    private Notch() {
    }

    public interface Callback {
        void onResult(NotchInfo info);
    }

    /**
     * hasNotch is true when the display reports at least one cutout; notchRects holds the cutout
     * bounds in window coordinates.
     */
    public static class NotchInfo {
        public boolean hasNotch;
        public List<Rect> notchRects = new ArrayList<>();
    }
}
