package com.fenreria.sdk.splash;

import com.fenreria.sdk.core.AdListener;
import com.fenreria.sdk.core.FenreriaAd;

/**
 * Defines the methods used by the Splash ad callbacks.
 */
public interface SplashAdListener extends AdListener {

    /**
     * Callback when the splash ad closes.
     *
     * @param ad Corresponding to the {@code ad} of the same name in {@link #onAdLoaded(FenreriaAd)}
     */
    void onAdClosed(FenreriaAd ad);
}
