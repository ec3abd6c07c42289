/*
 * Picks a language index once, when the class loads, from the default locale's language tag. It
 * uses that index to choose a category's name in that language, falling back to the English name
 * or to a default supplied by the caller.
 */
package com.brivolia.touchretouch.cn.util;

import android.content.Context;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.bean.LocalizedCategory;

import java.util.Locale;

public class LanguageUtil {

    // 0 other, 1 simplified Chinese, 2 traditional Chinese, 3 Japanese,
    // 4 Malay, 5 Spanish, 6 Russian, 7 Indonesian
    private static int languageIndex = 0;

    static {
        Context context = MyApplication.appContext;

        String lang = Locale.getDefault().toLanguageTag();

        // Order matters: traditional Chinese tags are tested before the generic "zh" match, so
        // "zh-Hant-TW" gives 2, "zh-CN" gives 1, and a region-only tag such as "zh-HK" falls
        // through to 2.
        if (lang.contains("zh-Hant")
                || lang.contains("zh_Hant")
                || lang.equals("zh-TW")) {
            languageIndex = 2;
        } else if (lang.equals("zh")
                || lang.equals("zh-CN")
                || lang.equals("zh-rCN")
                || lang.contains("zh-Hans")
                || lang.contains("zh_Hans")) {
            languageIndex = 1;
        } else if (lang.contains("zh")) {
            languageIndex = 2;
        } else if (lang.contains("ja")) {
            languageIndex = 3;
        } else if (lang.contains("ms")) {
            languageIndex = 4;
        } else if (lang.startsWith("es")) {
            languageIndex = 5;
        } else if (lang.startsWith("ru")) {
            languageIndex = 6;
        } else if (lang.equals("id-ID")
                || lang.startsWith("in")
                || lang.startsWith("id")) {
            languageIndex = 7;
        } else {
            languageIndex = 0;
        }

    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    /**
     * For example, with index 3, a null ja and an en of "Sky", the result is "Sky"; a null
     * category returns the caller's default unchanged.
     */
    public static String getLocalizedName(LocalizedCategory category, String defaultLocalizedName) {
        if (category == null) {
            return defaultLocalizedName;
        }

        String localizedName = null;

        // A non-null English name replaces the caller's default as the fallback.
        if (category.en != null) {
            defaultLocalizedName = category.en;
        }

        // Index 0 matches no case, which leaves localizedName null, so the fallback is returned.
        switch (getLanguageIndex()) {
            case 1:
                localizedName = category.zh != null ? category.zh : category.zhHans;
                break;

            case 2:
                // traditional Chinese falls back to the generic and simplified names
                if (category.zhHant != null) {
                    localizedName = category.zhHant;
                } else {
                    localizedName = category.zh != null ? category.zh : category.zhHans;
                }
                break;

            case 3:
                localizedName = category.ja;
                break;

            case 4:
                localizedName = category.ms;
                break;

            case 5:
                localizedName = category.es;
                break;

            case 6:
                localizedName = category.ru;
                break;

            case 7:
                localizedName = category.in;
                break;
        }

        if (localizedName == null) {
            return defaultLocalizedName;
        }

        return localizedName;
    }

    public static boolean isFeatureEnabled() {
        return false;
    }

    public static String getStoreUrl() {
        return "https://app.mi.com/details?id=com.brivolia.touchretouch.cn";
    }
}
