/*
 * Receives one NativeAdFetcher result: the wrapped ad, or its error.
 */
package com.fenreria.sdk.nativead;

import com.fenreria.sdk.core.AdError;

interface AdFetchCallback {
    void onAdFetched(NativeAdInfo ad);
    void onAdFetchFailed(AdError error);
}
