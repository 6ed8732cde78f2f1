package com.fenreria.sdk;

/**
 * Handle returned by each InteractiveAdApi query so the caller can cancel the request.
 */
public interface Cancelable {
    public void cancel();
}
