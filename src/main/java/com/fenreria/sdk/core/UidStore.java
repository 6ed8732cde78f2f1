/*
 * Caches the uid in a static field and loads it from preferences under "uid" while the cache is
 * empty. setUid updates the cache and the preferences together, and an empty stored value makes
 * every getUid read preferences again.
 */
package com.fenreria.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.fenreria.sdk.PrefsUtils;

/**
 * uid的内存缓存和持久化
 */
public class UidStore {

    private static final String KEY_UID = "uid";

    private static String uid = "";

    public static String getUid(Context context) {
        if (TextUtils.isEmpty(uid)) {
            uid = PrefsUtils.getString(context, KEY_UID, "");
        }
        return uid;
    }

    static synchronized void setUid(Context context, String uid) {
        UidStore.uid = uid;
        PrefsUtils.putString(context, KEY_UID, uid);
    }
}
