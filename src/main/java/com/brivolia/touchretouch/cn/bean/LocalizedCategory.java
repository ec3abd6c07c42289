package com.brivolia.touchretouch.cn.bean;

import b.f.a.a.t;

import java.io.Serializable;

/**
 * Category names per language. zhHans and zhHant carry hyphenated tags, which cannot be Java field
 * names, so each annotation value gives the tag explicitly.
 */
public class LocalizedCategory implements Serializable {
    @t("en")
    public String en;
    @t("zh")
    public String zh;
    @t("zh-Hans")
    public String zhHans;
    @t("zh-Hant")
    public String zhHant;
    @t("ja")
    public String ja;
    @t("ms")
    public String ms;
    @t("es")
    public String es;
    @t("ru")
    public String ru;
    @t("in")
    public String in;

    public LocalizedCategory() {
    }

    public LocalizedCategory(String en, String zh, String zhHans, String zhHant, String ja, String ms, String es, String ru, String in) {
        this.en = en;
        this.zh = zh;
        this.zhHans = zhHans;
        this.zhHant = zhHant;
        this.ja = ja;
        this.ms = ms;
        this.es = es;
        this.ru = ru;
        this.in = in;
    }
}
