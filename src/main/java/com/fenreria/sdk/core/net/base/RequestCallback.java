/*
 * Receives a request's outcome: a result, a failure with code and messages, or an error.
 */
package com.fenreria.sdk.core.net.base;

public interface RequestCallback<T> {
    void onSuccessed(T result);

    void onFailed(int errorCode, String msg,String subMsg);

    void onError();
}
