/*
 * A named category together with its filter list. The display name comes from LanguageUtil, which
 * is given both the per-language names and the plain category.
 */
package com.brivolia.touchretouch.cn.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.brivolia.touchretouch.cn.util.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup {

    public String category;
    public LocalizedCategory localizedCategory;
    /**
     * Starts as an empty list. The two-argument constructor replaces it with the caller's list
     * itself, not a copy.
     */
    public List<Filter> filters = new ArrayList<>();

    public String getCategory() {
        return category;
    }

    @JsonIgnore
    public String getLocalizedName() {
        return LanguageUtil.getLocalizedName(localizedCategory, category);
    }

    @Override
    public String toString() {
        return "FilterGroup{" +
                "category='" + category + '\'' +
                ", localizedCategory=" + localizedCategory +
                '}';
    }

    public FilterGroup() {
    }

    public FilterGroup(String category, List<Filter> filters) {
        this.category = category;
        this.filters = filters;
    }
}
