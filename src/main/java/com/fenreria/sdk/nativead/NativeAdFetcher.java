/*
 * Runs one NativeAdRequester request for a unit and turns each LoadCallback outcome into one
 * AdFetchCallback call. A success holding valid "ssp" data with a supported, valid flow ad object
 * becomes a NativeAdInfo. Any other success becomes an INVALID_FORMAT_CODE error. The request's
 * own cancel handle is wrapped, so callers use only this package's Cancelable.
 */
package com.fenreria.sdk.nativead;

import android.util.Log;

import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.FlowImgBAdObject;
import com.fenreria.sdk.FlowImgSThreeAdObject;
import com.fenreria.sdk.FlowVideoAdObject;
import com.fenreria.sdk.LoadCallback;

/**
 * Requests one ad for a unit and turns the result into an NativeAdInfo or a NativeAdError.
 */
class NativeAdFetcher {

    public static Cancelable fetch(String unitId, AdFetchCallback callback) {

        com.fenreria.sdk.Cancelable request = NativeAdRequester.requestAds(unitId, new LoadCallback<AdvertData>() {

            @Override
            public void onSuccess(AdvertData result) {
                NativeAdError error = null;
                // Three cases share one error: null or invalid data, a type other than "ssp", or
                // an ad object that is not one of the three flow types or is not valid.
                if (result != null && result.isValid()) {
                    if ("ssp".equals(result.getType())) {
                        AdObject adWrapper;
                        adWrapper = result.getAdObject();
                        boolean supported = (adWrapper instanceof FlowImgBAdObject ||
                                adWrapper instanceof FlowVideoAdObject ||
                                adWrapper instanceof FlowImgSThreeAdObject);
                        if(supported && adWrapper.isValid()){

                        }else {
                            Log.e("FenreRia", "NativeAdFetcher, Data format is not standardized");
                            error = new NativeAdError(NativeAdError.INVALID_FORMAT_CODE, "Data format is not standardized");
                        }
                    }else {
                        Log.e("FenreRia", "NativeAdFetcher, Data format is not standardized");
                        error = new NativeAdError(NativeAdError.INVALID_FORMAT_CODE, "Data format is not standardized");
                    }
                } else {
                    Log.e("FenreRia", "NativeAdFetcher, Data format is not standardized");
                    error = new NativeAdError(NativeAdError.INVALID_FORMAT_CODE, "Data format is not standardized");
                }

                // error stays null only when every check passed, so the wrapper is always built
                // from data already checked.
                if (error == null) {
                    NativeAdInfo adWrapper = new NativeAdInfo(result);
                    callback.onAdFetched(adWrapper);
                } else {
                    callback.onAdFetchFailed(error);
                }
            }

            @Override
            public void onError(int statusCode, String data, String cause) {
                Log.e("FenreRia", "NativeAdFetcher, onFailed: " + statusCode + ", " + cause);
                NativeAdError error;
                // A status of -1000 maps to the format error. Positive statuses pass through with
                // the response data as the message, and zero or other negative statuses become
                // LOAD_FAILED_CODE.
                if (statusCode == -1000) {
                    error = new NativeAdError(NativeAdError.INVALID_FORMAT_CODE,"Request Error: " + statusCode);
                } else if (statusCode > 0){
                    error = new NativeAdError(statusCode, data);
                } else {
                    error = new NativeAdError(NativeAdError.LOAD_FAILED_CODE, "Request Error: " + statusCode);
                }
                callback.onAdFetchFailed(error);
            }
        });

        return new CancelableRequest(request);
    }

    /**
     * Adapts the SDK-wide Cancelable to this package's interface by forwarding cancel.
     */
    private static class CancelableRequest implements Cancelable {
        private final com.fenreria.sdk.Cancelable request;

        public CancelableRequest(com.fenreria.sdk.Cancelable request) {
            this.request = request;
        }

        @Override
        public void cancel() {
            request.cancel();
        }
    }

}
