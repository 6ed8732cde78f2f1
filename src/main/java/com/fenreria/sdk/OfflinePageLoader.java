/*
 * Downloads a web page and the images, scripts, stylesheets and CSS background images it names
 * into a disk cache, and records each one in an OfflineConfig that is saved when the run
 * completes. loadOffline builds one RxJava chain. fetchHtml gets the page bytes on an IO thread
 * and parseHtmlResources lists its URLs. RecordStarter adds a record for each URL, ResourceLoader
 * calls getOfflineResourcePath to fetch or reuse a cached copy, stylesheets are scanned by
 * parseCssUrls for more URLs, and RecordFinisher stores each resulting path. The config field and
 * the usedCache flag are shared across these steps, so config must exist before fetchHtml runs.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class OfflinePageLoader {
    static final String TAG = "OfflinePageLoader";
    private final Context context;
    private final OfflineConfigManager recordStore;
    private final DiskResourceCache cacheStore;
    private final OfflineFetcher httpClient;

    /**
     * Package-private so the Record* steps can add and update entries through loader.config. It is
     * replaced on each loadOffline call, written by fetchHtml and loadFromCache on an IO thread,
     * and written by the record steps on the Android main thread.
     */
    OfflineConfig config;

    /**
     * Read only by the log format strings in loadOffline's callbacks; the callbacks themselves
     * pass the loadOffline parameter to the listener.
     */
    private String pageUrl;
    private Callback listener;
    /**
     * Set by fetchHtml whenever the page came from the disk cache; getOfflineResourcePath then
     * returns any cached resource file without checking expiry. Every assignment here sets it to
     * true.
     */
    private boolean usedCache = false;

    /**
     * Called on the Android main thread after observeOn. loadOffline passes null as html in both
     * onSuccess calls, and reports success after an error if a cached file for the page exists.
     */
    public interface Callback {
        void onSuccess(String pageUrl, String html);
        void onFailure(String pageUrl);
    }

    /**
     * The loader is created in the Builder constructor, so every build call returns that same
     * instance, and a setListener call made after build still changes it.
     */
    public static class Builder {
        private final OfflinePageLoader instance;

        public Builder(Context context, OfflineConfigManager recordStore, OfflineFetcher httpClient, DiskResourceCache cacheStore) {
            instance = new OfflinePageLoader(context, recordStore, httpClient, cacheStore);
        }

        public Builder setListener(Callback listener) {
            instance.listener = listener;
            return this;
        }

        public OfflinePageLoader build() {
            return instance;
        }
    }

    public OfflinePageLoader(Context context, OfflineConfigManager recordStore, OfflineFetcher httpClient, DiskResourceCache cacheStore) {
        this.context = context;
        this.recordStore = recordStore;
        this.httpClient = httpClient;
        this.cacheStore = cacheStore;
    }

    /**
     * Returns the page bytes, or null when neither cache nor network produced any. An unexpired
     * cache entry is preferred; otherwise the network is asked, with the cache as fallback when no
     * response arrives. Each path that returns bytes also sets config's html record, and each
     * cache hit sets usedCache.
     */
    private byte[] fetchHtml(String pageUrl) {
        if (!cacheStore.isExpired(pageUrl)) {
            byte[] cached = loadFromCache(pageUrl);
            if (cached != null) {
                usedCache = true;
                return cached;
            }
        }

        // Reached when the entry is expired or its file could not be found or read.
        HttpResponse response = httpClient.fetchHtml(context, pageUrl, null, 10000L);
        // No response at all, so the cache is used even if expired.
        if (response == null) {
            byte[] cached = loadFromCache(pageUrl);
            if (cached != null) {
                usedCache = true;
            }
            return cached;
        }

        try {
            Map<String, List<String>> headers = response.getHeaders();
            int statusCode = response.getStatusCode();
            // For 304, loadFromCache has just replaced config's html record when it finds the
            // file, so getHtml below returns that new record before its update time is set. The
            // response headers are stored with the cached entry.
            if (statusCode == 304) {
                byte[] cached = loadFromCache(pageUrl);
                if (cached != null) {  // html缓存时可认为已更新
                    usedCache = true;
                    cacheStore.saveHeaders(pageUrl, headers);
                    config.getHtml().setUpdateTime(System.currentTimeMillis());
                }
                return cached;
            } else if (statusCode >= 200 && statusCode < 300) {
                byte[] data = null;
                try {
                    data = response.getBytes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (data == null) {
                    return null;
                }
                cacheStore.saveHeaders(pageUrl, headers);
                String cachePath = cacheStore.saveBytes(pageUrl, data);

                // Unlike the record built in loadFromCache, this one carries response and update
                // times, and its path is whatever saveBytes returned.
                OfflineConfig.AssetConfig assetRecord = new OfflineConfig.AssetConfig();
                assetRecord.setUrl(pageUrl);
                assetRecord.setPath(cachePath);
                assetRecord.setResponseTime(System.currentTimeMillis());
                assetRecord.setUpdateTime(System.currentTimeMillis());
                config.setHtml(assetRecord);

                return data;
            } else {
                return null;
            }
        } finally {
            response.close();
        }
    }

    /**
     * Builds a new ResourceLoader on each call, holding this loader, so its loads run
     * getOfflineResourcePath on IoScheduler's scheduler.
     */
    private Function<String, ObservableSource<String[]>> createResourceLoader() {
        return new ResourceLoader(this);
    }

    // 返回绝对路径
    final String getOfflineResourcePath(String url) {
        // Follows the same order as fetchHtml. Once the page came from cache, any cached file is
        // used even if expired; else an unexpired one; else the network, falling back to the cache
        // when there is no response. A null result travels on as the path in the {url, path} pair.
        if (usedCache) {
            File file = cacheStore.getCachedFile(url);
            String path = file != null ? file.getAbsolutePath() : null;
            if (path != null) {
                return path;
            }
        }
        if (!cacheStore.isExpired(url)) {
            File file = cacheStore.getCachedFile(url);
            String path = file != null ? file.getAbsolutePath() : null;
            if (path != null) {
                return path;
            }
        }

        // Runs on a ResourceLoader IO thread, and flatMap can run loads for different URLs at the
        // same time.
        HttpResponse response = httpClient.fetchResource(context, url, null, 8000L);
        if (response == null) {
            File file = cacheStore.getCachedFile(url);
            String path = file != null ? file.getAbsolutePath() : null;
            if (file == null) {
                Log.e(TAG, "offlineResource error: response error, cache not found.");
            }
            return path;
        }

        try {
            Map<String, List<String>> headers = response.getHeaders();
            int statusCode = response.getStatusCode();
            // A 304 with no cached file logs an error and returns null rather than fetching again.
            if (statusCode == 304) {
                File file = cacheStore.getCachedFile(url);
                String path = file != null ? file.getAbsolutePath() : null;
                if (path != null) {
                    cacheStore.saveHeaders(url, headers);
                } else {
                    Log.e(TAG, "offlineResource error: response 304, cache not found.");
                }
                return path;
            } else if (statusCode >= 200 && statusCode < 300) {
                byte[] data = null;
                try {
                    data = response.getBytes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (data == null) {
                    return null;
                }
                // Headers are stored first, then the path that saveBytes returns becomes the
                // result.
                cacheStore.saveHeaders(url, headers);
                return cacheStore.saveBytes(url, data);
            } else {
                return null;
            }
        } finally {
            response.close();
        }
    }

    /**
     * Reads the whole cached page file. The html record is replaced with a URL-and-path record,
     * without times, before the read. It therefore stays set even when the read fails and null is
     * returned.
     */
    private byte[] loadFromCache(String pageUrl) {
        File file = cacheStore.findCacheFile(pageUrl);
        if (file == null) {
            return null;
        }
        OfflineConfig.AssetConfig assetRecord = new OfflineConfig.AssetConfig();
        assetRecord.setUrl(pageUrl);
        assetRecord.setPath(file.getPath());
        config.setHtml(assetRecord);

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            return StreamUtils.readBytes(stream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // A close failure is ignored, because the returned bytes or null are already decided.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * An unreadable file yields an empty set. For `background: url("img/a.png")` the group
     * captures `"img/a.png"` with its quotes, which resolveResourceUrl strips; it stops at the
     * first closing bracket. Relative URLs are joined to the stylesheet's URL, as CSS does.
     */
    private static Set<String> parseCssUrls(String cssUrl, String cssPath) {
        FileInputStream stream = null;
        String cssText = null;
        try {
            stream = new FileInputStream(cssPath);
            cssText = StreamUtils.readStringByName(stream, "utf-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Set<String> set = new HashSet<>();
        if (cssText == null) {
            return set;
        }
        // Only a url() right after the colon matches. `background: #fff url(a.png)` is skipped, as
        // is `background : url(a.png)` with a space before the colon. Repeated URLs collapse in
        // the set.
        String regex = "background(?:-image)?:\\s*url\\(([^)]+)\\)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(cssText);
        while (matcher.find()) {
            // 获取匹配项
            String url = matcher.group(1);
            if (url == null || url.length() <= 0) {
                continue;
            }
            String matchUrl = resolveResourceUrl(cssUrl, url);
            if (matchUrl != null) {
                set.add(matchUrl);
            }
        }
        return set;
    }

    /**
     * Lists the URLs a page refers to, resolved against pageUrl and deduplicated. ignoreTags names
     * tags to skip, and only the exact lowercase names img, link, script and style are checked. If
     * bytesToString throws, the result is an empty set.
     */
    public static Set<String> parseHtmlResources(final String pageUrl, byte[] data, String[] ignoreTags) {
        final Set<String> ignores = new HashSet<>();
        if (ignoreTags != null && ignoreTags.length > 0) {
            ignores.addAll(Arrays.asList(ignoreTags));
        }
        final Set<String> set = new HashSet<>();
        String html = null;
        try {
            html = StreamUtils.bytesToString(data, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (html != null) {
            final boolean allowImg = !ignores.contains("img");
            final boolean allowLink = !ignores.contains("link");
            final boolean allowScript = !ignores.contains("script");
            final boolean allowStyle = !ignores.contains("style");

            HtmlTagFilter.fromHtml(html, new HtmlTagFilter.TagInterceptor() {
                @Override
                public boolean intercept(boolean isStart, String localName, Editable text, Attributes attributes) {
                    String url = null;
                    if (isStart) {
                        if ("img".equals(localName) && allowImg) {
                            url = HtmlTagFilter.getAttributeValue(attributes, "src");
                        } else if ("link".equals(localName) && allowLink) {
                            url = HtmlTagFilter.getAttributeValue(attributes, "href");
                        } else if ("script".equals(localName) && allowScript || "style".equals(localName) && allowStyle) {
                            url = HtmlTagFilter.getAttributeValue(attributes, "src");
                        }
                    }
                    // End tags and tags not handled above leave url null, so nothing is added.
                    if (url != null) {
                        String matchUrl = resolveResourceUrl(pageUrl, url);
                        if (matchUrl != null) {
                            set.add(matchUrl);
                        }
                    }
                    return false;
                }
            });
        }
        return set;
    }

    /**
     * Quotes, backslashes and spaces are removed, so `"img/a.png"` and `'img/a.png'` become
     * img/a.png. data: URIs are not fetched and give null.
     */
    private static String resolveResourceUrl(String pageUrl, String url) {
        String matchUrl = url.replaceAll("[\"']", "")
                .replace('\\', ' ')
                .replaceAll(" ", "");
        if (TextUtils.isEmpty(url)) {
            return null;
        } else if (matchUrl.startsWith("data:")) {
            return null;
        }
        return joinUrl(pageUrl, matchUrl);
    }

    private static String joinUrl(String startsUrl, String extraUrl) {
        String resultUrl;
        if (extraUrl.startsWith("/")) {  // "/xxx"
            String origin = UrlUtils.getOrigin(startsUrl);
            resultUrl = origin + extraUrl;
        } else if (extraUrl.startsWith("http")) {  // "http://xxx"
            resultUrl = extraUrl;
        } else {  // "xxx"
            int start = startsUrl.lastIndexOf("/");
            if (start > 0 && start <= startsUrl.length()) {
                // With no path ("https://host") the slash found is the scheme's, so "/" is added.
                String origin = start == startsUrl.indexOf("//") + 1 ? startsUrl + "/" : startsUrl.substring(0, start + 1);
                resultUrl = origin + extraUrl;
            } else {
                // When startsUrl has no slash, or only one at index 0, extraUrl is returned
                // unjoined.
                return extraUrl;
            }
        }
        return resultUrl;
    }

    // 开始加载
    public void loadOffline(final String pageUrl, final String[] ignoreTags) {
        // Each call starts its own asynchronous chain and returns at once; the Callback fires
        // later. The config built below keeps the page URL with its query removed.
        this.pageUrl = pageUrl;
        // Captured now for the error handler, which looks for the page's cached file in this
        // directory.
        final String cacheDir = OfflineWebCache.getCacheDirectory(context);
        final long startTime = System.currentTimeMillis();
        // 2.解析URL里的资源列表
        config = new OfflineConfig();
        config.setHtmlUrl(UrlUtils.stripQuery(pageUrl));
        // Emits the page bytes once or fails. After onError the emitter is disposed, so the
        // following onComplete has no effect.
        Observable.create(new ObservableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(ObservableEmitter<byte[]> emitter) {
                byte[] data = fetchHtml(pageUrl);
                if (data != null) {
                    emitter.onNext(data);
                } else {
                    emitter.onError(new IOException("html null"));
                }
                emitter.onComplete();
            }
        })
                .subscribeOn(IoScheduler.getScheduler())
                .flatMap(new Function<byte[], ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(@NonNull byte[] html) {
                        // Each URL becomes its own item, so RecordStarter and ResourceLoader
                        // handle them one by one, and the loads can overlap.
                        Set<String> resources = parseHtmlResources(pageUrl, html, ignoreTags);
                        // 3.同步被被爬资源的记录到资源库
                        return Observable.fromArray(resources.toArray(new String[0]));
                    }
                }).flatMap(new RecordStarter(this))
                .flatMap(createResourceLoader())  // 请求HTTP, 然后写入缓存
                .flatMap(new Function<String[], ObservableSource<String[]>>() {
                    @Override
                    public ObservableSource<String[]> apply(@NonNull String[] result) {
                        // result is {url, path}; path is null when the load produced no file.
                        String resourceUrl = result[0];
                        String path = result[1];
                        // Only a stylesheet that got a path is scanned. The check is
                        // case-sensitive, so a URL such as a.css?v=1 is not scanned. URLs found
                        // inside go straight to createResourceLoader and skip RecordStarter, so
                        // each gets an entry only from RecordFinisher's upsert, and only when it
                        // has a path.
                        if (resourceUrl.endsWith(".css") && path != null) {
                            Set<String> resources = parseCssUrls(resourceUrl, path);
                            if (resources.size() > 0) {
                                Observable<String[]> more = Observable.fromArray(resources.toArray(new String[0]))
                                        .flatMap(createResourceLoader());
                                // The stylesheet's own result is emitted together with its images,
                                // so RecordFinisher records it too.
                                return Observable.just(result).mergeWith(more);
                            }
                        }
                        return Observable.just(result);
                    }
                }).flatMap(new RecordFinisher(this))
                .observeOn(AndroidSchedulers.mainThread())  // 指定观察者回调的线程(非create方法中的线程)
                .subscribe(new Consumer<String[]>() {
                    @Override
                    public void accept(String[] result) {
                        // A loaded resource needs nothing more; the config is saved on completion.
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Any error ends the whole chain, whether from a failed page fetch or a
                        // later step, and the config is not saved. Success is still reported if a
                        // cached file for the page exists.
                        boolean htmlSuccess = false;
                        if (OfflineWebCache.findCachedFile(cacheDir, pageUrl, true) != null) {
                            htmlSuccess = true;
                        }
                        String format = "handle, done offline html: %s, htmlSuccess: %s, success: %s, used: %dms";
                        String.format(format, OfflinePageLoader.this.pageUrl, String.valueOf(htmlSuccess), false, (System.currentTimeMillis() - startTime));
                        if (htmlSuccess) {
                            if (listener != null) {
                                listener.onSuccess(pageUrl, null);
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(pageUrl);
                            }
                        }
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        String format = "handle, done offline html: %s, htmlSuccess: %s, success: %s, used: %dms";
                        String.format(format, OfflinePageLoader.this.pageUrl, true, true, (System.currentTimeMillis() - startTime));
                        // Reached once every page and resource item has passed RecordFinisher;
                        // only here is the collected config saved, before the listener is told.
                        recordStore.saveConfig(config);
                        if (listener != null) {
                            listener.onSuccess(pageUrl, null);
                        }
                    }
                });
    }
}
