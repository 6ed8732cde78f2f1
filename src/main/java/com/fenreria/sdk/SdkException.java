/*
 * Checked Throwable built from a code and a message; it keeps the message.
 */
package com.fenreria.sdk;

public class SdkException extends Throwable {
    public SdkException(int code, String message) {
        super(message);
    }
}
