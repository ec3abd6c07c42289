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

    public synchronized native boolean Init();
    public synchronized native void Release();//调用后释放资源
    public synchronized native Bitmap HumanSegAlpha(Bitmap bmp, byte[] paramBytes, byte[] modelBytes, int target_size, int threshold);//带阈值的分割
}
