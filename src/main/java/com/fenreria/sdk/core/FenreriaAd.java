/*
 * Common ad handle passed to callbacks, identified by its unit id.
 */
package com.fenreria.sdk.core;

public interface FenreriaAd {
    String getUnitId();
}
