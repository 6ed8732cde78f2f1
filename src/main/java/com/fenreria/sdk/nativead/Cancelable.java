/*
 * Handle for stopping a pending ad fetch; NativeAdCore calls cancel().
 */
package com.fenreria.sdk.nativead;

interface Cancelable {
    void cancel();
}
