package com.fenreria.sdk;

import androidx.browser.customtabs.CustomTabsSession;

/**
 * Keeps the Custom Tabs session that CustomTabsHelper created last.
 */
class SessionHolder {
    private static CustomTabsSession session;

    static void setSession(CustomTabsSession session) {
        SessionHolder.session = session;
    }
}
