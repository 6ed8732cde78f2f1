/*
 * Contract for a landing page ad: load, check readiness, show and destroy.
 */
package com.fenreria.sdk.interactive;

public interface ILandingPageAd {
    boolean isAdLoaded();

    boolean isReady();

    String getId();

    void destroy();

    void loadAd();

    void show();

    void setAdListener(LandingPageAdListener listener);
}
