/*
 * Sets up app-wide state in two stages. onCreate stores the application context in static fields
 * and runs the launch and startup initializers. The static initAfterAgreement then measures the
 * screen and starts ads, shaders, VIP state, directories, config and native asset loading. It
 * relies on appContext, so it must run only after onCreate has set it. The screen-size fields are
 * filled only by initAfterAgreement, so they read as zero until it runs.
 */
package com.brivolia.touchretouch.cn;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.brivolia.touchretouch.cn.data.ConfigManager;
import com.brivolia.touchretouch.cn.data.PathManager;
import com.brivolia.touchretouch.cn.vip.VipManager;
import com.prilaren.AdManager;
import com.prilaren.hotdl.gleffect.jni.RetouchJniUtil;
import com.prilaren.launch.LaunchInitializer;
import com.prilaren.startup.StartupInitializer;
import com.prilaren.utils.ContextHolder;
import com.prilaren.utils.EncryptShaderUtil;

public class MyApplication extends Application {

    public static Context appContext;
    public static int screenWidth; //屏幕宽
    public static int screenHeight; //屏幕高
    public static int usableHeight; //可用屏幕高
    public static int statusBarHeight; //状态栏高度
    public static int navigationBarHeight; //底部导航栏高度

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    /**
     * Width and height come from the default display. The bar heights are read before usableHeight
     * is computed because usableHeight depends on statusBarHeight. For example, a 2340-pixel
     * screen with a 90-pixel status bar gives usableHeight 2250. The navigation bar height is
     * stored but not subtracted.
     */
    private static void initScreenMetrics() {
        WindowManager wm = (WindowManager) appContext
                .getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        initSystemBarHeights();
        usableHeight = screenHeight - statusBarHeight;
    }

    /**
     * 计算状态栏高度、底部导航栏都高度
     */
    private static void initSystemBarHeights() {
        Resources resources = appContext.getResources();
        // getIdentifier returns 0 when the system has no such dimension, so each bar height falls
        // back to 0 instead of reading an invalid resource id.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        } else {
            navigationBarHeight = 0;
        }

        resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        } else {
            statusBarHeight = 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Handler(Looper.getMainLooper());
        // One assignment fills both ContextHolder.context and appContext. Later static calls, such
        // as initAfterAgreement and initScreenMetrics, read appContext.
        ContextHolder.context = appContext = getApplicationContext();
        LaunchInitializer.init(false, this);
        StartupInitializer.init(false, this);
    }

    /**
     * Every step uses appContext, which is null until onCreate runs, so calling this earlier fails
     * in initScreenMetrics. AdManager receives a new config from AdConfigHolder.
     */
    public static void initAfterAgreement() {
        initScreenMetrics();
        AdManager.init(appContext, AdConfigHolder.createConfig());
        EncryptShaderUtil.instance.init(appContext, true);
        VipManager.init(appContext);
        PathManager.getInstance().createDirectories();
        ConfigManager.getInstance().init();
        RetouchJniUtil.getAssetContents(null);
    }

}
