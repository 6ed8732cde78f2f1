/*
 * Callbacks the ad delegates forward from their native ad listener, each carrying the ad
 * concerned.
 */
package com.fenreria.sdk.core;

public interface AdListener {

    void onError(FenreriaAd ad, AdError error);

    void onAdLoaded(FenreriaAd ad);

    void onAdLoadFailure(FenreriaAd ad, AdError error);

    void onAdClicked(FenreriaAd ad);

    void onAdImpression(FenreriaAd ad);

}
