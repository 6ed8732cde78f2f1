/*
 * Static wrappers over one private SharedPreferences file named by COMMON_PREFS, so every key read
 * or written here shares that single file.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    public static final String COMMON_PREFS = "com.fenreria.sdk_preferences";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        // apply() updates memory immediately and writes to disk in the background, so a getInt
        // right after putInt in this process already sees the new value.
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }
}
