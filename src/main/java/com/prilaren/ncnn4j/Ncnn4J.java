/*
 * Wraps the native ncnn4j library, loaded once when the class initializes, and forwards each call
 * to Ncnn4JNative; synchronized methods keep calls on one instance from overlapping.
 */
package com.prilaren.ncnn4j;

import android.graphics.Bitmap;

public class Ncnn4J {
    //加载so文件
    static {
        try {
            System.loadLibrary("ncnn4j");
        } catch (Error e) {
        }
    }

    public synchronized boolean Init() { return Ncnn4JNative.Init(); }
    public synchronized void Release() { Ncnn4JNative.Release(); }//调用后释放资源
    public synchronized Bitmap HumanSegAlpha(Bitmap bmp, byte[] paramBytes, byte[] modelBytes, int target_size, int threshold) { return Ncnn4JNative.HumanSegAlpha(bmp, paramBytes, modelBytes, target_size, threshold); }//带阈值的分割
}
