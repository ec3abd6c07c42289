/*
 * Reports connectivity changes as 1 or 0. The connectivity manager is looked up once from the
 * given context and then queried on each broadcast, so the state reported is that of the active
 * network when the broadcast arrives; the intent itself is not read.
 */
package com.prilaren.feedback.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports each connectivity broadcast to its listener: state 1 when a network is connected,
 * 0 otherwise.
 */
public class NetworkReceiver extends BroadcastReceiver {

    public interface NetworkListener {
        void onNetworkChanged(int state);
    }

    private final ConnectivityManager connectivityManager;
    private final NetworkListener listener;

    public NetworkReceiver(Context context, NetworkListener listener) {
        // Fetched once here and reused by every onReceive call.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which is reported as 0, the same as a network that is not
        // connected.
        listener.onNetworkChanged(info != null && info.isConnected() ? 1 : 0);
    }
}
