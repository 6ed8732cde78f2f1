/*
 * Defines the numeric codes for splash ad failures on top of VideoAdError, plus shared instances
 * for the failures raised most often.
 */
package com.fenreria.sdk.splash;

import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.videoad.VideoAdError;

public class SplashAdError extends VideoAdError {

    // UNKNOWN ERROR
    public static final int UNSPECIFIED_ERROR_CODE = 5000;
    // AD LOAD TIMEOUT
    public static final int TIMEOUT_ERROR_CODE = 5001;
    // AD NOT READY OR AD IS EXPIRED
    public static final int INVALID_ERROR_CODE = 5002;
    // Request Error or the data format is not standardized
    public static final int NOT_FILL_ERROR_CODE = 5003;
    // Request failed
    public static final int LOAD_FAILED_CODE = 5005;
    public static final int NO_CONNECTION_CODE = 5006;
    // AD IS SHOWING
    public static final int AD_IS_SHOWING_ERROR_CODE = 5009;
    public static final int NOT_INITIALIZE_FINISHED_CODE = 5010;
    public static final int INVALID_UNIT_CODE = 5011;

    /**
     * Shared instances: every listener that gets one of these failures receives the same object.
     */
    public static final SplashAdError TIMEOUT = new SplashAdError(TIMEOUT_ERROR_CODE, "Ad timeout");
    public static final SplashAdError INVALID = new SplashAdError(INVALID_ERROR_CODE, "Ad invalid");
    public static final SplashAdError NOT_FILL = new SplashAdError(NOT_FILL_ERROR_CODE, "Not fill");
    public static final SplashAdError NOT_INITIALIZE_FINISHED = new SplashAdError(NOT_INITIALIZE_FINISHED_CODE, "sdk is not initialize finished");
    public static final SplashAdError INVALID_UNIT = new SplashAdError(INVALID_UNIT_CODE, "Invalid UnitId");

    public SplashAdError(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }

    /**
     * Copies code and message from any core AdError, so a failure from the video layer keeps its
     * own code when SplashAdImpl wraps it for its listener, for example a server code 404 stays
     * 404.
     */
    public SplashAdError(AdError error) {
        super(error.getErrorCode(), error.getErrorMessage());
    }
}
