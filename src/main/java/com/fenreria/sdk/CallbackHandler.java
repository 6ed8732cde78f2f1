/*
 * Delivers messages to a CallbackDrawable on the main thread: what -1 invalidates the drawable,
 * and any other what is passed as a result to each of its callbacks.
 */
package com.fenreria.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

class CallbackHandler extends Handler {
    /**
     * Weak, so pending messages do not keep the drawable alive; once it is collected they are
     * dropped.
     */
    private final WeakReference<CallbackDrawable> drawableRef;

    CallbackHandler(CallbackDrawable drawable) {
        super(Looper.getMainLooper());
        this.drawableRef = new WeakReference<>(drawable);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        CallbackDrawable drawable = this.drawableRef.get();
        if (drawable == null) {
            return;
        }
        if (msg.what == -1) {
            drawable.invalidateSelf();
        } else {
            for (ResultCallback callback : drawable.callbacks) {
                callback.onResult(msg.what);
            }
        }
    }
}
