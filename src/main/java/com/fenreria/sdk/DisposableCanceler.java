/*
 * Adapts an RxJava Disposable to Cancelable, so calling cancel() disposes the wrapped
 * subscription.
 */
package com.fenreria.sdk;

import io.reactivex.disposables.Disposable;

class DisposableCanceler implements Cancelable {
  private Disposable disposable;

  public DisposableCanceler(Disposable disposable) {
    this.disposable = disposable;
  }

  @Override
  public void cancel() {
    disposable.dispose();
  }
}
