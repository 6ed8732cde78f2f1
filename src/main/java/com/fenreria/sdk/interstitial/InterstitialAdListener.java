/*
 * Receives interstitial lifecycle events (load success or failure, shown or show error, closed and
 * clicked), each passed the ad concerned.
 */
package com.fenreria.sdk.interstitial;

import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.FenreriaAd;

public interface InterstitialAdListener {
    void onAdLoadSuccess(FenreriaAd ad);

    void onAdLoadFailure(FenreriaAd ad, AdError adError);

    void onAdShowed(FenreriaAd ad);

    void onAdShowError(FenreriaAd ad, AdError adError);

    void onAdClosed(FenreriaAd ad);

    void onAdClick(FenreriaAd ad);
}
