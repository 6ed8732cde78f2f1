package com.fenreria.sdk.core.videoad;

import com.fenreria.sdk.core.AdError;

/**
 * An ad failure, its code and message: the base of SplashAdError, RewardAdError (interstitial and
 * rewarded) and InteractiveAdError.
 */
public class VideoAdError implements AdError {
    private final int errorCode;
    private final String errorMsg;

    public VideoAdError(int errorCode, String errorMsg) {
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
