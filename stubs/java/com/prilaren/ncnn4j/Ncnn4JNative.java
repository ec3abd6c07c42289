// Stand-in for libncnn4j, the native ncnn portrait segmenter behind Ncnn4J (neither the library nor
// its model is in the tree): it does not look at the picture and answers its centre ellipse as the
// person.
package com.prilaren.ncnn4j;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

final class Ncnn4JNative {

    static boolean Init() {
        return true;
    }

    static void Release() {
    }

    /**
     * A mask of bmp's size, opaque black over the background and clear over the person (here the
     * ellipse filling the middle half of the width and three quarters of the height). Null without
     * a picture or model.
     */
    static Bitmap HumanSegAlpha(Bitmap bmp, byte[] paramBytes, byte[] modelBytes, int targetSize, int threshold) {
        if (bmp == null || paramBytes == null || modelBytes == null) {
            return null;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawOval(new RectF(w / 4f, h / 8f, w * 3 / 4f, h * 7 / 8f), paint);
        return mask;
    }
}
