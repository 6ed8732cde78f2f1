/*
 * Ad formats; AdView builds delegates only for BANNER and MREC.
 */
package com.fenreria.sdk.ads;

public enum AdType {
    BANNER,
    MREC,
    NATIVE
}
