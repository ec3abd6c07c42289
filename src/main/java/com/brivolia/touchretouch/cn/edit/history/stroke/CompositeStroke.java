package com.brivolia.touchretouch.cn.edit.history.stroke;

public class CompositeStroke extends RectStroke {
    public int shapeTypeBefore;
    public int shapeTypeAfter;
    public boolean reverseBefore;
    public boolean reverseAfter;

    public PointStroke stateBefore;
    public PointStroke stateAfter;

    /**
     * Sets type 4, replacing RectStroke's default of 0. Each state is copied, so later edits to the
     * caller's states do not reach this stroke. Null states stay null.
     */
    public CompositeStroke(int toolMode, int intensityBefore, int intensityAfter, int smoothBefore, int smoothAfter, int shapeTypeBefore, int shapeTypeAfter, boolean reverseBefore, boolean reverseAfter, PointStroke stateBefore, PointStroke stateAfter) {
        super(toolMode, intensityBefore, intensityAfter, smoothBefore, smoothAfter);
        this.type = 4;
        this.shapeTypeBefore = shapeTypeBefore;
        this.shapeTypeAfter = shapeTypeAfter;
        this.reverseBefore = reverseBefore;
        this.reverseAfter = reverseAfter;
        if (stateBefore != null) {
            this.stateBefore = new PointStroke(stateBefore);
        }
        if (stateAfter != null) {
            this.stateAfter = new PointStroke(stateAfter);
        }
    }

}
