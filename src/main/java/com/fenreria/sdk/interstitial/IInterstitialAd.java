/*
 * Declares the interstitial ad contract: loading, readiness checks, showing with optional extra
 * parameters, listener registration and teardown.
 */
package com.fenreria.sdk.interstitial;

import androidx.annotation.Nullable;

public interface IInterstitialAd {
    boolean isAdLoaded();

    boolean isAdInvalidated();

    boolean isReady();

    @Nullable
    String getId();

    void destroy();

    void loadAd();

    void show();

    void show(@Nullable String extParams);

    void setAdListener(@Nullable InterstitialAdListener listener);
}
