/*
 * Chains two GlShaderFilter passes built from the given shader sources, first then second, in a
 * FilterGroup2 created with null and marked non-standard.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import com.brivolia.touchretouch.cn.opengl.filter.FilterGroup2;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;

public class FilterPair extends FilterGroup2 {
    public FilterPair(String vs0, String fs0, String vs1, String fs1) {
        super(null);
        addFilter(new GlShaderFilter(vs0, fs0, false));
        addFilter(new GlShaderFilter(vs1, fs1, false));
        standardFilter = false;
    }
}
