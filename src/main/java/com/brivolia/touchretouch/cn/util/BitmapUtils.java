package com.brivolia.touchretouch.cn.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Base64 helpers for pictures sent to and received from the portrait segmentation server.
 */
public class BitmapUtils {

    /**
     * The bytes as one line of standard Base64.
     */
    public static String normalizeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Decodes a Base64-encoded picture; null if it is not one.
     */
    public static Bitmap decodeBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
