package com.fenreria.sdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/**
 * Starts activities for the SDK's clicks and pages. A context that is not an Activity starts them
 * in a new task.
 */
public class ActivityLauncher {

    /** Returns false when no activity handles the intent. */
    public static boolean startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            AdLog.logWarning("ActivityLauncher", "no activity for " + intent);
            return false;
        }
    }
}
