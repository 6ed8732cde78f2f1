/*
 * An I/O exception that carries an ErrorCode looked up from a numeric code, plus an optional
 * detail added to its message.
 */
package com.fenreria.sdk;

import androidx.annotation.NonNull;

import java.io.IOException;

public class AdException extends IOException {
    @NonNull
    public final ErrorCode code;
    private final String detail;

    AdException(int code, String detail) {
        this.code = ErrorCode.fromCode(code);
        this.detail = detail;
    }

    @Override
    public String getMessage() {
        // With no detail the message is only the code's own text.
        if (detail == null) {
            return code.getMessage();
        }
        return code.getMessage() + ": " + detail;
    }
}
