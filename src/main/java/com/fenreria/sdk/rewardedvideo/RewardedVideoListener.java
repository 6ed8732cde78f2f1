/*
 * Callbacks for a rewarded ad's lifecycle: load success or failure, shown or show error,
 * completion, close, and click. Each receives the FenreriaAd concerned, and the two failure
 * callbacks also receive an AdError.
 */
package com.fenreria.sdk.rewardedvideo;

import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.FenreriaAd;

public interface RewardedVideoListener {

    void onRewardedAdLoadSuccess(FenreriaAd fenreriaAd);

    void onRewardedAdLoadFailure(FenreriaAd fenreriaAd, AdError adError);

    void onRewardedAdShowed(FenreriaAd fenreriaAd);

    void onRewardedAdShowError(FenreriaAd fenreriaAd, AdError adError);

    void onRewardedAdCompleted(FenreriaAd fenreriaAd);

    void onRewardedAdClosed(FenreriaAd fenreriaAd);

    void onRewardedAdClick(FenreriaAd fenreriaAd);
}
