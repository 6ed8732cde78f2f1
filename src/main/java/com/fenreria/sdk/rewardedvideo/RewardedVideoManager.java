/*
 * Keeps one process-wide VideoAdManager that fetches rewarded video ads through
 * RewardedVideoAdFetcher, and lets callers load an ad, check the cache and detach a listener, each
 * keyed by handler id.
 */
package com.fenreria.sdk.rewardedvideo;

import com.fenreria.sdk.ResourceStatus;
import com.fenreria.sdk.core.videoad.VideoAdListener;
import com.fenreria.sdk.core.videoad.VideoAdManager;

/**
 * 管理一种类型的广告预缓存.
 */
class RewardedVideoManager {

    public static RewardedVideoManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        /**
         * Built by the JVM on the first getInstance call, through class initialization, so
         * creation is lazy and happens once even across threads.
         */
        private static final RewardedVideoManager INSTANCE = new RewardedVideoManager();
    }

    private final VideoAdManager manager;

    private RewardedVideoManager() {
        ResourceStatus resourceStatus = new ResourceStatus(0, 0, 0);
        manager = new VideoAdManager(new RewardedVideoAdFetcher(), resourceStatus);
    }

    public void loadAd(String handlerId, VideoAdListener listener) {
        manager.loadAd(handlerId, listener);
    }

    public boolean isAdReady(String handlerId) {
        return manager.hasCache(handlerId);
    }

    public void removeListener(String handlerId, VideoAdListener listener) {
        // Detaching goes through cancelLoad for this handler id and listener.
        manager.cancelLoad(handlerId, listener);
    }

}
