/*
 * Loads and caches one VAST ad for a fixed URL and size, sharing a single parse among all callers
 * who ask while it runs. The parse runs on the IO scheduler and its outcome arrives on the Android
 * main thread, where the queued listeners are drained. A success is cached so that later loads
 * answer at once, while a failure leaves no result so that the next load parses again.
 */
package com.fenreria.sdk;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedList;
import java.util.List;

public class VastLoader {
    private String url;
    private Disposable disposable;
    private List<LoadListener> callbacks;
    private AdDataSource result;
    private int width;
    private int height;

    public VastLoader(String url, int width, int height) {
        callbacks = new LinkedList<>();
        this.width = width;
        this.height = height;
        this.url = url;
    }

    private boolean hasResult() {
        return result != null;
    }

    /**
     * Each listener is removed and then called once, so one may call load again from onLoaded.
     * After a failed parse it receives null.
     */
    private void notifyCallbacks() {
        AdDataSource result = hasResult() ? this.result : null;
        while (!callbacks.isEmpty()) {
            callbacks.remove(0).onLoaded(result);
        }
    }

    public interface LoadListener {
        void onLoaded(AdDataSource result);
    }

    /**
     * A null listener is not queued but can still start a parse. While a parse is running, a new
     * listener only waits in the queue; both handlers clear the disposable, so the next call after
     * a failure starts a new parse.
     */
    public void load(LoadListener callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
        if (hasResult()) {
            notifyCallbacks();
            return;
        }
        if (disposable != null && !disposable.isDisposed()) return;

        final long startTime = System.currentTimeMillis();

        disposable = Observable.create(new ObservableOnSubscribe<AdDataSource>() {
            @Override
            public void subscribe(ObservableEmitter<AdDataSource> emitter) throws Exception {
                VastParser vastParser = new VastParser(new VastConfig(width, height));
                int code = vastParser.parse(url);
                com.fenreria.sdk.VastLog.formatMessage("VastParser", "parse result : " + code);
                // Code zero marks a successful parse. Any other code becomes an SdkException that
                // carries that code and goes to the error handler.
                if (code == 0) {
                    emitter.onNext(vastParser.getResult());
                } else {
                    emitter.onError(new SdkException(code, "parse error : " + code));
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AdDataSource>() {
                    @Override
                    public void accept(AdDataSource advertData) throws Exception {
                        // Cached before the listeners are notified, so a listener that calls load
                        // again gets the cached result at once.
                        result = advertData;
                        notifyCallbacks();
                        disposable = null;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        VastLog.logErrorWithCause("VastParser", throwable.getMessage(), throwable);
                        notifyCallbacks();
                        disposable = null;
                    }
                });
    }

    public AdDataSource getResult() {
        return result;
    }
}
