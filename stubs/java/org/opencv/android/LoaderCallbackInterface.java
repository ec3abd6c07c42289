// Stand-in for OpenCV's Android loader (org.opencv.android, OpenCV 3): the native OpenCV library
// can't be had here, and the served org.opencv:opencv 4.9.0 has no asynchronous loader.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
