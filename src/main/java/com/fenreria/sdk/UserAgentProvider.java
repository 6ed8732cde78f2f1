/*
 * Supplies the user agent string. It returns a copy cached in app files at once, and refreshes it
 * from WebSettings on a background thread the first time it is asked for in the process. The first
 * call may return null when no cached file exists yet. The refreshed value is written back to the
 * cache for later launches.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.io.File;
import java.io.IOException;

class UserAgentProvider {
    private static volatile String userAgent;
    private static boolean userAgentRequested = false;

    public static synchronized String getUserAgent(final Context context) {
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = readCachedUserAgent(context);
        }
        // The flag limits the refresh to once per process, and synchronized keeps two callers from
        // both starting a thread.
        if (!userAgentRequested) {
            userAgentRequested = true;
            new Thread() {
                @Override
                public void run() {
                    // Written from the worker thread; volatile makes the new value visible to
                    // later getUserAgent calls.
                    userAgent = readWebUserAgent(context);
                    saveUserAgent(context, userAgent);
                }
            }.start();
        }
        return userAgent;
    }

    private static String readCachedUserAgent(Context context) {
        File file = new File(context.getFilesDir(), "fenreria.useragent");
        if (file.exists()) {
            try {
                return FileUtils.readFile(file, CharsetUtils.toCharset("utf-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static boolean saveUserAgent(Context context, String useragent) {
        File file = new File(context.getFilesDir(), "fenreria.useragent");
        // A failed createNewFile returns false, but an IOException from it still falls through to
        // the write attempt.
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileUtils.writeText(file, useragent, CharsetUtils.toCharset("utf-8"), false);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String readWebUserAgent(Context context) {
        // getDefaultUserAgent exists from API 17. Below that level, or if it throws, the JVM's
        // http.agent property is used instead.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                return WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
            }
        }

        return System.getProperty("http.agent");
    }
}
