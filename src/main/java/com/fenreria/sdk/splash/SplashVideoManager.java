/*
 * Keeps one process-wide VideoAdManager that fetches splash ads through SplashAdFetcher;
 * SplashAdImpl loads through it and detaches its listener by unit id once a load ends or is
 * abandoned.
 */
package com.fenreria.sdk.splash;

import com.fenreria.sdk.ResourceStatus;
import com.fenreria.sdk.core.videoad.VideoAdListener;
import com.fenreria.sdk.core.videoad.VideoAdManager;

class SplashVideoManager {

    public static SplashVideoManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        /**
         * Created by the JVM on first getInstance call through class initialization, lazily and
         * once across threads.
         */
        private static final SplashVideoManager INSTANCE = new SplashVideoManager();
    }

    private final VideoAdManager manager;

    private SplashVideoManager() {
        ResourceStatus resourceStatus = new ResourceStatus(0, 0, 0);
        manager = new VideoAdManager(new SplashAdFetcher(), resourceStatus);
    }

    public void loadAd(String handlerId, VideoAdListener listener) {
        manager.loadAd(handlerId, listener);
    }

    /**
     * Detaching maps to cancelLoad for this handler id and listener.
     */
    public void removeListener(String handlerId, VideoAdListener listener) {
        manager.cancelLoad(handlerId, listener);
    }

}
