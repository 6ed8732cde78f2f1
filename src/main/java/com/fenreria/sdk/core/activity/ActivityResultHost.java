/*
 * Lets callers start an Activity and receive its result through a listener.
 */
package com.fenreria.sdk.core.activity;

import android.content.Intent;

public interface ActivityResultHost {
    public void startActivityForResult(Intent intent, int requestCode, ActivityResultListener listener);
}
