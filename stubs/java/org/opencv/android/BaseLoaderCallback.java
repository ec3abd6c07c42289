// Stand-in for OpenCV's Android loader (org.opencv.android, OpenCV 3): the native OpenCV library
// can't be had here, and the served org.opencv:opencv 4.9.0 has no asynchronous loader.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

    public BaseLoaderCallback(Context appContext) {
    }

    /**
     * Only logs a status other than SUCCESS.
     */
    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV not loaded, status " + status);
        }
    }
}
