// Stand-in for the HighLight first-use guide overlay library (not served on Maven Central; the
// code named it by obfuscated names): only the members the screens call.

package zhy.com.highlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The cut-out of a highlighted view: its frame, inset by dx and dy, in the shape of the subclass.
 */
public abstract class BaseLightShape {
    protected float dx;
    protected float dy;

    public BaseLightShape() {
    }

    public BaseLightShape(float dx, float dy) {
        this.dx = dx;
        this.dy = dy;
    }

    public void shape(Canvas canvas, RectF viewRect, Paint paint) {
        viewRect.inset(dx, dy);
        drawShape(canvas, viewRect, paint);
    }

    protected abstract void drawShape(Canvas canvas, RectF rect, Paint paint);
}
