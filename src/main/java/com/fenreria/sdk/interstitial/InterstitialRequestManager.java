/*
 * A single process-wide instance that forwards interstitial load requests and cancellations to one
 * VideoAdManager, built with an InterstitialAdFetcher and a ResourceStatus of zeros. The holder
 * class creates the instance on the first getInstance call, so every interstitial ad shares that
 * manager.
 */
package com.fenreria.sdk.interstitial;

import com.fenreria.sdk.ResourceStatus;
import com.fenreria.sdk.core.videoad.VideoAdListener;
import com.fenreria.sdk.core.videoad.VideoAdManager;

class InterstitialRequestManager {
    public static InterstitialRequestManager getInstance() {
        return SingletonHolder.instance;
    }

    private InterstitialRequestManager() {
        ResourceStatus resourceStatus = new ResourceStatus(0, 0, 0);
        manager = new VideoAdManager(new InterstitialAdFetcher(), resourceStatus);
    }

    private static class SingletonHolder {
        private static final InterstitialRequestManager instance = new InterstitialRequestManager();
    }

    private final VideoAdManager manager;

    public void requestAd(String unitId, VideoAdListener listener) {
        manager.loadAd(unitId, listener);
    }

    /**
     * Cancels by unit id and the listener that was given to requestAd; InterstitialAdImpl passes
     * its loadCallback to both.
     */
    public void cancelAd(String unitId, VideoAdListener listener) {
        manager.cancelLoad(unitId, listener);
    }
}
