package com.fenreria.sdk;

import android.content.Context;

public class ManagerFactory {
    /**
     * Builds a new ImageLoader2 on every call; nothing is shared between callers.
     */
    public static ImageLoader2 createManager(Context context) {
        return new ImageLoader2(context);
    }
}
