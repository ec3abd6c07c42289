// Stand-in for the HighLight first-use guide overlay library (not served on Maven Central; the
// code named it by obfuscated names): only the members the screens call.

package zhy.com.highlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import zhy.com.highlight.shape.BaseLightShape;

import java.util.ArrayList;
import java.util.List;

/**
 * A first-use guide: dims the screen except for the highlighted views, each cut out in its shape,
 * and lays a tip layout next to each, placed by its OnPosCallback.
 */
public class HighLight {

    public interface OnPosCallback {
        /**
         * rightMargin and bottomMargin are the highlighted view's distances to the right and bottom
         * of the screen, rectF its frame; sets the tip's margins in marginInfo.
         */
        void getPos(float rightMargin, float bottomMargin, RectF rectF, MarginInfo marginInfo);
    }

    /**
     * The tip's margins. A right or bottom margin other than 0 aligns the tip to that side.
     */
    public static class MarginInfo {
        public float topMargin;
        public float leftMargin;
        public float rightMargin;
        public float bottomMargin;
    }

    private static class Light {
        View view;
        int viewId;
        int decorLayoutId;
        OnPosCallback onPosCallback;
        BaseLightShape shape;
    }

    private final Activity activity;
    private final List<Light> lights = new ArrayList<>();
    private boolean autoRemove = true;
    private boolean next;
    private Overlay overlay;

    public HighLight(Context context) {
        activity = (Activity) context;
    }

    /**
     * With true, a tap on the guide removes it; with false, taps go through to the views below.
     */
    public HighLight autoRemove(boolean autoRemove) {
        this.autoRemove = autoRemove;
        return this;
    }

    /**
     * A tap shows the highlights one at a time instead of all at once.
     */
    public HighLight enableNext() {
        next = true;
        return this;
    }

    public HighLight addHighLight(int viewId, int decorLayoutId, OnPosCallback onPosCallback, BaseLightShape shape) {
        return addHighLight(null, viewId, decorLayoutId, onPosCallback, shape);
    }

    public HighLight addHighLight(View view, int decorLayoutId, OnPosCallback onPosCallback, BaseLightShape shape) {
        return addHighLight(view, View.NO_ID, decorLayoutId, onPosCallback, shape);
    }

    private HighLight addHighLight(View view, int viewId, int decorLayoutId, OnPosCallback onPosCallback, BaseLightShape shape) {
        Light light = new Light();
        light.view = view;
        light.viewId = viewId;
        light.decorLayoutId = decorLayoutId;
        light.onPosCallback = onPosCallback;
        light.shape = shape;
        lights.add(light);
        return this;
    }

    public HighLight show() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        remove();
        overlay = new Overlay(activity, content, next ? lights.subList(0, Math.min(1, lights.size())) : lights);
        if (autoRemove) {
            overlay.setOnClickListener(v -> {
                if (next && lights.size() > 1) {
                    lights.remove(0);
                    show();
                } else {
                    remove();
                }
            });
        }
        content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    public void remove() {
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
    }

    private static class Overlay extends FrameLayout {
        private final List<RectF> rects = new ArrayList<>();
        private final List<BaseLightShape> shapes = new ArrayList<>();
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Overlay(Activity activity, ViewGroup content, List<Light> lights) {
            super(activity);
            setWillNotDraw(false);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            int[] contentAt = new int[2];
            content.getLocationInWindow(contentAt);
            for (Light light : lights) {
                View view = light.view != null ? light.view : activity.findViewById(light.viewId);
                if (view == null) continue;
                int[] at = new int[2];
                view.getLocationInWindow(at);
                RectF rect = new RectF(at[0] - contentAt[0], at[1] - contentAt[1],
                        at[0] - contentAt[0] + view.getWidth(), at[1] - contentAt[1] + view.getHeight());
                rects.add(new RectF(rect));
                shapes.add(light.shape);
                MarginInfo margins = new MarginInfo();
                if (light.onPosCallback != null) {
                    light.onPosCallback.getPos(content.getWidth() - rect.right, content.getHeight() - rect.bottom, rect, margins);
                }
                View tip = LayoutInflater.from(activity).inflate(light.decorLayoutId, this, false);
                LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) margins.leftMargin;
                params.topMargin = (int) margins.topMargin;
                params.rightMargin = (int) margins.rightMargin;
                params.bottomMargin = (int) margins.bottomMargin;
                params.gravity = (params.rightMargin != 0 ? Gravity.RIGHT : Gravity.LEFT)
                        | (params.bottomMargin != 0 ? Gravity.BOTTOM : Gravity.TOP);
                addView(tip, params);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(0xCC000000);
            for (int i = 0; i < rects.size(); i++) {
                if (shapes.get(i) != null) shapes.get(i).shape(canvas, new RectF(rects.get(i)), clearPaint);
            }
            canvas.restoreToCount(layer);
        }
    }
}
