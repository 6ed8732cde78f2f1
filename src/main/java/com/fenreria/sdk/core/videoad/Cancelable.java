/*
 * Handle returned by requester calls so that a started request can be stopped.
 */
package com.fenreria.sdk.core.videoad;

public interface Cancelable {
    void cancel();
}
