/*
 * Error type for rewarded video ads. It is built on VideoAdError with its own block of numeric
 * codes, and a few shared instances exist for common failures. The second constructor turns any
 * AdError into this type by copying its code and message.
 */
package com.fenreria.sdk.rewardedvideo;

import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.videoad.VideoAdError;

public class RewardAdError extends VideoAdError {
    /**
     * Codes run from 5000 to 5011 and are compared by value, so existing numbers must stay stable.
     */
    public static final int UNSPECIFIED_ERROR_CODE = 5000;
    public static final int TIMEOUT_ERROR_CODE = 5001;
    public static final int INVALID_ERROR_CODE = 5002;
    public static final int NOT_FILL_ERROR_CODE = 5003;
    public static final int VIDEO_PLAYBACK_ERROR = 5004;
    public static final int LOAD_FAILED_CODE = 5005;
    public static final int NO_CONNECTION_CODE = 5006;
    public static final int VIDEO_CACHE_ERROR_CODE = 5007;
    public static final int VIDEO_IS_SHOWING_ERROR_CODE = 5009;
    public static final int NOT_INITIALIZE_FINISHED_CODE = 5010;
    public static final int INVALID_UNIT_CODE = 5011;
    /**
     * Only five of the codes have ready-made instances. The other codes need the constructor.
     */
    public static final RewardAdError TIMEOUT = new RewardAdError(TIMEOUT_ERROR_CODE, "Ad timeout");
    public static final RewardAdError INVALID = new RewardAdError(INVALID_ERROR_CODE, "Ad invalid");
    public static final RewardAdError NOT_FILL = new RewardAdError(NOT_FILL_ERROR_CODE, "Not fill");
    public static final RewardAdError NOT_INITIALIZE_FINISHED = new RewardAdError(NOT_INITIALIZE_FINISHED_CODE, "sdk is not initialize finished");
    public static final RewardAdError INVALID_UNIT = new RewardAdError(INVALID_UNIT_CODE, "Invalid UnitId");

    public RewardAdError(int errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * The code and message pass through unchanged, so the result may carry a code outside the 5000
     * range.
     */
    public RewardAdError(AdError adError) {
        super(adError.getErrorCode(), adError.getErrorMessage());
    }
}
