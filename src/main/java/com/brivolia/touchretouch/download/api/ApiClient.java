package com.brivolia.touchretouch.download.api;

import android.text.TextUtils;

import com.prilaren.net.HttpClientProvider;
import com.prilaren.utils.JsonUtil;

import e.e_2;
import e.f_2;
import e.v;
import e.w;
import e.z;

/**
 * Singleton held in a nested class, so the instance is built on the first getInstance call.
 */
public class ApiClient {
    private w client;

    private ApiClient() {
        client = HttpClientProvider.getClient();
    }

    public static ApiClient getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Sends data as a single "data" field with fixed X-App-Edition and X-OS headers. The callback
     * runs asynchronously.
     */
    public void  postData(String url, String data, f_2 callback) {
        v.a_2 builder = new v.a_2().d(v.f_3);
        builder.a("data", data);
        v body = builder.c();
        z.a_2 request = new z.a_2()
                .i(url)
                .d("X-App-Edition", "5")
                .d("X-OS", "a")
                .g(body);
        z req = request.b();
        e_2 call = client.a(req);
        call.p(callback);
    }

    public void report(String path, Object obj, f_2 callback) {
        String data = JsonUtil.serialize(obj);
        // If serialization yields null or empty, nothing is sent and the callback is never called.
        if (!TextUtils.isEmpty(data)) {
            postData("https://api.example/wxretouch/" + path, data, callback);
        }
    }

    private static class SingletonHolder {
        public static ApiClient instance = new ApiClient();
    }
}
