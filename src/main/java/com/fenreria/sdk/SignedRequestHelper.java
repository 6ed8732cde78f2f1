/*
 * Sends HTTP requests through RxJava and hands each result to a ResponseDispatcher on the Android
 * main thread. sendSignedRequest first signs the parameters together with the app secret, adds the
 * signature to them and then sends the request on the IO scheduler; sendRequest and sendRawRequest
 * skip signing and send form parameters or a raw body. In all three, status 200 dispatches the
 * body, any other status dispatches the response, and an error dispatches the throwable. The
 * caller gets a Cancelable built from the subscription.
 */
package com.fenreria.sdk;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class SignedRequestHelper {
    /**
     * Nothing is signed until the Single is subscribed, and signing runs again for each
     * subscription.
     */
    private static Single<String> createSignedSingle(final Map<String, String> params, final String secret) {
        return Single.create(emitter -> {
            try {
                // Signs a copy, so the secret goes into the signature input but is never added to
                // the caller's params and so is never sent.
                Map<String, String> signMap = new HashMap<>();
                for (String key : params.keySet()) {
                    signMap.put(key, params.get(key));
                }
                signMap.put("appSecret", secret);
                String signature = SignatureUtils.sign(signMap);
                emitter.onSuccess(signature);
            } catch (Exception e) {
                // Throwing inside Single.create becomes onError. The callback then receives
                // "signature error" rather than the DigestException that sign rethrows.
                throw new Exception("signature error");
            }
        });
    }

    public static <T> Cancelable sendSignedRequest(final String url, final Map<String, String> params, String secretKey, JsonConverter<T> converter, LoadCallback<T> callback) {

        final ResponseDispatcher<T> dispatcher = new ResponseDispatcher<>(converter, callback);

        // Signing runs on the computation scheduler, because the subscribeOn closest to the source
        // decides where subscription starts; the request then runs on the IO pool.
        Disposable disposable = createSignedSingle(params, secretKey)
                .subscribeOn(Schedulers.computation())
                .flatMap(sig -> {
                            /* http request with the signature added */
                    params.put("signature", sig);
                    // The signature was just put into the caller's own map, so params must be
                    // mutable and holds "signature" afterwards; that key is not part of the signed
                    // input, since signing used the earlier copy.
                    Single<HttpClient.HttpResponse<String>> httpSingle =
                            Single.create(HttpRequests.createStringRequest(url, params));
                    // The inner Single has its own subscribeOn, moving the request off the
                    // computation thread onto the IO pool.
                    return httpSingle.subscribeOn(IoScheduler.getScheduler());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpClient.HttpResponse<String>>() {
                               @Override
                               public void accept(HttpClient.HttpResponse<String> stringHttpResponse) {
                                   // Only exactly 200 counts as success; for example 204 or 301 go
                                   // to the failure dispatch with the response and a null error.
                                   if (stringHttpResponse.statusCode == 200) {
                                       dispatcher.dispatch(stringHttpResponse.body);
                                   } else {
                                       dispatcher.dispatch(stringHttpResponse, null);
                                   }
                               }
                           },
                        error -> dispatcher.dispatch(null, error));

        // The subscription's Disposable is wrapped into the returned Cancelable.
        return new DisposableCanceler(disposable);
    }

    /**
     * Same dispatch rules as sendSignedRequest, but params are sent as given without a signature
     * and the request starts directly on the IO pool.
     */
    public static <T> Cancelable sendRequest(String url, Map<String, String> params, JsonConverter<T> converter, LoadCallback<T> callback) {

        final ResponseDispatcher<T> dispatcher = new ResponseDispatcher<>(converter, callback);

        Disposable disposable = Single.create(HttpRequests.createStringRequest(url, params))
                .subscribeOn(IoScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpClient.HttpResponse<String>>() {
                               @Override
                               public void accept(HttpClient.HttpResponse<String> stringHttpResponse) {
                                   if (stringHttpResponse.statusCode == 200) {
                                       dispatcher.dispatch(stringHttpResponse.body);
                                   } else {
                                       dispatcher.dispatch(stringHttpResponse, null);
                                   }
                               }
                           },
                        error -> dispatcher.dispatch(null, error));
        return new DisposableCanceler(disposable);
    }

    /**
     * Sends body as given instead of form parameters; results are dispatched exactly as in
     * sendRequest.
     */
    public static <T> Cancelable sendRawRequest(String url, String body, JsonConverter<T> converter, LoadCallback<T> callback) {
        final ResponseDispatcher<T> dispatcher = new ResponseDispatcher<>(converter, callback);

        Disposable disposable = Single.create(HttpRequests.createBodyRequest(url, body))
                .subscribeOn(IoScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpClient.HttpResponse<String>>() {
                               @Override
                               public void accept(HttpClient.HttpResponse<String> stringHttpResponse) {
                                   if (stringHttpResponse.statusCode == 200) {
                                       dispatcher.dispatch(stringHttpResponse.body);
                                   } else {
                                       dispatcher.dispatch(stringHttpResponse, null);
                                   }
                               }
                           },
                        error -> dispatcher.dispatch(null, error));
        return new DisposableCanceler(disposable);
    }
}
