package com.brivolia.touchretouch.cn.activity;

import android.app.Activity;

/**
 * Base of the editor and guide screens. It sets no content, so subclasses may still request
 * window features after super.onCreate.
 */
public class BaseActivity extends Activity {
}
