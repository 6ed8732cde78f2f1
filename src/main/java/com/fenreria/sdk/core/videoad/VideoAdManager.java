/*
 * Public entry for video ads. It lazily creates one VideoAdList and one VideoAdLoader per
 * placement id and wires both, plus the constructor's config, into that placement's
 * VideoAdCacheManager. loadAd and cancelLoad delegate to the loader, and hasCache reads the list.
 */
package com.fenreria.sdk.core.videoad;

import com.fenreria.sdk.ResourceStatus;

import java.util.HashMap;
import java.util.Map;

public class VideoAdManager {
    private final VideoAdRequester requester;

    // 每个 placementId 的缓存是独立的。
    private final Map<String, VideoAdList> cacheMap = new HashMap<>();

    private final Map<String, VideoAdLoader> loaderMap = new HashMap<>();

    private ResourceStatus config;

    public VideoAdManager(VideoAdRequester requester, ResourceStatus config) {
        this.requester = requester;
        this.config = config;
    }

    /**
     * Synchronized on the manager; the nested getCache call is also synchronized and reenters the
     * same lock. The config goes to the cache manager only when the loader is first created, and a
     * null config leaves the cache manager's current one.
     */
    private synchronized VideoAdLoader getLoader(String placementId) {
        VideoAdLoader loader = loaderMap.get(placementId);
        if (loader == null) {
            loader = new VideoAdLoader(placementId, requester);
            loader.setCache(getCache(placementId));
            loaderMap.put(placementId, loader);

            if (config != null) {
                VideoAdCacheManager.getInstance(placementId).setConfig(config);
            }
            VideoAdCacheManager.getInstance(placementId).setLoader(loader);
        }
        return loader;
    }

    /**
     * Creating the list also registers it with the cache manager, so expiry checks and preloads
     * see the same instance the loader uses.
     */
    private synchronized VideoAdList getCache(String placementId) {
        VideoAdList cache = cacheMap.get(placementId);
        if (cache == null) {
            cache = new VideoAdList();
            cacheMap.put(placementId, cache);
            VideoAdCacheManager.getInstance(placementId).setCache(cache);
        }
        return cache;
    }

    /**
     * 请求视频广告。
     * 成功：视频已下载完成。
     * 失败：本地无缓存或缓存失效，且网络请求失败。
     */
    public void loadAd(String placementId, VideoAdListener listener) {
        getLoader(placementId).loadAd(listener);
    }

    /**
     * Tests containsKey first, so asking about an unknown placement does not create its cache.
     */
    public synchronized boolean hasCache(String placementId) {
        if (!cacheMap.containsKey(placementId)) {
            return false;
        }

        // 缓存队列不为空即有缓存。
        return getCache(placementId).size() > 0;
    }

    /**
     * Creates the placement's loader if none exists yet, then posts the cancel.
     */
    public void cancelLoad(String placementId, VideoAdListener listener) {
        getLoader(placementId).cancelLoad(listener);
    }
}
