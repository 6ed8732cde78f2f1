package com.fenreria.sdk.nativead;

import com.fenreria.sdk.core.AdError;

/**
 * Errors of native ad.
 */
public class NativeAdError implements AdError {
    /**
     * The native ad is invalid.
     *
     * @hide
     */
    public static final int INVALID_FORMAT_CODE = 4001;

    /**
     * Ad server timed out.
     */
    public static final int TIMEOUT_ERROR_CODE = 5001;

    /**
     * Ad server timed out.
     */
    public static final NativeAdError TIMEOUT = new NativeAdError(TIMEOUT_ERROR_CODE, "Ad timeout");

    /**
     * No ad was filled.
     *
     * @hide
     */
    public static final int NOT_FILL_ERROR_CODE = 5003;


    /**
     * Ad load failed.
     *
     * @hide
     */
    public static final int LOAD_FAILED_CODE = 5005;

    /**
     * No network connection.
     *
     * @hide
     */
    public static final int NO_CONNECTION_CODE = 5006;

    /**
     * Attempted to load an ad for a unitId has already been loaded
     *
     * @hide
     */
    public static final int ALREADY_LOAD_ERROR_CODE = 5009;

    /**
     * UnitId is invalid.
     */
    public static final int INVALID_UNIT_CODE = 5011;

    /**
     * UnitId is invalid.
     */
    public static final NativeAdError INVALID_UNIT = new NativeAdError(INVALID_UNIT_CODE, "Invalid UnitId");

    /**
     * Media file is download error.
     */
    public static final int MEDIA_DOWNLOAD_ERROR = 5101;


    private final int errorCode;
    private final String errorMsg;

    /**
     * Codes are the constants above: 4001 for an invalid ad and 5xxx for load, network and media
     * failures. TIMEOUT and INVALID_UNIT are shared prebuilt instances.
     */
    public NativeAdError(int errorCode, String errorMsg) {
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
        // For TIMEOUT this gives "code: 5001, message: Ad timeout".
        return "code: " + errorCode + ", message: " + errorMsg;
    }
}
