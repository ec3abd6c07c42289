/*
 * Keeps one process-wide cache of SpWrapper objects keyed by preference-file name, built lazily
 * from the application context. The default file is named from the package name plus getName() and
 * is created at construction, so getDefault finds it in the cache.
 */
package com.brivolia.touchretouch.cn.util.settings;

import android.content.Context;

import com.brivolia.touchretouch.cn.MyApplication;

import java.util.LinkedHashMap;
import java.util.Map;

public class SpUtil {

    private static SpUtil instance;
    private Context context;
    private String spName;
    private Map<String, SpWrapper> spCache = new LinkedHashMap<>();

    private SpUtil() {
        init(MyApplication.appContext);
    }

    public static SpUtil getInstance() {
        // Lazy creation without locking; the first call must come after the application context
        // field is assigned.
        if (instance == null) {
            instance = new SpUtil();
        }
        return instance;
    }

    private void init(Context context) {
        this.context = context;
        spName = context.getPackageName() + getName();
        getSp(spName);
    }

    public SpWrapper getDefault() {
        return spCache.get(spName);
    }

    /**
     * A repeated name returns the cached wrapper, so each file name maps to one wrapper for the
     * life of the process.
     */
    public SpWrapper getSp(String name) {
        SpWrapper sp = spCache.get(name);
        if (sp != null) {
            return sp;
        }
        sp = new SpWrapper(context, name);
        spCache.put(name, sp);
        return sp;
    }

    public String getName() {
        return "SpUtil";
    }
}
