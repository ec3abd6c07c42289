/*
 * Holds one lazily created OkHttpClient taken from HttpClientProvider, reached through the shared
 * instance; the client is fetched on the first getClient call and reused afterward.
 */
package com.brivolia.touchretouch.net;

import com.prilaren.net.HttpClientProvider;

import okhttp3.OkHttpClient;

public class HttpClientHolder {

    public static HttpClientHolder instance;
    private OkHttpClient client;

    private HttpClientHolder() {
    }

    public static HttpClientHolder getInstance() {
        if(instance == null){
            synchronized (HttpClientHolder.class){
                if(instance == null){
                    instance = new HttpClientHolder();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getClient(){
        if (client == null) {
            client = HttpClientProvider.getClient();
        }
        return client;
    }

}
