package com.fenreria.sdk.interactive;

import com.fenreria.sdk.core.videoad.VideoAdError;

/**
 * Errors of interactive ads: 5000 an image that does not load, 5001 timeout, 5003 bad data, 5005
 * a failed request, 5011 a unit of another kind, or the server's own code. Same code and message
 * as the other formats' errors (SplashAdError, RewardAdError).
 */
public class InteractiveAdError extends VideoAdError {
    public static final InteractiveAdError TIMEOUT = new InteractiveAdError(5001, "Ad timeout");
    public static final InteractiveAdError INVALID_UNIT = new InteractiveAdError(5011, "Invalid UnitId");

    public InteractiveAdError(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }
}
