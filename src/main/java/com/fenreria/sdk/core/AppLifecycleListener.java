/*
 * Receives AppLifecycle's foreground and background transitions.
 */
package com.fenreria.sdk.core;

public interface AppLifecycleListener {
    /**
     * 即将进入前台
     */
    void onForeground();

    /**
     * app进入了后台
     */
    void onBackground();
}
