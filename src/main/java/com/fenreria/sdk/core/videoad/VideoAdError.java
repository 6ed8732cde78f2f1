package com.fenreria.sdk.core.videoad;

import com.fenreria.sdk.core.AdError;

/**
 * A failure of a video-style ad (splash, interstitial, rewarded): its code and message.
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
