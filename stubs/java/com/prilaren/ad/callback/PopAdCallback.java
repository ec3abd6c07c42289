// Stand-in for a close callback of the maker's ad service; AdManager shows no ad, so it never runs.
package com.prilaren.ad.callback;

public interface PopAdCallback {
    void onAdClose();
}
