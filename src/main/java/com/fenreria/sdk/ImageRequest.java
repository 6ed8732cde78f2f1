/*
 * Fetches an image for a URL as an RxJava chain. start() concatenates a disk-cache source with a
 * download source, takes the first decoded value and hands it to the target view and the callback
 * on the main thread. The download writes to a temporary file next to the cache and decodes it,
 * and only after a successful decode commits it to the cache on one shared thread. The
 * ImageDecoder does both decoding and display, so T is whatever that decoder produces.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads one image by URL from the disk cache or the network and decodes it with the given loader.
 * The view is held weakly, so the request never keeps it alive; the callback is held until the
 * load ends, as callers often pass one they keep nowhere else.
 */
public final class ImageRequest<T> {

    /**
     * Shared by all instances and read and incremented only under the ImageRequest class lock, so
     * concurrent requests draw different temp suffixes.
     */
    private static int requestCounter = 0;

    /**
     * One thread shared by every instance, used for the cache-commit step in downloadAndCache, so
     * commits from different requests never run at the same time.
     */
    private static final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();

    /**
     * Holds the application context rather than the one passed in, so a request never keeps an
     * activity alive.
     */
    private final Context appContext;

    private final String url;
    private final int width;
    private final int height;
    private final ImageDecoder<T> decoder;

    /**
     * Both fields are read when the result arrives, not when start() runs, so setTarget and
     * setCallback still take effect before delivery.
     */
    private WeakReference<ImageView> targetView;
    private Callback<T> callback;

    public ImageRequest(Context context, String url, int width, int height, ImageDecoder<T> decoder) {
        this.appContext = context.getApplicationContext();
        this.url = url;
        this.width = width;
        this.height = height;
        this.decoder = decoder;
    }

    /**
     * Runs on the main thread, since start() observes there. A view that has been collected is
     * skipped.
     */
    private void deliver(T result) {
        if (targetView != null) {
            ImageView target = targetView.get();
            if (target != null) {
                decoder.display(target, result);
            }
        }
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    private void reportError(Throwable error) {
        error.printStackTrace();
        // On failure the target view is left untouched and only the callback is told.
        if (callback != null) {
            callback.onFailure();
        }
    }

    /**
     * Emits nothing when no cached file exists or the decoder returns null, so the concat in
     * start() falls through to the download.
     */
    private Observable<T> loadFromCache(final String url) {
        return Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<File> emitter) {
                CacheDirectory cache = CacheDirectory.getInstance(appContext);
                String cacheName = CacheDirectory.getFileName(url);
                File cachePath = new File(cache.getCacheDirPath(), cacheName);
                if (cachePath.exists()) {
                    emitter.onNext(cachePath);
                }
                emitter.onComplete();
            }
        }).flatMap(new Function<File, ObservableSource<T>>() {
            @Override
            public ObservableSource<T> apply(File file) {
                return Observable.create(createDecodeSource(appContext, file, width, height));
            }
        })
                .subscribeOn(Schedulers.io());
    }

    private Observable<T> downloadAndCache(String url) {
        CacheDirectory cacheDir = CacheDirectory.getInstance(appContext);

        final String tempName;
        synchronized (ImageRequest.class) {
            // The suffix is the counter modulo 100 in two digits. The 7th request gives ".07.tmp"
            // and the 100th gives ".00.tmp", so names repeat after 100 requests.
            tempName = String.format(Locale.ENGLISH, ".%02d.tmp", ++requestCounter % 100);
        }
        String cacheTemp = CacheDirectory.getFileName(url) + tempName;
        String cacheTempName = new File(cacheDir.getCacheDirPath(), cacheTemp).getAbsolutePath();

        // This chain is built when start() runs, which advances the counter even on a cache hit,
        // but concat subscribes to it only after the cache source completes without a value.
        return Single.create(HttpRequests.createStreamRequest(url))
                .subscribeOn(Schedulers.io())
                .toObservable()
                .flatMap(new Function<HttpClient.HttpResponse, ObservableSource<File>>() {
                    @Override
                    public ObservableSource<File> apply(HttpClient.HttpResponse response) {
                        // A non-200 status closes the response stream and completes empty, so
                        // firstOrError fails with NoSuchElementException and the callback gets
                        // onFailure.
                        if (response.statusCode == HttpURLConnection.HTTP_OK) {
                            return Single.create(DownloadManager.streamToFile((InputStream) response.body, cacheTempName))
                                    .subscribeOn(Schedulers.io())
                                    .toObservable();
                        } else {
                            StreamUtils.closeQuietly((InputStream) response.body);
                            return Observable.empty();
                        }
                    }
                })
                .flatMap(new Function<File, ObservableSource<T>>() {
                    @Override
                    public ObservableSource<T> apply(File file) {
                        return Observable.create(createDecodeSource(appContext, file, width, height));
                    }
                })
                .observeOn(Schedulers.from(decodeExecutor))
                .doOnNext(new Consumer<T>() {
                    @Override
                    public void accept(T t) {
                        // keep the download unless a cached file of the same size already exists
                        File temp = new File(cacheTempName);
                        if (!temp.exists()) {
                            return;
                        }
                        File old = cacheDir.getCachedFile(url);
                        // Equal byte length counts as the same image. A 2048-byte download next to
                        // a 2048-byte cached file is deleted; otherwise saveFile stores it for the
                        // URL.
                        if (old != null && old.length() == temp.length()) {
                            Log.w("FenreRia", "save image, already exists.");
                            temp.delete();
                        } else {
                            cacheDir.saveFile(url, new File(cacheTempName));
                        }
                    }
                });
    }

    private ObservableOnSubscribe<T> createDecodeSource(final Context context, final File file, final int width, final int height) {
        return new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<T> emitter) {
                // An exception thrown by the decoder reaches the emitter as an error, and a null
                // result counts as no image and just completes.
                T result = decoder.decodeFile(context, file, width, height);
                if (result != null) {
                    emitter.onNext(result);
                }
                emitter.onComplete();
            }
        };
    }

    public void setTarget(ImageView view) {
        targetView = new WeakReference<>(view);
    }

    public void setCallback(Callback<T> callback) {
        this.callback = callback;
    }

    public Cancelable start() {
        // try the disk cache first, then fall back to downloading
        Disposable request = Observable.concat(
                loadFromCache(url).onErrorResumeNext(new Function<Throwable, ObservableSource<? extends T>>() {
                    @Override
                    public ObservableSource<? extends T> apply(Throwable error) {
                        // Swallows cache errors, so an unreadable cached file falls back to the
                        // download instead of failing the request.
                        return Observable.empty();
                    }
                }),
                downloadAndCache(url)
        ).firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<T>() {
                    @Override
                    public void accept(T t) {
                        // firstOrError takes the first image and disposes the rest, so a cache hit
                        // never starts the download.
                        deliver(t);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        reportError(error);
                    }
                });
        // The returned handle wraps the subscription of the whole chain.
        return new DisposableCancellable(request);
    }
}
