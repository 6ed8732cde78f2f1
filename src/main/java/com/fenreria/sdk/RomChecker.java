package com.fenreria.sdk;

import android.os.Build;

/** Tells the vendor ROMs whose status bars StatusBarUtils sets in their own way. */
final class RomChecker {

    static boolean isMiui() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }
}
