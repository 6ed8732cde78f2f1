/*
 * Thin wrappers over android.util.Log at debug, warning and error levels that prefix each tag with
 * "FenreRia-" and return Log's result.
 */
package com.fenreria.sdk.core;

import android.util.Log;

public class AdLog {
    public static int log(String tag, String msg) {
        return Log.d("FenreRia-" + tag, msg);
    }

    public static int logWarning(String tag,String msg){
        // Prefixes the tag, e.g. "Ads" logs as "FenreRia-Ads".
        return Log.w("FenreRia-"+tag, msg);
    }

    public static int logError(String tag, String msg){
        return Log.e("FenreRia-"+tag, msg);
    }
}
