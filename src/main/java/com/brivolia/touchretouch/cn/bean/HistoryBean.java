/*
 * Snapshot of a mesh-editing state for history: the image vertex array, the face vertex array,
 * scale, offsets, a freeze flag, progress, mode and a timestamp. The constructors and setters keep
 * the array passed in rather than copying it, so a caller that keeps changing that array also
 * changes the snapshot.
 */
package com.brivolia.touchretouch.cn.bean;

public class HistoryBean {
    private float[] verts;//保存图片顶点数据
    private float[] faceTempVerts;//保存人脸顶点数据

    private float scale;
    private float offsetX;
    private float offsetY;
    private boolean hasFreeze;
    private int progress;
    private int mode;
    private long time;//历史时间戳

    public float[] getFaceTempVerts() {
        return faceTempVerts;
    }

    public int getMode() {
        return mode;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public int getProgress() {
        return progress;
    }

    public float getScale() {
        return scale;
    }

    public long getTime() {
        return time;
    }

    public float[] getVerts() {
        return verts;
    }

    public boolean isHasFreeze() {
        return hasFreeze;
    }

    public void setFaceTempVerts(float[] faceTempVerts) {
        this.faceTempVerts = faceTempVerts;
    }

    public void setHasFreeze(boolean hasFreeze) {
        this.hasFreeze = hasFreeze;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setVerts(float[] verts) {
        this.verts = verts;
    }

    /**
     * Records only the vertices and the view transform; the freeze flag, face vertices, progress,
     * mode and time stay at false, null or 0.
     */
    public HistoryBean(float[] verts, float scale, float offsetX, float offsetY) {
        this.verts = verts;
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Same as above, but also records whether freeze was on.
     */
    public HistoryBean(float[] verts, float scale, float offsetX, float offsetY, boolean hasFreeze) {
        this.verts = verts;
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.hasFreeze = hasFreeze;
    }


    /**
     * Full snapshot including the face vertices, progress, mode and timestamp; hasFreeze stays
     * false.
     */
    public HistoryBean(float[] verts, float[] faceTempVerts, float scale, float offsetX, float offsetY, int progress, int mode, long time) {
        this.verts = verts;
        this.faceTempVerts = faceTempVerts;
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.progress = progress;
        this.mode = mode;
        this.time = time;
    }

    /**
     * Leaves every field at null, 0 or false.
     */
    public HistoryBean() {
    }
}
