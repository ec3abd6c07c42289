// Stand-in for the maker's native inpaint library (JNI), which can't be had: only the
// start-up call so far, which loads nothing.
package com.prilaren.hotdl.gleffect.jni;

public class RetouchJniUtil {

    public static void getAssetContents(Object assets) {
    }
}
