/*
 * One shared instance, created on the first getInstance call, owns the config manager, the disk
 * cache and the fetcher built on that cache, and hands them to loaders made for each call.
 * readHtml and readResource serve from the disk cache through HtmlResourceLoader, and readHtml
 * falls back to the network. prefetchHtml downloads a page and any listed resources through
 * OfflinePageLoader. fetchingUrls allows one fetch of a URL at a time. freeCache waits until the
 * config manager first reports a change, then frees the disk cache on an IO thread.
 */
package com.fenreria.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OfflineManager {
    private static final String TAG = "OfflineManager";

    /**
     * Set by the first getInstance call; later calls ignore their context argument.
     */
    private static OfflineManager instance;
    private Context context;

    private DiskResourceCache resourceCache;
    private OfflineFetcher offlineFetcher; // fetches html and resources from remote

    /**
     * remote offline config
     */
    private OfflineConfigManager configManager;
    /**
     * Set when freeCache is called before configs have loaded, so the config listener runs it
     * later.
     */
    private boolean pendingFreeCache;
    private boolean configsLoaded;

    /**
     * Stores UrlUtils.stripQuery of each URL, not the raw URL. The set is synchronized because
     * prefetch callbacks and readHtml may touch it from different threads.
     */
    private Set<String> fetchingUrls = Collections.synchronizedSet(new HashSet<>());

    public static OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager(context);
        }
        return instance;
    }

    private OfflineManager(Context context) {
        this.context = context.getApplicationContext();
        configManager = new OfflineConfigManager(this.context);
        resourceCache = new DiskResourceCache(this.context, configManager);
        offlineFetcher = new OfflineFetcher(resourceCache);

        configManager.setListener(new OfflineConfigManager.OnConfigChangedListener() {
            @Override
            public void onConfigChanged() {
                // The first config change marks configs as loaded, and a freeCache deferred before
                // then runs here.
                configsLoaded = true;
                if (pendingFreeCache) {
                    freeCache();
                }
            }
        });

        // ResourceUpdater gets an Application only when one is passed directly; any other context
        // gives it null, even though the application context is stored above.
        Application application = null;
        if (context instanceof Application) {
            application = (Application) context;
        }
        new ResourceUpdater(application, this, configManager);
    }

    private boolean isFetching(String url) {
        // A null URL is never marked and never counts as fetching.
        if (url == null)
            return false;
        return fetchingUrls.contains(UrlUtils.stripQuery(url));
    }

    private void markFetching(String url) {
        if (url == null)
            return;
        fetchingUrls.add(UrlUtils.stripQuery(url));
    }

    private void unmarkFetching(String url) {
        if (url == null)
            return;
        fetchingUrls.remove(UrlUtils.stripQuery(url));
    }

    public static boolean isRecent(OfflineConfig config) {
        if (config == null) {
            return false;
        }

        OfflineConfig.AssetConfig htmlConfig = config.getHtml();
        if (htmlConfig == null) {
            return false;
        }

        // A config counts as recent when its HTML asset was updated less than 24 hours ago
        // (86,400,000 ms). A missing config or HTML asset counts as not recent.
        long t = System.currentTimeMillis() - htmlConfig.getUpdateTime();
        return t < 24 * 3600 * 1000;
    }

    public void freeCache() {
        // Before configs load, the request is only remembered and nothing is freed.
        if (!configsLoaded) {
            Log.w(TAG, "startFreeCache error, configs not loaded.");
            pendingFreeCache = true;
            return;
        } else {
            pendingFreeCache = false;
        }

        // The emitter completes without emitting, so the value consumer never runs; the error
        // consumer swallows any failure of resourceCache.freeCache.
        Observable.create((ObservableOnSubscribe<Boolean>) e -> {
            resourceCache.freeCache();
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean value) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    public void evict(String url) {
        resourceCache.evict(url);
    }

    public void prefetchHtml(String htmlUrl, OfflinePageLoader.Callback callback) {
        prefetchHtml(htmlUrl, null, callback);
    }

    public void prefetchHtml(String htmlUrl,
                             String res[],
                             OfflinePageLoader.Callback callback) {
        // A prefetch of a URL already being fetched fails at once through the callback instead of
        // waiting.
        if (isFetching(htmlUrl)) {
            Log.e(TAG, "prefetchHtml skip: " + htmlUrl + ", already fetching.");
            if (callback != null) {
                callback.onFailure(htmlUrl);
            }
            return;
        }

        // The wrapping callback clears the mark on success or failure before passing the result
        // on, so the mark lasts only as long as the load.
        markFetching(htmlUrl);
        new OfflinePageLoader.Builder(context, configManager,
                offlineFetcher, resourceCache).setListener(

                new OfflinePageLoader.Callback() {
                    @Override
                    public void onSuccess(String url, String cachePath) {
                        unmarkFetching(url);
                        if (callback != null) {
                            callback.onSuccess(url, cachePath);
                        }
                    }

                    @Override
                    public void onFailure(String url) {
                        unmarkFetching(url);
                        if (callback != null) {
                            callback.onFailure(url);
                        }
                    }
                }
        ).build().loadOffline(htmlUrl, res);
    }

    public Map<String, List<String>> getHeaders(String url) {
        return resourceCache.getHeaders(url);
    }

    /**
     * reads html from the cache, or fetches it when not cached
     */
    public InputStream readHtml(String url,
                                Map<String, String> headers,
                                boolean isMainFrame) {
        HtmlResourceLoader loader = new HtmlResourceLoader(context, configManager,
                offlineFetcher, resourceCache);
        // A cached copy is returned directly without touching fetchingUrls.
        InputStream is = loader.readHtml(url);
        if (is != null) {
            return is;
        }

        // A concurrent fetch of the same URL returns null instead of waiting for it. The check and
        // the mark are one step, on the set's own lock.
        synchronized (fetchingUrls) {
            if (isFetching(url)) {
                Log.e(TAG, "readHtmlFromNetwork skip: " + url + ", already fetching.");
                return null;
            }

            markFetching(url);
        }

        // The network fetch runs outside the lock, so other URLs are not blocked. The mark is
        // cleared once the fetch returns a stream or null.
        InputStream htmlStream = loader.fetchHtml(url, headers, isMainFrame);
        unmarkFetching(url);
        return htmlStream;
    }

    public InputStream readResource(String htmlUrl,
                                    String resUrl) {
        HtmlResourceLoader loader = new HtmlResourceLoader(context, configManager,
                offlineFetcher, resourceCache);
        return loader.readResource(htmlUrl, resUrl);
    }

    public boolean hasCached(String url) {
        return resourceCache.getEntry(url) != null;
    }

    public boolean needsUpdate(OfflineConfig config) {
        // Returns true when the config has no HTML asset or URL, or when that URL is already in
        // the disk cache. The config itself must not be null.
        OfflineConfig.AssetConfig htmlConfig = config.getHtml();
        return htmlConfig == null || htmlConfig.getUrl() == null
                || resourceCache.contains(htmlConfig.getUrl());
    }
}
