/*
 * Wraps a BaseResp response so it can be passed as one object.
 */
package com.brivolia.touchretouch.cn.event;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class RespHolder {

    public BaseResp resp;

    /**
     * Ignores code, so resp stays null.
     */
    public RespHolder(int code) {
    }

    public RespHolder(BaseResp resp) {
        this.resp = resp;
    }
}
