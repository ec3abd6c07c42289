package com.brivolia.touchretouch.cn.activity;

import android.app.Activity;

/**
 * Base of the home, start and result screens.
 */
public class DensityFixActivity extends Activity {
}
