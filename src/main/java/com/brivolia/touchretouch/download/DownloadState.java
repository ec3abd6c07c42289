package com.brivolia.touchretouch.download;

/**
 * Per-path state: ING from the start of a download until its callback sets SUCCESS or FAIL.
 */
public enum DownloadState {
    //下载成功，已缓存到本地
    SUCCESS,
    //下载失败
    FAIL,
    //下载中
    ING
}
