/*
 * Builds HTTP requests as RxJava chains: the HTTP work runs on the pool from HttpSchedulers, the
 * reply is delivered on the Android main thread, and a ResultDispatcher turns it into parse and
 * callback calls. A status of 200 sends the body string to handleSuccess, any other status sends
 * the result to handleFailure, and a thrown error sends the throwable instead. The signed GET
 * variant first computes a signature from the parameters plus the secret and adds it as a query
 * parameter before fetching. Each getContent and postContent returns its subscription wrapped in a
 * DisposableRequest.
 */
package com.fenreria.sdk.core.net.base;

import com.fenreria.sdk.internal.net.request.DisposableRequest;
import com.fenreria.sdk.internal.net.request.ResultDispatcher;
import com.fenreria.sdk.internal.security.SignatureUtil;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.security.DigestException;
import java.util.HashMap;
import java.util.Map;

public class BaseRequest {

    /**
     * 计算请求签名（请求参数加上 appSecret）
     */
    public static Single<String> sign(Map<String, String> params, String secret) {
        // Work is deferred until subscription; the copy keeps appSecret out of the caller's map,
        // so it is not sent as a query parameter.
        Single<String> single = Single.create(it -> {
            HashMap<String, String> signParams = new HashMap<>();
            for (String key : params.keySet()) {
                signParams.put(key, params.get(key));
            }
            signParams.put("appSecret", secret);
            try {
                String signature = SignatureUtil.sign(signParams);
                it.onSuccess(signature);
            } catch (DigestException e) {
                // An exception thrown inside Single.create reaches the subscriber as an error, so
                // a digest failure ends in handleFailure(null, error) for getContent.
                throw new Exception("signature error");
            }
        });
        return single;
    }

    /**
     * 鉴权请求获取的字符串
     */
    public static <T> HttpRequest getContent(String url, Map<String, String> params, String secret,
                                             final ResultParse<T> parse, final RequestCallback<T> callback) {
        ResultDispatcher dispatcher = new ResultDispatcher(parse, callback);
        // Signing runs on the computation scheduler; the request is only built once the signature
        // exists, and runs on the HTTP pool.
        Disposable disposable = sign(params, secret)
                .subscribeOn(Schedulers.computation())
                .flatMap(it -> {
                    // The signature is added after signing, so it is not part of its own input;
                    // this writes into the caller's map, which must therefore be mutable.
                    params.put("signature", it);
                    return Single.create(HttpObservables.getString(url, params))
                            .subscribeOn(HttpSchedulers.http());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Only status 200 counts as success; the data is cast to String because
                    // getString yields string results.
                    if (result.code == 200) {
                        String json = (String) result.data;
                        dispatcher.handleSuccess(json);
                    } else {
                        dispatcher.handleFailure(result, null);
                    }
                }, error -> {
                    dispatcher.handleFailure(null, error);
                });

        return new DisposableRequest(disposable);
    }

    /**
     * 获取一个内容字符串
     */
    public static <T> HttpRequest getContent(String url, Map<String, String> params, final ResultParse<T> parse,
                                             final RequestCallback<T> callback) {
        ResultDispatcher dispatcher = new ResultDispatcher(parse, callback);
        // Same flow as the signed variant without the signing step; the parameters go out
        // unchanged.
        Disposable disposable = Single.create(HttpObservables.getString(url, params))
                .subscribeOn(HttpSchedulers.http())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.code == 200) {
                        String json = (String) result.data;
                        dispatcher.handleSuccess(json);
                    } else {
                        dispatcher.handleFailure(result, null);
                    }
                }, error -> {
                    dispatcher.handleFailure(null, error);
                });

        return new DisposableRequest(disposable);
    }

    /**
     * 发送POST请求
     */
    public static <T> HttpRequest postContent(String url, String body,
                                              final ResultParse<T> parse, final RequestCallback<T> callback) {
        ResultDispatcher dispatcher = new ResultDispatcher(parse, callback);
        // POST variant: the body string is sent as is, and the reply is handled like the GET
        // results.
        Disposable disposable = Single.create(HttpObservables.post(url, body))
                .subscribeOn(HttpSchedulers.http())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.code == 200) {
                        String json = (String) result.data;
                        dispatcher.handleSuccess(json);
                    } else {
                        dispatcher.handleFailure(result, null);
                    }
                }, error -> {
                    dispatcher.handleFailure(null, error);
                });

        return new DisposableRequest(disposable);
    }
}
