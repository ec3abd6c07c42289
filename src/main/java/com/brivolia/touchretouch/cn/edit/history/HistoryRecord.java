/*
 * Holds one edit step as public fields that other code fills through a constructor and reads back
 * directly. Each constructor sets type and its own subset of fields, leaving the rest at Java
 * defaults. Every constructor except the first stamps the creation time, and equals and hashCode
 * use that time alone. release() recycles the bitmaps and releases the frame buffers the record
 * points to.
 */
package com.brivolia.touchretouch.cn.edit.history;

import android.graphics.Bitmap;

import com.brivolia.touchretouch.cn.bean.TouchPoint;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.util.BitmapUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HistoryRecord {
    public int type;
    public int opacity;
    public int level;
    public int softness;
    public int kind;
    /**
     * Texture ids paired with the two frame buffers; stored as given, and release() leaves them
     * untouched.
     */
    public int beforeTextureId;
    public int afterTextureId;
    public int depth;
    public int width;
    public int height;
    public int index;
    public int mode;
    public boolean flagged;
    public String sourcePath;
    public String targetPath;
    public String inputPath;
    public String outputPath;
    public String filterName;
    public String extraInfo;
    public String tagA;
    public String tagB;
    public Bitmap baseBitmap;
    public Bitmap overlayBitmap;
    public Bitmap resultBitmap;
    public Bitmap leftBitmap;
    public Bitmap rightBitmap;
    public FrameBuffer beforeFrameBuffer;
    public FrameBuffer afterFrameBuffer;
    /**
     * Stroke lists: the first constructor keeps the caller's lists, while the other constructors
     * that take lists copy the outer list into a new ArrayList; the inner per-stroke lists are
     * shared in every case.
     */
    public List<List<TouchPoint>> pointsOne;
    public List<List<TouchPoint>> pointsTwo;
    public List<List<TouchPoint>> pointsThree;
    public List<List<TouchPoint>> pointsFour;
    public boolean preserved;
    /**
     * Creation time in milliseconds and the record's only identity; two records built in the same
     * millisecond compare equal.
     */
    public long timestamp;

    /**
     * Keeps both lists by reference and never sets timestamp, so it stays 0 and every record built
     * this way equals every other one unless timestamp is assigned later.
     */
    public HistoryRecord(int type, List<List<TouchPoint>> points, List<List<TouchPoint>> touchPoints) {
        this.type = type;
        this.pointsTwo = points;
        this.pointsFour = touchPoints;
    }

    public HistoryRecord(int type, int level, String targetPath, String filterName, String outputPath) {
        this.type = type;
        this.level = level;
        this.targetPath = targetPath;
        this.filterName = filterName;
        this.outputPath = outputPath;

        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Frame buffers are kept by reference, so release() on this record releases the same buffers
     * the caller passed.
     */
    public HistoryRecord(int type, boolean flagged, int opacity, FrameBuffer before, FrameBuffer after,int beforeTextureId,int afterTextureId) {
        this.type = type;
        this.opacity = opacity;
        this.flagged = flagged;
        this.beforeFrameBuffer = before;
        this.afterFrameBuffer = after;
        this.beforeTextureId = beforeTextureId;
        this.afterTextureId = afterTextureId;
        this.timestamp = System.currentTimeMillis();
    }

    public HistoryRecord(int type, int width,int height, FrameBuffer before, FrameBuffer after,int beforeTextureId,int afterTextureId) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.beforeFrameBuffer = before;
        this.afterFrameBuffer = after;
        this.beforeTextureId = beforeTextureId;
        this.afterTextureId = afterTextureId;
        this.timestamp = System.currentTimeMillis();
    }

    public HistoryRecord(int type, int width,int height, FrameBuffer before, FrameBuffer after,int beforeTextureId,int afterTextureId, String tagA, String tagB) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.beforeFrameBuffer = before;
        this.afterFrameBuffer = after;
        this.beforeTextureId = beforeTextureId;
        this.afterTextureId = afterTextureId;
        this.tagA = tagA;
        this.tagB = tagB;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Null point lists become empty lists, so pointsOne and pointsThree are non-null afterwards,
     * while pointsTwo and pointsFour stay null.
     */
    public HistoryRecord(int type, int kind, int level, String inputPath, String outputPath, String tagA, String targetPath, String sourcePath, String filterName, String tagB, List<List<TouchPoint>> pointsOne, List<List<TouchPoint>> pointsThree) {
        this.type = type;
        this.level = level;

        this.kind = kind;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.sourcePath = tagA;
        this.targetPath = targetPath;
        this.extraInfo = sourcePath;
        this.filterName = filterName;
        this.tagA = tagB;
        this.pointsOne = new ArrayList<>();
        if (pointsOne != null) {
            this.pointsOne.addAll(pointsOne);
        }
        this.pointsThree = new ArrayList<>();
        if (pointsThree != null) {
            this.pointsThree.addAll(pointsThree);
        }
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * With copy true, each non-null, unrecycled bitmap is duplicated as a mutable bitmap of the
     * same config, and a null or recycled one leaves its field null; with copy false the caller's
     * bitmaps are stored as they are, so release() later acts on those same objects.
     */
    public HistoryRecord(int type, int level, Bitmap baseBitmap, String sourcePath, Bitmap overlayBitmap, String targetPath, Bitmap resultBitmap, String filterName, boolean copy) {
        this.type = type;
        this.level = level;
        if (copy) {
            if (baseBitmap != null && !baseBitmap.isRecycled()) {
                this.baseBitmap = baseBitmap.copy(baseBitmap.getConfig(), true);
            }
            if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                this.overlayBitmap = overlayBitmap.copy(overlayBitmap.getConfig(), true);
            }
            if (resultBitmap != null && !resultBitmap.isRecycled()) {
                this.resultBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);
            }
        } else {
            this.baseBitmap = baseBitmap;
            this.overlayBitmap = overlayBitmap;
            this.resultBitmap = resultBitmap;
        }
        this.outputPath = sourcePath;
        this.targetPath = targetPath;
        this.filterName = filterName;
        this.timestamp = System.currentTimeMillis();
    }


    /**
     * Sets only type, level and timestamp; every list, bitmap and buffer stays null.
     */
    public HistoryRecord(int type, int level) {
        this.timestamp = System.currentTimeMillis();
        this.type = type;
        this.level = level;
    }


    /**
     * Stores degree in level and revert in flagged, with depth and kind as given. Example: kind 1
     * puts a copy of points in pointsOne and of touchPoints in pointsTwo, while kind 5 matches no
     * branch and all four lists stay null.
     */
    public HistoryRecord(int type, List<List<TouchPoint>> points, List<List<TouchPoint>> touchPoints, int opacity, int softness, boolean revert, int degree, int depth, int kind) {
        this.type = type;
        this.opacity = opacity;
        this.softness = softness;
        this.flagged = revert;
        // kind 3 keeps its strokes in the third and fourth lists, kinds 0 to 2 in the first and second
        if (kind == 3) {
            this.pointsThree = new ArrayList<>();
            if (points != null) {
                this.pointsThree.addAll(points);
            }
        } else if (kind == 0 || kind == 1 || kind == 2) {
            this.pointsOne = new ArrayList<>();
            if (points != null) {
                this.pointsOne.addAll(points);
            }
        }

        // Repeats the same kind test for the second list so each pair of lists is filled together.
        if (kind == 3) {
            this.pointsFour = new ArrayList<>();
            if (touchPoints != null) {
                this.pointsFour.addAll(touchPoints);
            }
        } else if (kind == 0 || kind == 1 || kind == 2) {
            this.pointsTwo = new ArrayList<>();
            if (touchPoints != null) {
                this.pointsTwo.addAll(touchPoints);
            }
        }
        this.depth = depth;

        this.level = degree;
        this.kind = kind;
        this.timestamp = System.currentTimeMillis();
    }


    /**
     * Fills all four lists whatever kind is, turning each null input into an empty list; degree
     * goes to level and revert to flagged.
     */
    public HistoryRecord(int type, List<List<TouchPoint>> pointsOne, List<List<TouchPoint>> pointsTwo, List<List<TouchPoint>> pointsThree, List<List<TouchPoint>> pointsFour, int opacity, int softness, boolean revert, int degree, int depth, int kind) {
        this.type = type;
        this.level = degree;
        this.opacity = opacity;
        this.softness = softness;
        this.flagged = revert;
        this.pointsOne = new ArrayList<>();
        if (pointsOne != null) {
            this.pointsOne.addAll(pointsOne);
        }
        this.pointsTwo = new ArrayList<>();
        if (pointsTwo != null) {
            this.pointsTwo.addAll(pointsTwo);
        }
        this.pointsThree = new ArrayList<>();
        if (pointsThree != null) {
            this.pointsThree.addAll(pointsThree);
        }
        this.pointsFour = new ArrayList<>();
        if (pointsFour != null) {
            this.pointsFour.addAll(pointsFour);
        }

        this.depth = depth;
        this.kind = kind;
        this.timestamp = System.currentTimeMillis();
    }

    // Records are identified by their creation time.
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Needs the exact class, so an instance of a subclass never equals a HistoryRecord even
        // with the same timestamp.
        if (obj != null && HistoryRecord.class == obj.getClass()) {
            HistoryRecord hr = (HistoryRecord) obj;
            return timestamp == hr.timestamp;
        }
        return false;
    }

    /**
     * Recycles the five bitmap fields through BitmapUtils2, then releases the after buffer before
     * the before buffer; texture ids and point lists are left as they are.
     */
    public void release() {
        BitmapUtils2.recycleBitmap(baseBitmap);
        BitmapUtils2.recycleBitmap(overlayBitmap);
        BitmapUtils2.recycleBitmap(resultBitmap);
        BitmapUtils2.recycleBitmap(leftBitmap);
        BitmapUtils2.recycleBitmap(rightBitmap);
        if (afterFrameBuffer != null)
            afterFrameBuffer.release();
        if (beforeFrameBuffer != null)
            beforeFrameBuffer.release();
    }

    @Override
    public int hashCode() {
        // Hashes timestamp only, in step with equals, so equal records land in the same hash
        // bucket.
        return Objects.hash(timestamp);
    }
}
