/*
 * Error passed to listeners as a numeric code plus a message.
 */
package com.fenreria.sdk.core;

public interface AdError {

    int getErrorCode();

    String getErrorMessage();

    String toString();
}
