/*
 * Forwards Custom Tabs service connect and disconnect events to a callback held only through a
 * weak reference, so this connection does not keep the callback alive. Once the callback has been
 * collected, both events are dropped without notice, and the component name is never passed on.
 */
package com.fenreria.sdk;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

class CustomTabsConnection extends CustomTabsServiceConnection {

    private WeakReference<CustomTabsConnectionCallback> clientRef;

    public CustomTabsConnection(CustomTabsConnectionCallback callback) {
        clientRef = new WeakReference<>(callback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        CustomTabsConnectionCallback callback = clientRef.get();
        if (callback != null) {
            callback.onCustomTabsServiceConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        CustomTabsConnectionCallback callback = clientRef.get();
        if (callback != null) {
            callback.onCustomTabsServiceDisconnected();
        }
    }
}
