package com.fenreria.sdk;

import android.content.Context;

public class ManagerFactory {
    /**
     * Builds a new ImageLoader on every call; nothing is shared between callers.
     */
    public static ImageLoader createManager(Context context) {
        return new ImageLoader(context);
    }
}
