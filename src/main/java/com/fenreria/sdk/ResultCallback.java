/*
 * Reports a single integer result back to whoever requested it.
 */
package com.fenreria.sdk;

public interface ResultCallback {
  void onResult(int result);
}
