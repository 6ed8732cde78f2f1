/*
 * Adapts an RxJava Disposable to the SDK's Cancelable, so cancel disposes the subscription.
 */
package com.fenreria.sdk;

import io.reactivex.disposables.Disposable;

class DisposableCancellable implements Cancelable {

    private final Disposable disposable;

    public DisposableCancellable(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void cancel() {
        disposable.dispose();
    }
}
