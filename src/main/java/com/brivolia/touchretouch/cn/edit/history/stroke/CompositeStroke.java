package com.brivolia.touchretouch.cn.edit.history.stroke;

public class CompositeStroke extends RectStroke {
    public int lineWidth;
    public int lineStyle;
    public boolean closed;
    public boolean filled;

    public PointStroke startCap;
    public PointStroke endCap;

    /**
     * Sets type 4, replacing RectStroke's default of 0. Each cap is copied, so later edits to the
     * caller's caps do not reach this stroke. Null caps stay null.
     */
    public CompositeStroke(int left, int top, int right, int bottom, int rotation, int lineWidth, int lineStyle, boolean closed, boolean filled, PointStroke startCap, PointStroke endCap) {
        super(left, top, right, bottom, rotation);
        this.type = 4;
        this.lineWidth = lineWidth;
        this.lineStyle = lineStyle;
        this.closed = closed;
        this.filled = filled;
        if (startCap != null) {
            this.startCap = new PointStroke(startCap);
        }
        if (endCap != null) {
            this.endCap = new PointStroke(endCap);
        }
    }

}
