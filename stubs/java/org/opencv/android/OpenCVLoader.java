// Stand-in for OpenCV's Android loader (org.opencv.android, OpenCV 3): the native OpenCV library
// can't be had here, and the served org.opencv:opencv 4.9.0 has no asynchronous loader.
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {

    /**
     * There is no bundled OpenCV library: false.
     */
    public static boolean initDebug() {
        return false;
    }

    /**
     * There is no OpenCV Manager to load it from: false, and the callback is never called.
     */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        return false;
    }
}
