/*
 * Downloads a URL's content into the cache directory once, even when several callers ask for it,
 * and reports the file path to every callback registered for that URL. download() records the URL
 * in downloadCallbacks and calls startDownload(), which answers from the cache, rejects
 * non-network URLs, or runs an RxJava chain that copies the HTTP body through streamToFile() into
 * a temp file and hands it to CacheDirectory.saveFile(). notifySuccess() and notifyError() end
 * each attempt by calling the callbacks and removing the URL's entry, which is what
 * isDownloading() reads.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.webkit.URLUtil;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.fenreria.sdk.core.AdLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager {
    private static final String TAG = "DownloadManager";

    private static DownloadManager instance;
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }
    private DownloadManager() {}

    /*
    * download failed
    * */
    private void notifyError(final String adSourceUrl) {

        // Calls onError on each registered callback, then removes the entry so isDownloading()
        // turns false and the next download() for this URL starts a fresh attempt.
        List<DownloadCallback> callbacks = downloadCallbacks.get(adSourceUrl);
        if (callbacks != null) {
            for (DownloadCallback callback : callbacks) {
                callback.onError(adSourceUrl);
            }
        }

        downloadCallbacks.remove(adSourceUrl);
    }

    private void notifySuccess(final String adSourceUrl, final String absolutePath) {
        // Same sequence as notifyError(), passing the final file path; the entry is removed even
        // when no callback was registered.
        List<DownloadCallback> callbacks = downloadCallbacks.get(adSourceUrl);
        if (callbacks != null) {
            for (DownloadCallback callback : callbacks) {
                callback.onSuccess(adSourceUrl, absolutePath);
            }
        }

        downloadCallbacks.remove(adSourceUrl);
    }

    /**
     * Keyed by URL; a key's presence marks a download in progress. The value is null when the
     * first caller gave no callback, otherwise a CopyOnWriteArrayList whose loops iterate a
     * snapshot.
     */
    private final Map<String, List<DownloadCallback>> downloadCallbacks = new HashMap<>();

    public static SingleOnSubscribe<File> streamToFile(final InputStream inputStream, final String tempPath) {

        // Copies the stream to tempPath in 8 KB chunks and emits the written file; both streams
        // are closed in finally whatever the outcome.
        return new SingleOnSubscribe<File>(){

            @Override
            public void subscribe(@NonNull SingleEmitter<File> emitter) {
                OutputStream outputStream = null;
                File tempFile = new File(tempPath);

                try {
                    outputStream = new FileOutputStream(tempFile);
                    int read;
                    byte[] bytes = new byte[8192];
                    // Disposal is checked before each read, so a cancelled subscription stops
                    // copying and leaves a partial file behind.
                    while (!emitter.isDisposed() && (read = inputStream.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, read);
                    }

                    outputStream.flush();

                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(tempFile);
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {}

                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

        };

    }

    private void startDownload(final Context context, final String adSourceUrl) {

        CacheDirectory cacheDirectory = CacheDirectory.getInstance(context);

        File cachedFile = cacheDirectory.getCachedFile(adSourceUrl);
        if (cachedFile != null) {
            notifySuccess(adSourceUrl, cachedFile.getAbsolutePath());
            return;
        }

        // download() only checks URLUtil.isValidUrl, which also accepts non-network schemes; for
        // example a file: URL passes there and ends here in onError.
        if (!URLUtil.isNetworkUrl(adSourceUrl)) {
            AdLog.logError(TAG, "invalid url: " + adSourceUrl);
            notifyError(adSourceUrl);
            return;
        }

        String cachedAdFilename = CacheDirectory.getFileName(adSourceUrl) + ".tmp";
        File tempFile = new File(cacheDirectory.getCacheDirPath(), cachedAdFilename);
        final String tempPath = tempFile.getAbsolutePath();

        // The request and the copy run on the IO scheduler; results are observed on the main
        // thread, so for network downloads the callbacks and the map updates in
        // notifySuccess()/notifyError() run there.
        Single.create(HttpRequests.createStreamRequest(adSourceUrl))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<HttpClient.HttpResponse<InputStream>, SingleSource<File>>() {
                    @Override
                    public SingleSource<File> apply(@NonNull HttpClient.HttpResponse<InputStream> response) {
                        // Any status other than 200 closes the response stream and becomes an
                        // error, which deletes the temp file in the error handler below.
                        if (response.statusCode == 200) {
                            return Single.create(streamToFile(response.body, tempPath))
                                    .map((input)-> {
                                        return cacheDirectory.saveFile(adSourceUrl, input);
                                    })
                                    .subscribeOn(Schedulers.io());
                        } else {
                            StreamUtils.closeQuietly(response.body);
                            return Single.error(new Throwable(""));
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) {
                        if (file.exists()) {
                            notifySuccess(adSourceUrl, file.getAbsolutePath());
                        } else {
                            notifyError(adSourceUrl);
                        }
                    }
                }, (throwable) -> {
                    // Any failure, including a non-200 status or a copy error, removes the partial
                    // temp file before notifying.
                    File partialFile = new File(tempPath);
                    if (partialFile.exists()) partialFile.delete();

                    notifyError(adSourceUrl);
                });

    }

    public boolean isDownloading(String adSourceUrl) {
        if (adSourceUrl == null) return false;
        return downloadCallbacks.containsKey(adSourceUrl);
    }

    public void download(final Context context, final String adSourceUrl, DownloadManager.DownloadCallback callback) {

        // Null or invalid URLs are dropped silently: no entry is created and the callback is never
        // called.
        if (adSourceUrl == null || !URLUtil.isValidUrl(adSourceUrl)) {
            return;
        }

        // Already in progress: the callback joins the running attempt, added only once even if
        // passed twice, and no second request starts.
        if (downloadCallbacks.containsKey(adSourceUrl)) {

            if (callback != null) {
                List<DownloadCallback> callbacks = downloadCallbacks.get(adSourceUrl);
                if (callbacks == null) {
                    // The entry may hold null when the first caller had no callback, so a list is
                    // created here and stored back.
                    callbacks = new CopyOnWriteArrayList<>();
                }

                if (!callbacks.contains(callback)) callbacks.add(callback);
                downloadCallbacks.put(adSourceUrl, callbacks);
            }

            return;
        }

        List<DownloadCallback> callbacks = null;
        if (callback != null) {
            callbacks = new CopyOnWriteArrayList<>();
            callbacks.add(callback);
        }

        // The entry is stored even with a null list so isDownloading() reports true and later
        // callers join this attempt.
        downloadCallbacks.put(adSourceUrl, callbacks);

        // On a cache hit or a non-network URL, the callback runs and the entry is removed before
        // this method returns.
        startDownload(context, adSourceUrl);
    }

    /**
     * Only detaches the callback; the download keeps running and its entry stays, so
     * isDownloading() is still true.
     */
    public void removeCallback(final String adSourceUrl, DownloadCallback callback) {

        if (adSourceUrl == null || !URLUtil.isValidUrl(adSourceUrl)) {
            return;
        }

        if (!downloadCallbacks.containsKey(adSourceUrl)) {
            return;
        }

        List<DownloadCallback> callbacks = downloadCallbacks.get(adSourceUrl);
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    public interface DownloadCallback {

        void onSuccess(String adSourceUrl, String absolutePath);
        void onError(String adSourceUrl);
    }

}
