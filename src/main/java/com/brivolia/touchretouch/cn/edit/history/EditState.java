package com.brivolia.touchretouch.cn.edit.history;

import android.graphics.Matrix;

/**
 * One crop (type 0) or rotate (type 1) step of TransformHistory. The matrix is copied as values,
 * so later changes to the caller's matrix do not reach the record.
 */
public class EditState {
    public int type;
    public float[] matrixValues = new float[9];
    public int scaleIndex;
    public float imageRotation;
    public float imageScale;
    public float cropWidth;
    public float cropHeight;
    public float rotateScale;
    public int rotateStep;

    public EditState(int type, Matrix matrix, int scaleIndex, float imageRotation, float imageScale, float cropWidth, float cropHeight) {
        this.type = type;
        matrix.getValues(matrixValues);
        this.scaleIndex = scaleIndex;
        this.imageRotation = imageRotation;
        this.imageScale = imageScale;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    public EditState(int type, Matrix matrix, int scaleIndex, float imageRotation, float imageScale, float cropWidth, float cropHeight,
                     float rotateScale, int rotateStep) {
        this(type, matrix, scaleIndex, imageRotation, imageScale, cropWidth, cropHeight);
        this.rotateScale = rotateScale;
        this.rotateStep = rotateStep;
    }
}
