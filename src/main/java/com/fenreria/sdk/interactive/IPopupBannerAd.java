/*
 * Contract for a popup banner ad: load, check readiness, show and destroy.
 */
package com.fenreria.sdk.interactive;

public interface IPopupBannerAd {
    boolean isAdLoaded();

    boolean isReady();

    String getId();

    void destroy();

    void loadAd();

    void show();

    void setPopupBannerAdListener(PopupBannerAdListener listener);
}
