package com.fenreria.sdk;

import android.content.Context;

/**
 * Whether the device has an active network, from NetworkUtils' network type (0 = none).
 */
public class NetworkChecker {

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.getNetworkType(context) != 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }
}
