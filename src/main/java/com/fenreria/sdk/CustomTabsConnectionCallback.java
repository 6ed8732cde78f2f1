package com.fenreria.sdk;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Interface for listening to connection and disconnection events with CustomTabsService.
 */
interface CustomTabsConnectionCallback {
    /**
     * Called when the service is connected.
     * @param client    a CustomTabsClient
     */
    void onCustomTabsServiceConnected(CustomTabsClient client);

    /**
     * Called when the service is disconnected.
     */
    void onCustomTabsServiceDisconnected();
}
