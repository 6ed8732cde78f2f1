package com.fenreria.sdk.nativead;

import android.view.View;

import com.fenreria.sdk.core.FenreriaAd;

import java.util.List;

/**
 * Public contract of a native ad: call loadAd, then bind the loaded ad with showView. destroyView
 * unbinds the views, and after destroy the ad cannot be used again.
 */
public interface INativeAd extends FenreriaAd {

    /**
     * Whether the ad has been loaded.
     */
    boolean isAdLoaded();

    /**
     * Whether the ad is no longer available.
     */
    boolean isAdInvalidated();

    /**
     * After load success, will be return ad id.
     */
    String getId();

    /**
     * This will release all resources, After calling it, you can no longer use it
     */
    void destroy();

    /**
     * Start load ad.
     */
    void loadAd();

    /**
     * Set custom ad listener
     */
    void setAdListener(NativeAdListener listener);

    /**
     * Get {@link MediaContent} of the loaded ad.
     */
    MediaContent getMediaContent();

    /**
     * Bind Ad to the {@link NativeAdView}.
     *
     * @param adView         {@link NativeAdView}
     * @param mediaView      {@link MediaView}
     * @param clickableViews You should add any view where the ad will be tapped.
     */
    void showView(NativeAdView adView, MediaView mediaView, List<View> clickableViews);

    /**
     * Unbind Ad from the {@link NativeAdView} {@link #showView(NativeAdView, MediaView, List)}
     */
    void destroyView();
}
