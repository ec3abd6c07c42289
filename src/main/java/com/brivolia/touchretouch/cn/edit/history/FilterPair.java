/*
 * Holds two Filter references, first and second, stored as given without copies or checks.
 */
package com.brivolia.touchretouch.cn.edit.history;

import com.brivolia.touchretouch.cn.bean.Filter;

public class FilterPair {
    public Filter first, second;

    public FilterPair(Filter first, Filter second) {
        this.first = first;
        this.second = second;
    }
}
