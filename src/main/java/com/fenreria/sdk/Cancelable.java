package com.fenreria.sdk;

/**
 * Handle returned by each InteractiveAdApi query and each image request so the caller can cancel
 * it. Has a single method, so a lambda can implement it.
 */
public interface Cancelable {
    /** Cancels this operation. */
    public void cancel();
}
