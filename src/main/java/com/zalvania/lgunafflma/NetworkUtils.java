/*
 * Answers connectivity questions from the active network of the application context. Both checks
 * return true when no context is available. They return false when there is no active network or
 * it is not connected, and isWifiConnected also requires that network to be Wi-Fi.
 */
package com.zalvania.lgunafflma;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the network lets the cache download. Without a context to ask, it is taken to.
 */
public final class NetworkUtils {

    public static boolean canDownload() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static ConnectivityManager getConnectivityManager() {
        Context context = AudioApplication.getContext();
        // A null context gives a null manager, which both checks read as permission to download.
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
