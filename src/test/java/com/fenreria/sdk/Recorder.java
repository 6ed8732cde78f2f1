/*
 * Implements every SDK ad listener and turns each callback into a short word appended to events,
 * with the ad of each load success also kept in ads. Listener methods that mean the same thing,
 * such as onAdLoaded, onRewardedAdLoadSuccess and onAdLoadSuccess, forward to one method, so tests
 * of any ad kind compare the same words. Errors carry their code after the word, for example
 * loadFailure 5011.
 */
package com.fenreria.sdk;

import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.FenreriaAd;
import com.fenreria.sdk.interactive.InteractiveAdListener;
import com.fenreria.sdk.interactive.LandingPageAdListener;
import com.fenreria.sdk.interactive.PopupBannerAdListener;
import com.fenreria.sdk.interstitial.InterstitialAdListener;
import com.fenreria.sdk.nativead.NativeAdListener;
import com.fenreria.sdk.rewardedvideo.RewardedVideoListener;
import com.fenreria.sdk.splash.SplashAdListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: every ad listener the SDK calls, each callback kept in order as a word. */
public class Recorder implements NativeAdListener, SplashAdListener, InterstitialAdListener, RewardedVideoListener,
        InteractiveAdListener, LandingPageAdListener, PopupBannerAdListener {
    /**
     * Copy-on-write lists let a test poll or iterate them through StandIn.runUntil while SDK
     * callbacks, from whatever thread, append to them.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** The ad each load success carried. */
    public final List<FenreriaAd> ads = new CopyOnWriteArrayList<>();

    @Override
    public void onAdLoaded(FenreriaAd ad) {
        onAdLoadSuccess(ad);
    }

    @Override
    public void onAdLoadSuccess(FenreriaAd ad) {
        // The ad is stored before its word, so a test that sees loaded can already read the ad
        // from ads.
        ads.add(ad);
        events.add("loaded");
    }

    @Override
    public void onRewardedAdLoadSuccess(FenreriaAd ad) {
        onAdLoadSuccess(ad);
    }

    @Override
    public void onAdLoadFailure(FenreriaAd ad, AdError error) {
        // The code is appended after a space; tests compare the whole string, for example
        // loadFailure 5011.
        events.add("loadFailure " + error.getErrorCode());
    }

    @Override
    public void onRewardedAdLoadFailure(FenreriaAd ad, AdError error) {
        onAdLoadFailure(ad, error);
    }

    @Override
    public void onAdShowed(FenreriaAd ad) {
        events.add("showed");
    }

    @Override
    public void onRewardedAdShowed(FenreriaAd ad) {
        onAdShowed(ad);
    }

    @Override
    public void onAdShowError(FenreriaAd ad, AdError error) {
        events.add("showError " + error.getErrorCode());
    }

    @Override
    public void onRewardedAdShowError(FenreriaAd ad, AdError error) {
        onAdShowError(ad, error);
    }

    @Override
    public void onAdClosed(FenreriaAd ad) {
        events.add("closed");
    }

    @Override
    public void onRewardedAdClosed(FenreriaAd ad) {
        onAdClosed(ad);
    }

    @Override
    public void onAdClick(FenreriaAd ad) {
        events.add("click");
    }

    @Override
    public void onRewardedAdClick(FenreriaAd ad) {
        onAdClick(ad);
    }

    @Override
    public void onRewardedAdCompleted(FenreriaAd ad) {
        events.add("completed");
    }

    /**
     * Kept apart from onAdClick's word click, so a test can tell which of the two listener methods
     * the SDK called.
     */
    @Override
    public void onAdClicked(FenreriaAd ad) {
        events.add("clicked");
    }

    @Override
    public void onAdImpression(FenreriaAd ad) {
        events.add("impression");
    }

    @Override
    public void onError(FenreriaAd ad, AdError error) {
        events.add("error " + error.getErrorCode());
    }

    @Override
    public void onMediaDownloaded(FenreriaAd ad) {
        events.add("media");
    }
}
