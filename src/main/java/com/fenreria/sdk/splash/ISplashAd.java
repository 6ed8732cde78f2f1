package com.fenreria.sdk.splash;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Contract shared by the public per-unit SplashAd and SplashAdImpl, which does the work. SplashAd
 * forwards every call. In the impl, isReady is true only when an ad is loaded and not invalidated.
 */
public interface ISplashAd {

    /**
     * Check if an ad has already been loaded.
     * @return If true indicates that the current unit has been successfully loaded with an ad.
     */
    boolean isAdLoaded();

    /**
     * Check whether the loaded ad can no longer be played.
     * @return If true indicates that the ad is not ready to play.
     */
    boolean isAdInvalidated();

    /**
     * Check whether the current ad is ready to play.
     * @return If true, then the ad can be played.
     */
    boolean isReady();

    /**
     * Get the identifier of the current ad.
     * @return Returns the identity of the current ad.
     */
    String getId();

    /**
     * Destroys the current splash screen ad object and its associated resources.
     * After the destruction, isAdLoaded and isReady will return false.
     */
    void destroy();

    /**
     * Requests an ad for the current unit.
     */
    void loadAd();

    /**
     * Displays the ad.
     * @param activity The current context for the display.
     * @param container The view group the ad is displayed in.
     */
    void show(Activity activity, ViewGroup container);

    /**
     * Sets a listener for splash ads.
     * @param listener the listener to notify.
     */
    void setAdListener(SplashAdListener listener);
}
