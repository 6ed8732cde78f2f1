/*
 * Keeps one process-wide cached rewarded-video ad and reports load results to registered
 * listeners. load checks SDK initialization and drops an expired entry. If the ad's video file is
 * already on disk, it reports success at once; otherwise it calls loadAd, which posts the request
 * with this manager wrapped in RewardedVideoRequestCallback. The shared state lives in public
 * fields, so other classes update it directly. widgetId must be set before load, because loadAd
 * reads it when the request is built.
 */
package com.fenreria.sdk.rewardedvideo;

import android.text.TextUtils;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.bean.AdvertData;
import com.fenreria.sdk.core.bean.asset.AdObject;
import com.fenreria.sdk.core.bean.asset.RewardedVideo1AdObject;
import com.fenreria.sdk.core.bean.asset.RewardedVideo2AdObject;
import com.fenreria.sdk.core.bean.asset.RewardedVideo3AdObject;
import com.fenreria.sdk.core.bean.asset.RewardedVideo4AdObject;
import com.fenreria.sdk.core.bean.asset.RewardedVideoAdObject;
import com.fenreria.sdk.core.cache.URLDiskCache;
import com.fenreria.sdk.core.net.UrlBuilder;
import com.fenreria.sdk.core.net.base.BaseRequest;
import com.fenreria.sdk.core.net.base.GsonResultParse;
import com.fenreria.sdk1.RewardedVideoRequestCallback;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class RewardedVideoCacheManager {
    public static final String TAG = "RewardedVideoCacheManager";
    public static RewardedVideoCacheManager instance;
    public AdObject adObject;
    public final List<AdLoadCallback> loadCallbacks = new LinkedList<>();
    public final List<AdShowCallback> showCallbacks = new LinkedList<>();
    public String widgetId;
    public AdvertData advertData;
    public long cacheTime;
    public boolean loading;
    public boolean ready;

    /**
     * The unlocked null test skips the lock once the instance exists. The second test inside the
     * lock stops two threads that both saw null from creating two managers.
     */
    public static RewardedVideoCacheManager getInstance() {
        if (instance == null) {
            synchronized (RewardedVideoCacheManager.class) {
                if (instance == null) {
                    instance = new RewardedVideoCacheManager();
                }
            }
        }
        return instance;
    }

    public static boolean setLoading(RewardedVideoCacheManager manager, boolean loading) {
        manager.loading = loading;
        return loading;
    }

    /**
     * Returns true only when unexpired data holds an ad object of one of the five rewarded-video
     * types and URLDiskCache finds a file for its video URL. Any other object type leaves
     * cacheFile null and yields false.
     */
    public boolean isCached() {
        clearExpired();
        if (advertData == null) {
            return false;
        }
        if (advertData.getAdObject() != null) {
            URLDiskCache cache = URLDiskCache.getInstance(FenreRiaSdk.getInstance().getContext());
            File cacheFile = null;
            if (advertData.getAdObject() instanceof RewardedVideo1AdObject) {
                cacheFile = cache.loadCacheFile(((RewardedVideo1AdObject) advertData.getAdObject()).getVideo().getUrl());
            } else if (advertData.getAdObject() instanceof RewardedVideo2AdObject) {
                cacheFile = cache.loadCacheFile(((RewardedVideo2AdObject) advertData.getAdObject()).getVideo().getUrl());
            } else if (advertData.getAdObject() instanceof RewardedVideo3AdObject) {
                cacheFile = cache.loadCacheFile(((RewardedVideo3AdObject) advertData.getAdObject()).getVideo().getUrl());
            } else if (advertData.getAdObject() instanceof RewardedVideo4AdObject) {
                cacheFile = cache.loadCacheFile(((RewardedVideo4AdObject) advertData.getAdObject()).getVideo().getUrl());
            } else if (advertData.getAdObject() instanceof RewardedVideoAdObject) {
                cacheFile = cache.loadCacheFile(((RewardedVideoAdObject) advertData.getAdObject()).getVideo().getUrl());
            }
            if (cacheFile == null) {
                return false;
            }
            return true;
        }
        return false;
    }

    public void reset() {
        advertData = null;
        ready = false;
    }

    /**
     * The initialization check runs first so listeners hear of the failure. Expired data is
     * cleared before the cache test, so an ssp ad past its validity is not reported as loaded.
     */
    public final void load() {
        if (!FenreRiaSdk.isInitialized()) {
            notifyLoadFailure(RewardAdError.NOT_INITIALIZE_FINISHED);
            return;
        }
        clearExpired();
        if (advertData != null && isCached()) {
            notifyLoadSuccess();
            return;
        }
        // When data exists and a request is in flight, no second request is sent.
        if (advertData != null && loading) {
            return;
        }
        loadAd();
    }

    public void notifyLoadSuccess() {
        AdvertData ad = advertData;
        // Loops over a copy so a listener can unregister itself inside the callback. The first
        // listener that returns true consumes the ad, and the later ones are not called.
        for (AdLoadCallback cb : loadCallbacks.toArray(new AdLoadCallback[0])) {
            if (cb.onRewardedAdLoadSuccess(ad)) {
                break;
            }
        }
    }

    public void notifyLoadFailure(RewardAdError error) {
        // Unlike success, every listener is told, and each receives null as the ad data.
        for (AdLoadCallback cb : loadCallbacks.toArray(new AdLoadCallback[0])) {
            cb.onRewardedAdLoadFailure(null, error);
        }
    }

    public void unregisterLoadCallback(AdLoadCallback callback) {
        if (loadCallbacks.contains(callback)) {
            loadCallbacks.remove(callback);
            String message = "unregisterLoadCallback, size: " + loadCallbacks.size();
        }
    }

    public void unregisterShowCallback(AdShowCallback callback) {
        if (showCallbacks.contains(callback)) {
            showCallbacks.remove(callback);
            String message = "unregisterShowCallback, size: " + showCallbacks.size();
        }
    }

    public interface AdLoadCallback {
        boolean onRewardedAdLoadSuccess(AdvertData advertData);

        void onRewardedAdLoadFailure(AdvertData advertData, RewardAdError error);
    }

    public interface AdShowCallback {
        void onRewardedAdShowed(AdvertData advertData);

        void onRewardedAdShowError(AdvertData advertData, RewardAdError error);

        void onRewardedAdCompleted(AdvertData advertData);

        void onRewardedAdClick(AdvertData advertData);

        void onRewardedAdClosed(AdvertData advertData);
    }

    private void loadAd() {
        String path = "https://apia.mediasdk.example/advert/rewarded_video";
        String wid = widgetId;
        // Set before the post so that a load call with existing data returns instead of sending
        // again. adObject is dropped so no earlier object outlives the new request.
        loading = true;
        adObject = null;
        UrlBuilder rb = new UrlBuilder(path).addParams("source", "self");
        if (!TextUtils.isEmpty(wid)) {
            try {
                int id = Integer.parseInt(wid);
                rb.addParams("wid", id);
            } catch (Exception e) {
            }
        }
        // The parameters go as a JSON body, and GsonResultParse reads the reply's data field into
        // an AdvertData.
        BaseRequest.postContent(rb.getUrl(), rb.getJsonParams().toString(),
                new GsonResultParse<>(AdvertData.class, "data"), new RewardedVideoRequestCallback(this));
    }

    // "ssp" ads expire after 3000 seconds
    public final void clearExpired() {
        if (advertData == null) {
            return;
        }
        if ("ssp".equals(advertData.getType())) {
            long now = System.currentTimeMillis();
            // 3000 * 1000 = 3,000,000 ms, which fits in an int. With cacheTime 1,000,000 and now
            // 4,000,001, the difference is 3,000,001, so reset() clears the ad and the ready flag.
            long validityTime = 3000 * 1000;
            if (now - cacheTime > validityTime) {
                reset();
            }
        }
    }
}
