/*
 * Receives an ad of type T on success, or an error code, message and body.
 */
package com.fenreria.sdk;

public interface LoadCallback<T> {
    void onSuccess(T ad);
    void onError(int errorCode, String errorMsg, String body);
}
