package com.prilaren.utils;

import android.content.Context;

/**
 * Holds what the GL shader loading needs: the application context and the flag given at start-up.
 */
public class EncryptShaderUtil {

    public static final EncryptShaderUtil instance = new EncryptShaderUtil();

    private Context context;
    private boolean encrypted;

    private EncryptShaderUtil() {
    }

    public void init(Context context, boolean encrypted) {
        this.context = context.getApplicationContext();
        this.encrypted = encrypted;
    }
}
