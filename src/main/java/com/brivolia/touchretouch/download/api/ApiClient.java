/*
 * Sends reports as multipart form data over a shared OkHttp client held by a lazily created
 * singleton. report serializes an object to JSON and, when the result is non-empty, posts it in
 * the form field data to a path below a fixed base address. postData queues the request and passes
 * the outcome to the caller's callback.
 */
package com.brivolia.touchretouch.download.api;

import android.text.TextUtils;

import com.prilaren.net.HttpClientProvider;
import com.prilaren.utils.JsonUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ApiClient {
    private OkHttpClient client;

    private ApiClient() {
        client = HttpClientProvider.getClient();
    }

    public static ApiClient getInstance() {
        // The holder class loads on the first call, so the instance is created lazily and only
        // once, without locking.
        return SingletonHolder.instance;
    }

    public void  postData(String url, String data, Callback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("data", data);
        MultipartBody body = builder.build();
        Request.Builder request = new Request.Builder()
                .url(url)
                .header("X-App-Edition", "5")
                .header("X-OS", "a")
                .post(body);
        Request req = request.build();
        Call call = client.newCall(req);
        call.enqueue(callback);
    }

    public void report(String path, Object obj, Callback callback) {
        String data = JsonUtil.writeValueAsString(obj);
        // An empty or null serialization sends nothing, and the callback is then never called.
        if (!TextUtils.isEmpty(data)) {
            postData("https://api.example/wxretouch/" + path, data, callback);
        }
    }

    private static class SingletonHolder {
        public static ApiClient instance = new ApiClient();
    }
}
