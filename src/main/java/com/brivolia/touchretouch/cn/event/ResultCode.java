/*
 * Holds an int code, set when the object is built and read through getCode.
 */
package com.brivolia.touchretouch.cn.event;

public class ResultCode {
    private int code;

    public ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
