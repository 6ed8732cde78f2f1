/*
 * Keeps one listener per request code and hands each result to the listener registered for its
 * code.
 */
package com.fenreria.sdk.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

/** An Activity that hands each result to the listener given when its request was started. */
public class BaseActivity extends Activity implements ActivityResultHost {
    private final SparseArray<ActivityResultListener> listeners = new SparseArray<>();

    @Override
    public void startActivityForResult(Intent intent, int requestCode, ActivityResultListener listener) {
        // A second request with the same code replaces the earlier listener.
        listeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultListener listener = listeners.get(requestCode);
        // Removed first, so each listener fires once; results with unknown codes are dropped.
        listeners.remove(requestCode);
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
