/*
 * Downloads the video asset of a rewarded-video advert into a disk cache keyed by URL, merging
 * concurrent requests for the same URL into one download. downloadSspAdvert records the URL in
 * pendingCallbacks and, for the first request only, calls startDownload. startDownload answers
 * from URLDiskCache when the file already exists; otherwise it streams the HTTP body into a .tmp
 * file through stream2File and renames it into the cache. Completion goes through dispatchSuccess
 * or dispatchError, which notify every registered callback and drop the URL's entry, so a later
 * request starts a new download. Each network attempt also records a load statistic.
 */
package com.fenreria.sdk.core.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.fenreria.sdk.core.bean.AdvertData;
import com.fenreria.sdk.core.bean.SspAdvert;
import com.fenreria.sdk.core.bean.asset.AdObject;
import com.fenreria.sdk.core.bean.asset.RewardedVideo1AdObject;
import com.fenreria.sdk.core.bean.asset.RewardedVideo2AdObject;
import com.fenreria.sdk.core.bean.asset.RewardedVideo3AdObject;
import com.fenreria.sdk.core.bean.asset.RewardedVideo4AdObject;
import com.fenreria.sdk.core.bean.asset.RewardedVideoAdObject;
import com.fenreria.sdk.core.event.SspAdStat;
import com.fenreria.sdk.core.event.SspAssetLoadStat;
import com.fenreria.sdk.core.net.base.HttpObservables;
import com.fenreria.sdk.core.net.http.Http;
import com.fenreria.sdk.core.stat.StatsHelper;
import com.fenreria.sdk.core.utils.NetworkUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SspAssetCache {

    /**
     * Lazily created by getInstance; callers of getInstance share this instance and its
     * pendingCallbacks map.
     */
    public static SspAssetCache instance;

    /**
     * The presence of a key means a download for that URL is in flight. The value is null when the
     * download was started without a callback. Only dispatchSuccess and dispatchError remove
     * entries.
     */
    public Map<String, List<SspAssetLoadCallback>> pendingCallbacks = new HashMap<>();

    public static SspAssetCache getInstance() {
        if (instance == null) {
            instance = new SspAssetCache();
        }
        return instance;
    }

    /**
     * Receives the remote URL and, on success, the absolute path of the cached file.
     */
    public interface SspAssetLoadCallback {
        void onSuccess(String url, String local);
        void onError(String url);
    }

    /**
     * Prefetch that runs only on Wi-Fi and registers no callback. Its outcome reaches only
     * callbacks that other callers attach to the same URL, plus the load statistic.
     */
    public static void downloadAdvertVideo(Context context, SspAdvert advert) {
        if (!NetworkUtils.isWifiNetwork(context)) {
            return;
        }
        SspAssetCache.getInstance().downloadSspAdvert(context, advert, null);
    }

    /**
     * Returns null when the advert has no usable URL or nothing is cached yet. A hit also
     * refreshes the file's modification time inside loadCacheFile.
     */
    public static File getSspAssetCacheFile(Context context, SspAdvert advert) {
        String sspAssetUrl = getSspAssetUrl(advert);
        if (sspAssetUrl == null) {
            return null;
        }
        URLDiskCache urlDiskCache = URLDiskCache.getInstance(context);
        return urlDiskCache.loadCacheFile(sspAssetUrl);
    }

    /**
     * The advert must be an AdvertData instance, or the cast throws ClassCastException. Returns
     * the non-empty video URL of one of the five rewarded-video object types, and null for any
     * other type, an invalid structure or an empty URL.
     */
    public static String getSspAssetUrl(SspAdvert advert) {
        if (advert == null) {
            return null;
        }
        AdObject adObject = ((AdvertData) advert).getAdObject();
        if (adObject == null || !adObject.isStructAvalid()) {
            return null;
        }
        if (adObject instanceof RewardedVideoAdObject) {
            if (!TextUtils.isEmpty(((RewardedVideoAdObject) adObject).getVideo().getUrl())) {
                return ((RewardedVideoAdObject) adObject).getVideo().getUrl();
            }
        } else if (adObject instanceof RewardedVideo1AdObject) {
            if (!TextUtils.isEmpty(((RewardedVideo1AdObject) adObject).getVideo().getUrl())) {
                return ((RewardedVideo1AdObject) adObject).getVideo().getUrl();
            }
        } else if (adObject instanceof RewardedVideo2AdObject) {
            if (!TextUtils.isEmpty(((RewardedVideo2AdObject) adObject).getVideo().getUrl())) {
                return ((RewardedVideo2AdObject) adObject).getVideo().getUrl();
            }
        } else if (adObject instanceof RewardedVideo3AdObject) {
            if (!TextUtils.isEmpty(((RewardedVideo3AdObject) adObject).getVideo().getUrl())) {
                return ((RewardedVideo3AdObject) adObject).getVideo().getUrl();
            }
        } else if (adObject instanceof RewardedVideo4AdObject) {
            if (!TextUtils.isEmpty(((RewardedVideo4AdObject) adObject).getVideo().getUrl())) {
                return ((RewardedVideo4AdObject) adObject).getVideo().getUrl();
            }
        }
        return null;
    }

    /**
     * Builds a Single source that copies the stream into tmpPath in 8 KiB chunks and emits the
     * file. Disposal stops the copy between chunks and suppresses the emission. Both streams are
     * closed on every path, and failures while closing are ignored.
     */
    public static SingleOnSubscribe<File> stream2File(InputStream in, String tmpPath) {
        return new SingleOnSubscribe<File>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull SingleEmitter<File> emitter){
                File tmpFile = new File(tmpPath);
                OutputStream out = null;
                try {
                    out = new FileOutputStream(tmpFile);
                    byte[] buf = new byte[8 * 1024];
                    int len;
                    // Checking isDisposed before each read lets an abandoned download stop without
                    // reading the rest of the body.
                    while (!emitter.isDisposed() && (len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();

                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(tmpFile);
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
    }

    /**
     * True from the moment a download is requested until it is dispatched, even if every callback
     * has been removed in the meantime.
     */
    public boolean isSspDownloading(SspAdvert advert) {
        String url = getSspAssetUrl(advert);
        if (url == null) {
            return false;
        }
        return pendingCallbacks.containsKey(url);
    }

    public void downloadSspAdvert(Context context, SspAdvert advert, SspAssetLoadCallback callback) {
        downloadSspAdvert(context, advert, getSspAssetUrl(advert), callback);
    }

    /**
     * A null or invalid URL returns without ever invoking the callback.
     */
    public void downloadSspAdvert(Context context, SspAdvert advert, String urlString, SspAssetLoadCallback callback) {
        if (urlString == null || !URLUtil.isValidUrl(urlString)) {
            return;
        }
        List<SspAssetLoadCallback> callbacks;
        if (pendingCallbacks.containsKey(urlString)) {
            // Already downloading: only register the callback.
            if (callback != null) {
                callbacks = pendingCallbacks.get(urlString);
                // A download started without a callback stored null, so the list is created on the
                // first late registration.
                if (callbacks == null) {
                    callbacks = new CopyOnWriteArrayList<>();
                }
                // The same callback object is registered at most once per URL.
                if (!callbacks.contains(callback)) {
                    callbacks.add(callback);
                }
                pendingCallbacks.put(urlString, callbacks);
            }
        } else {
            callbacks = null;
            if (callback != null) {
                callbacks = new CopyOnWriteArrayList<>();
                callbacks.add(callback);
            }
            // The key must be put before startDownload, because a cache hit dispatches
            // synchronously inside it and removes the entry again. Putting it afterwards would
            // leave an entry nothing removes, so every later request would only register a
            // callback and never download.
            pendingCallbacks.put(urlString, callbacks);
            startDownload(context, advert, urlString);
        }
    }

    /**
     * Detaches one callback but leaves the URL's entry, so the download continues and
     * isSspDownloading still reports true.
     */
    public void removeCallback(SspAdvert advert, SspAssetLoadCallback callback) {
        String url = getSspAssetUrl(advert);
        if (url == null || !URLUtil.isValidUrl(url)) {
            return;
        }
        if (!pendingCallbacks.containsKey(url)) return;

        List<SspAssetLoadCallback> callbacks = pendingCallbacks.get(url);
        if (callbacks != null) {
            boolean success = callbacks.remove(callback);
        }
    }

    /**
     * Runs on the main thread for network results, but on the caller's thread for cache hits found
     * in startDownload. The copy-on-write lists built by downloadSspAdvert let a callback remove
     * itself during notification.
     */
    public final void dispatchSuccess(String urlString, String localPath) {
        List<SspAssetLoadCallback> callbacks = pendingCallbacks.get(urlString);
        if (null != callbacks) {
            for (SspAssetLoadCallback callback: callbacks) {
                callback.onSuccess(urlString, localPath);
            }
        }
        pendingCallbacks.remove(urlString);
    }

    public final void dispatchError(String urlString) {
        List<SspAssetLoadCallback> callbacks = pendingCallbacks.get(urlString);
        if (null != callbacks) {
            for (SspAssetLoadCallback callback: callbacks) {
                callback.onError(urlString);
            }
        }
        pendingCallbacks.remove(urlString);
    }

    /**
     * Call this only after the URL is in pendingCallbacks, since every exit path ends in a
     * dispatch that removes it.
     */
    public final void startDownload(Context context, SspAdvert advert, final String urlString) {
        URLDiskCache urlDiskCache = URLDiskCache.getInstance(context);

        File cachedFile = urlDiskCache.loadCacheFile(urlString);
        if (cachedFile != null) {
            dispatchSuccess(urlString, cachedFile.getAbsolutePath());
            return;
        }

        // URLs that pass isValidUrl but are not http or https cannot be fetched, so they fail at
        // once and record no statistic.
        if (!URLUtil.isNetworkUrl(urlString)) {
            Log.e("SspAssetCache", "invalid url: " + urlString);
            dispatchError(urlString);
            return;
        }

        final String cacheDir = urlDiskCache.getCacheDir();
        // Example: if the URL's hashCode is 255 and the extension helper returns .mp4, the name is
        // ff.mp4 and the temp file is ff.mp4.tmp in the cache directory.
        String filename = URLDiskCache.convertUrlToFilename(urlString);
        filename += ".tmp";
        final String tmpPath = new File(cacheDir, filename).getAbsolutePath();

        final long startTimeMs = System.currentTimeMillis();
        SspAssetLoadStat.ResultInfo resultInfo = new SspAssetLoadStat.ResultInfo();
        resultInfo.url = urlString;
        resultInfo.network = NetworkUtils.getNetworkType(context);

        Single.create(HttpObservables.getStream(urlString))
            .subscribeOn(Schedulers.io())
            .flatMap(new Function<Http.HttpResult<InputStream>, SingleSource<File>>() {
                @Override
                public SingleSource<File> apply(@io.reactivex.annotations.NonNull Http.HttpResult<InputStream> result){
                    // Any status other than 200, including redirects, becomes an error.
                    if (result.code == 200) {
                        // Write to a temp file, then move it into the cache.
                        return Single.create(stream2File(result.data, tmpPath))
                                .map(file -> {
                                    // setURLDownloaded returns null when the rename fails. RxJava
                                    // 2 turns a null from map into a NullPointerException, which
                                    // reaches the error handler below and deletes the temp file.
                                    return urlDiskCache.setURLDownloaded(urlString, file);
                                })
                                .subscribeOn(Schedulers.io());
                    } else {
                        return Single.error(new Throwable(""));
                    }
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(file -> {
                if (file.exists()) {
                    dispatchSuccess(urlString, file.getAbsolutePath());
                } else {
                    dispatchError(urlString);
                }

                resultInfo.success = file.exists();
                // usedMs covers both the request and the file write, measured until the result
                // reaches the main thread.
                resultInfo.usedMs = System.currentTimeMillis() - startTimeMs;
                SspAssetLoadStat eventStat = new SspAssetLoadStat(new SspAssetLoadStat.SspAssetLoadInfo(new SspAdStat.OrderInfo(advert), resultInfo));
                StatsHelper.asyncInsertStat(eventStat);
            }, throwable -> {
                // Deleting the partial temp file keeps failed data out of the cache directory,
                // where it would count toward freeCache's size limit.
                File file = new File(tmpPath);
                if (file.exists()) {
                    file.delete();
                }
                dispatchError(urlString);

                resultInfo.success = false;
                resultInfo.usedMs = System.currentTimeMillis() - startTimeMs;
                SspAssetLoadStat eventStat = new SspAssetLoadStat(new SspAssetLoadStat.SspAssetLoadInfo(new SspAdStat.OrderInfo(advert), resultInfo));
                StatsHelper.asyncInsertStat(eventStat);
            });
    }
}
