/*
 * Three factories for RxJava SingleOnSubscribe sources, each of which runs one HTTP call per
 * subscription. The string factory sends optional params through client.get(), the stream factory
 * sets a read timeout and uses getStream(), and the body factory sends a string through post(). On
 * every subscribe a new HttpClient is built and a User-Agent header is added when the SDK has a
 * Context. client.cancel() is then registered as the emitter's Cancellable, and the call blocks
 * until it emits either the response or the exception.
 */
package com.fenreria.sdk;

import android.content.Context;

import com.fenreria.sdk.core.FenreRiaSdk;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Cancellable;

import java.io.InputStream;
import java.util.Map;

public class HttpRequests {
    /**
     * Nothing runs until a subscriber arrives; the call then blocks whichever thread performs the
     * subscription.
     */
    public static SingleOnSubscribe<HttpClient.HttpResponse<String>> createStringRequest(final String url, final Map<String, String> params) {
        return new SingleOnSubscribe<HttpClient.HttpResponse<String>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<HttpClient.HttpResponse<String>> emitter) {
                final HttpClient.RequestBuilder builder = new HttpClient.RequestBuilder(url);

                if (params != null) {
                    // Flattens the map into alternating key and value slots in the map's iteration
                    // order; for a map iterating a=1 then b=2, this gives [a, 1, b, 2]. An empty
                    // map yields an empty array, while a null map skips appendParams entirely.
                    String[] kvs = new String[params.size() * 2];
                    int i = 0;
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        kvs[i] = entry.getKey();
                        kvs[i + 1] = entry.getValue();
                        i += 2;
                    }
                    builder.appendParams(kvs);
                }

                // The header is added only when both the SDK context and the provided agent string
                // are non-null; otherwise the request goes out without a User-Agent.
                Context context = FenreRiaSdk.getInstance().getContext();
                if (context != null) {
                    String ua = UserAgentProvider.getUserAgent(context);
                    if (ua != null) {
                        builder.addHeader("User-Agent", toAsciiOnly(ua));
                    }
                }

                final HttpClient client = builder.build();
                // Registered before the blocking call, so disposing the Single while the request
                // is in flight triggers client.cancel().
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        client.cancel();
                    }
                });

                try {
                    HttpClient.HttpResponse<String> response = client.get();
                    // A disposed emitter has no observer, so a late response is dropped.
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(response);
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        // A late error is only printed, because calling onError on a disposed
                        // RxJava emitter would route it to the global RxJavaPlugins error handler.
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public static SingleOnSubscribe<HttpClient.HttpResponse<InputStream>> createStreamRequest(final String url) {
        return new SingleOnSubscribe<HttpClient.HttpResponse<InputStream>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<HttpClient.HttpResponse<InputStream>> emitter) {
                // Same flow as createStringRequest, but with no params and a read timeout set on
                // the builder; the subscriber receives the body as an InputStream inside the
                // response.
                final HttpClient.RequestBuilder builder = new HttpClient.RequestBuilder(url).setReadTimeout(601000);

                Context context = FenreRiaSdk.getInstance().getContext();
                if (context != null) {
                    String ua = UserAgentProvider.getUserAgent(context);
                    if (ua != null) {
                        builder.addHeader("User-Agent", toAsciiOnly(ua));
                    }
                }

                final HttpClient client = builder.build();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        client.cancel();
                    }
                });

                try {
                    HttpClient.HttpResponse<InputStream> response = client.getStream();
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(response);
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public static SingleOnSubscribe<HttpClient.HttpResponse<String>> createBodyRequest(final String url, final String body) {
        return new SingleOnSubscribe<HttpClient.HttpResponse<String>>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<HttpClient.HttpResponse<String>> emitter) {
                // The body is encoded with String.getBytes(), which uses the platform default
                // charset.
                final HttpClient.RequestBuilder builder = new HttpClient.RequestBuilder(url).setBody(body.getBytes());

                Context context = FenreRiaSdk.getInstance().getContext();
                if (context != null) {
                    String ua = UserAgentProvider.getUserAgent(context);
                    if (ua != null) {
                        builder.addHeader("User-Agent", toAsciiOnly(ua));
                    }
                }

                final HttpClient client = builder.build();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        client.cancel();
                    }
                });

                try {
                    HttpClient.HttpResponse<String> response = client.post();
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(response);
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Replaces every character outside 0x00–0x7F with "?" so the header value is pure ASCII; for
     * example, "Agent é/1" becomes "Agent ?/1". A null input returns null.
     */
    private static String toAsciiOnly(String str) {
        if (str == null) return null;
        return str.replaceAll("[^\\x00-\\x7F]", "?");
    }
}
