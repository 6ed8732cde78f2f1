package com.fenreria.sdk;

/**
 * Has a single method, so a lambda can implement it.
 */
public interface Cancelable2 {

  /** Cancels this operation. */
  public void cancel();
}
