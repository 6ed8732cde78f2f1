/*
 * Asks the framework's config_showNavigationBar boolean resource whether an on-screen navigation
 * bar is shown.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.content.res.Resources;

public class NavigationBarUtils {

    /** Whether the system shows an on-screen navigation bar. */
    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the resource is absent, which is reported as no bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id != 0 && resources.getBoolean(id);
    }
}
