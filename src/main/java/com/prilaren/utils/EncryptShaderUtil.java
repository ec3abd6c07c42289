package com.prilaren.utils;

import android.content.Context;

/**
 * Start-up hook of the maker's GL shader loading. The shaders here are read as plain text from
 * res/raw (GlBuffers.readRawResource), so nothing is kept.
 */
public class EncryptShaderUtil {

    public static final EncryptShaderUtil instance = new EncryptShaderUtil();

    private EncryptShaderUtil() {
    }

    public void init(Context context, boolean encrypted) {
    }
}
