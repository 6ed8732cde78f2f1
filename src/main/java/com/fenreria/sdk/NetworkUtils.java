/*
 * Static helpers that classify the active network into a numeric code, map that code to a label,
 * and build random alphanumeric strings.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Random;

public class NetworkUtils {

    public static String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Returns 0 with no active network, a network that is neither mobile nor wifi, or no telephony
     * service; 2 for wifi; on mobile, 3 only for UMTS while not roaming, else 4.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info == null) return 0;

        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI) return 2;
        if (type != ConnectivityManager.TYPE_MOBILE) return 0;

        int subtype = info.getSubtype();
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            return 0;
        }
        return (subtype == TelephonyManager.NETWORK_TYPE_UMTS && !telManager.isNetworkRoaming()) ? 3 : 4;
    }

    /**
     * Labels the codes from getNetworkType; code 0 yields an empty string.
     */
    public static String getNetworkName(Context context) {
        switch (getNetworkType(context)) {
            case 2:
                return "wifi";
            case 3:
                return "3G";
            case 4:
                return "2G/4G";
        }

        return "";
    }

    /**
     * Each character is picked uniformly from ALPHABET, whose 62 characters match the nextInt(62)
     * bound; a length of 0 or less returns an empty string.
     */
    public static String randomString(int length) {
        Random random = new Random();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int num = random.nextInt(62);
            buf.append(ALPHABET.charAt(num));
        }
        return buf.toString();
    }

}
