/*
 * Wraps blocking calls on the Http class as SingleOnSubscribe sources, one each for a GET
 * returning a string, a GET returning a stream, and a POST of a body. Each source builds the Http
 * object only when subscribed, ties disposal of the subscription to Http.cancel, and then runs the
 * call on the subscribing thread. The result is passed on as success whatever its status code, and
 * an IOException becomes an error; callers such as BaseRequest decide what the status means.
 */
package com.fenreria.sdk.core.net.base;

import com.fenreria.sdk.core.net.http.Http;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Cancellable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Http 请求请求生成类
 *
 * @hide
 */
public class HttpObservables {
    /**
     * 获取一个请求内容SingleOnSubscribe
     *
     * @param url         String
     * @param queryParams Map
     * @return SingleOnSubscribe<Http.HttpResult<String>>
     */
    public static SingleOnSubscribe<Http.HttpResult<String>> getString(final String url,
                                                                       Map<String, String> queryParams) {
        return new SingleOnSubscribe<Http.HttpResult<String>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Http.HttpResult<String>> emitter) {
                Http.HttpBuilder builder = new Http.HttpBuilder(url);

                if (queryParams != null) {
                    // Flattens the map into alternating keys and values, so {a=1, b=2} becomes [a,
                    // 1, b, 2] in the map's iteration order; a null map adds no query string.
                    String[] params = new String[queryParams.size() * 2];
                    int index = 0;
                    for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                        params[index] = entry.getKey();
                        params[index + 1] = entry.getValue();
                        index += 2;
                    }
                    builder.appendqueryString(params);
                }
                final Http http = builder.build();
                // Registered before the blocking call, so disposing the subscription while it runs
                // cancels the Http request.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        http.cancel();
                    }
                });
                try {
                    Http.HttpResult result = http.getExt();
                    // Nothing is emitted once the subscriber has disposed, for example after a
                    // cancel.
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(result);
                    }
                } catch (IOException e) {
                    if (!emitter.isDisposed()) {
                        // Skipping onError after disposal keeps the error from going to RxJava's
                        // global error handler as undeliverable.
                        emitter.onError(e);
                    }
                }
            }
        };
    }

    /**
     * 获取一个流
     *
     * @param url String
     * @return SingleOnSubscribe<Http.HttpResult<InputStream>>
     */
    public static SingleOnSubscribe<Http.HttpResult<InputStream>> getStream(final String url) {

        return new SingleOnSubscribe<Http.HttpResult<InputStream>>() {

            @Override
            public void subscribe(@NonNull SingleEmitter<Http.HttpResult<InputStream>> emitter) {
                Http.HttpBuilder builder = new Http.HttpBuilder(url)
                        .timeout(5 * 60 * 1000 + 1000);
                final Http http = builder
                        .build();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        http.cancel();
                    }
                });
                try {
                    // The stream is passed on unread, and this code does not close it.
                    Http.HttpResult result = http.getStreamExt();

                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(result);
                    }
                } catch (IOException e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        };
    }

    /**
     * @param url      String
     * @param postJson String
     * @return SingleOnSubscribe<Http.HttpResult<String>>
     */
    public static SingleOnSubscribe<Http.HttpResult<String>> post(final String url, final String postJson) {
        return new SingleOnSubscribe<Http.HttpResult<String>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Http.HttpResult<String>> emitter) {
                Http.HttpBuilder builder = new Http.HttpBuilder(url)
                        .body(postJson.getBytes());
                final Http http = builder
                        .build();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        http.cancel();
                    }
                });
                try {
                    // Unlike getString, no query parameters are added; the body carries all the
                    // data.
                    Http.HttpResult result = http.postExt();
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(result);
                    }
                } catch (IOException e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        };
    }
}
