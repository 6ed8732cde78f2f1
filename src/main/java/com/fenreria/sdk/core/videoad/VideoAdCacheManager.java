/*
 * Keeps one instance per placement id that removes expired cached ads and asks the loader to
 * preload when the cache runs low. VideoAdManager wires in the placement's VideoAdList,
 * VideoAdLoader and ResourceStatus config. The loader calls checkPreload after each successful
 * download and startTimerIfForeground after delivering an ad. An app lifecycle listener prunes
 * expired entries and restarts a periodic check when the app comes to the foreground, and stops
 * that check when it goes to the background.
 */
package com.fenreria.sdk.core.videoad;

import androidx.annotation.NonNull;

import com.fenreria.sdk.ExpirableDomainList;
import com.fenreria.sdk.ResourceStatus;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.AdLog;
import com.fenreria.sdk.core.AppLifecycle;
import com.fenreria.sdk.core.AppLifecycleListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class VideoAdCacheManager {
    private VideoAdLoader loader;
    private VideoAdList cache;

    private Disposable checkTimer;

    private ResourceStatus config;

    private final String cacheKey;
    private final String tag;

    /**
     * Entries are created lazily under synchronized(instances) and are never removed here, so each
     * placement keeps one manager and its lifecycle listener registration.
     */
    private static final Map<String, VideoAdCacheManager> instances = new HashMap<>();

    public static VideoAdCacheManager getInstance(String placementId) {
        synchronized (instances) {
            VideoAdCacheManager instance = instances.get(placementId);
            if (instance != null) {
                return instance;
            }
            instance = new VideoAdCacheManager(placementId);
            instances.put(placementId, instance);
            return instance;
        }
    }

    private VideoAdCacheManager(String placementId) {
        this.cacheKey = placementId;
        this.config = new ResourceStatus(); // 使用默认配置。
        tag = "VideoAdCacheManager-" + placementId;

        // If the SDK has no AppLifecycle yet, no listener is registered, so foreground and
        // background changes never start or stop the timer for this placement.
        AppLifecycle appLifecycle = FenreRiaSdk.getInstance().getAppLifecycle();
        if (appLifecycle != null) {
            appLifecycle.addListener(lifecycleListener);
        } else {
            AdLog.log(tag, "init AppLifecycle is null." + placementId);
        }
    }

    private final AppLifecycleListener lifecycleListener = new AppLifecycleListener() {
        @Override
        public void onForeground() {
            checkCache();
            startCheckTimer();
        }
        @Override
        public void onBackground() {
            stopCheckTimer();
        }
    };

    /**
     * Does nothing until the loader has delivered an ad at least once. The getVersion() value
     * serves as the period in seconds, and values below 10 start no timer. Example: 30 gives a
     * first check after 30 s and then one every 30 s on the main thread.
     */
    private void startCheckTimer() {
        if (!loader.isReady()) { // 还没有广告成功展示出来过，不检查
            return;
        }

        int delay = config.getVersion();
        if (delay < 10) {  // delay 至少 10 秒
            return;
        }

        // Disposing the old timer first keeps at most one periodic check running.
        if (checkTimer != null) {
            checkTimer.dispose();
        }

        // 间隔执行检查任务。
        checkTimer = Observable.interval(delay, delay, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    checkPreload();
                });
    }

    private void stopCheckTimer() {
       if (checkTimer != null) {
           checkTimer.dispose();
           checkTimer = null;
       }
    }

    private void checkCache() {
        if (cache == null) {
            AdLog.log(tag, "checkCache, cache not inited");
            return;
        }

        // Iterates a copy from toList() so that removing from the cache does not disturb the loop.
        List<ExpirableDomainList> items = cache.toList();
        for (ExpirableDomainList item : items) {
            if (item.isExpired()) {
                cache.remove(item);
            }
        }
    }

    void setLoader(VideoAdLoader loader) {
        this.loader = loader;
    }

    void setCache(VideoAdList cache) {
        this.cache = cache;
    }

    /**
     * Returns early while a timer is running, so repeated successful loads do not reset its
     * schedule.
     */
    void startTimerIfForeground() {
        if (checkTimer != null) {
            return;
        }

        AppLifecycle appLifecycle = FenreRiaSdk.getInstance().getAppLifecycle();
        if (appLifecycle == null) {
            return;
        }

        if (appLifecycle.isForeground()) {
            startCheckTimer();
        }
    }

    public void setConfig(@NonNull ResourceStatus config) {
        this.config = config;
    }

    public ResourceStatus getConfig() {
        return config;
    }

    public void checkPreload() {
        checkCache(); // 先移除过期缓存
        if (cache == null) {
            AdLog.log(tag, "checkPreload, cache not inited");
            return;
        }

        if (loader == null) {
            AdLog.log(tag, "checkPreload, loader not inited");
            return;
        }

        // Example: getMaxAge() of 3 with 2 unexpired entries left triggers a preload; the loader
        // ignores that call while an earlier preload is still in progress.
        if (cache.size() < config.getMaxAge()) {
            loader.preload();
        }
    }
}
