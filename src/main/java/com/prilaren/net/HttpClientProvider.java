package com.prilaren.net;

import okhttp3.OkHttpClient;

/**
 * One OkHttp client shared by the whole app, so that calls share its pool and threads.
 */
public class HttpClientProvider {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
