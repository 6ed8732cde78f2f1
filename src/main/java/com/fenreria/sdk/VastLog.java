/*
 * The warning and error helpers write to the Android log under the tag "VAST" with the text
 * "methodName-msg"; for example, logError("load", "timeout") logs "load-timeout". The WithCause
 * variants also pass the Throwable so that its stack trace is logged.
 */
package com.fenreria.sdk;

import android.util.Log;

public class VastLog {
    public static void formatDebug(String tag, String msg) {
        String message = tag + "-" + msg;
    }

    public static void formatMessage(String tag, String msg) {
        String message = tag + ": " + msg;
    }

    public static void logWarning(String methodName, String msg) {
        Log.w("VAST", methodName +"-"+ msg);
    }

    public static void logWarningWithCause(String methodName, String msg, Throwable cause) {
        Log.w("VAST", methodName + "-" + msg, cause);
    }

    public static void logError(String methodName, String msg) {
        Log.e("VAST", methodName + "-" + msg);
    }

    public static void logErrorWithCause(String methodName, String msg, Throwable cause) {
        Log.e("VAST", methodName + "-" + msg, cause);
    }
}
