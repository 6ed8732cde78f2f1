package com.fenreria.sdk;

/**
 * 回调接口
 *
 * @param <T> 回调的数据类型
 */
public interface Callback<T> {
    /**
     * onFailure carries no reason, so callers cannot tell one kind of failure from another.
     */
    void onSuccess(T response);
    void onFailure();
}
