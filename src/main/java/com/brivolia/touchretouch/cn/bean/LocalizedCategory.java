/*
 * Per-language names for a filter category. Jackson maps each JSON key to its field through
 * @JsonProperty, which lets keys with hyphens such as "zh-Hans" and "zh-Hant" fill Java field
 * names. Serializable is implemented so that instances can travel inside serialized objects.
 */
package com.brivolia.touchretouch.cn.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LocalizedCategory implements Serializable {
    @JsonProperty("en")
    public String en;
    @JsonProperty("zh")
    public String zh;
    @JsonProperty("zh-Hans")
    public String zhHans;
    @JsonProperty("zh-Hant")
    public String zhHant;
    @JsonProperty("ja")
    public String ja;
    @JsonProperty("ms")
    public String ms;
    @JsonProperty("es")
    public String es;
    @JsonProperty("ru")
    public String ru;
    @JsonProperty("in")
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
