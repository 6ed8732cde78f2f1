package com.fenreria.sdk.interactive;

import com.fenreria.sdk.core.AdError;

/**
 * Errors of interactive ads: 5000 an image that does not load, 5001 timeout, 5003 bad data, 5005
 * a failed request, 5011 a unit of another kind, or the server's own code.
 */
public class InteractiveAdError implements AdError {
    public static final InteractiveAdError TIMEOUT = new InteractiveAdError(5001, "Ad timeout");
    public static final InteractiveAdError INVALID_UNIT = new InteractiveAdError(5011, "Invalid UnitId");

    private final int errorCode;
    private final String errorMsg;

    public InteractiveAdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "code: " + errorCode + ", message: " + errorMsg;
    }
}
