/*
 * Adapts SplashApi network calls to the VideoAdRequester contract that VideoAdManager drives.
 * Preload forwards the preload response as is, while both load paths request a splash ad, check
 * its validity and type, convert it to a VideoAdInfo holding an image or video asset, and report
 * exactly one success or SplashAdError to the VideoAdListener. Transport errors are mapped to
 * splash codes the same way in all three paths. Each request handle is wrapped in FetchedAd so the
 * manager can cancel it through the core Cancelable type.
 */
package com.fenreria.sdk.splash;

import android.util.Log;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.Cancelable;
import com.fenreria.sdk.ExpirableDomainList;
import com.fenreria.sdk.LoadCallback;
import com.fenreria.sdk.PreloadResponse;
import com.fenreria.sdk.SplashImgAdObject;
import com.fenreria.sdk.SplashVideoAdObject;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.videoad.PreloadListener;
import com.fenreria.sdk.core.videoad.VideoAdInfo;
import com.fenreria.sdk.core.videoad.VideoAdListener;
import com.fenreria.sdk.core.videoad.VideoAdRequester;

import java.util.List;

/**
 * 开屏广告广告获取器
 */
class SplashAdFetcher implements VideoAdRequester {

    // Data format conversion
    private static VideoAdInfo toVideoAd(AdvertData advertData) {
        // Picks the asset by the ad object's runtime class, image first, then video; any other
        // kind yields null, which the callers report as not filled.
        AdObject adObject = advertData.getAdObject();
        if (adObject instanceof SplashImgAdObject) {
            AdAsset.Images asset = ((SplashImgAdObject) adObject).getImages();
            return new VideoAdInfo(advertData, asset);
        }
        if (adObject instanceof SplashVideoAdObject) {
            AdAsset.Video asset = ((SplashVideoAdObject) adObject).getVideo();
            return new VideoAdInfo(advertData, asset);
        }
        return null;
    }

    @Override
    public com.fenreria.sdk.core.videoad.Cancelable preload(String unitId, final PreloadListener listener) {
        // Unlike the load paths, a successful preload is not checked here; result and extra go
        // straight to the listener.
        Cancelable request = SplashApi.requestPreload(unitId, new LoadCallback<PreloadResponse>() {
            @Override
            public void onSuccess(PreloadResponse preloadResponse) {
                listener.onPreloaded(preloadResponse.getResult(), preloadResponse.getExtra());
            }

            @Override
            public void onError(int code, String reason, String body) {
                AdError error;
                // Error mapping shared by all three requests: code -1000 becomes NOT_FILL (5003)
                // with message "Request Error: -1000"; any positive code is kept with the server's
                // reason, e.g. 404 stays 404; zero and other negative codes become LOAD_FAILED
                // (5005).
                if (code == -1000)
                    error = new SplashAdError(SplashAdError.NOT_FILL_ERROR_CODE, "Request Error: " + code);
                else if (code > 0)
                    error = new SplashAdError(code, reason);
                else
                    error = new SplashAdError(SplashAdError.LOAD_FAILED_CODE, "Request Error: " + code);
                listener.onPreloadFailure(error);
            }
        });
        return new FetchedAd(request);
    }

    @Override
    public com.fenreria.sdk.core.videoad.Cancelable loadFromNetwork(String unitId, final VideoAdListener listener) {
        Cancelable request = SplashApi.requestSplash(unitId, new LoadCallback<AdvertData>() {
            @Override
            public void onSuccess(AdvertData result) {
                AdError error = null;
                VideoAdInfo adInfo = null;
                // Three cases all end as NOT_FILL with the same message: null or invalid data, a
                // type other than "ssp" (a null type included, as the constant is compared first),
                // or an "ssp" ad whose object is neither a splash image nor a splash video.
                if (result == null || !result.isValid()) {
                    error = new SplashAdError(SplashAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                    Log.e("Lumora", "SplashAdFetcher, Data format is not standardized");
                } else {
                    String type = result.getType();
                    if ("ssp".equals(type)) {
                        adInfo = toVideoAd(result);
                        if (adInfo == null) {
                            error = new SplashAdError(SplashAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                            Log.e("Lumora", "SplashAdFetcher, Data format is not standardized");
                        }
                    } else {
                        error = new SplashAdError(SplashAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                        Log.e("Lumora", "SplashAdFetcher, Data format is not standardized");
                    }
                }
                // error is null only when adInfo was built, so the listener never gets onAdLoaded
                // with null.
                if (error == null)
                    listener.onAdLoaded(adInfo);
                else
                    listener.onAdLoadFailure(error);
            }

            @Override
            public void onError(int code, String reason, String body) {
                // The raw response body is logged before it is dropped; only the code and reason
                // reach the mapped error.
                Log.e("Lumora", "SplashAdFetcher, onFailed: " + code + ", " + body);
                AdError error;
                if (code == -1000)
                    error = new SplashAdError(SplashAdError.NOT_FILL_ERROR_CODE, "Request Error: " + code);
                else if (code > 0)
                    error = new SplashAdError(code, reason);
                else
                    error = new SplashAdError(SplashAdError.LOAD_FAILED_CODE, "Request Error: " + code);
                listener.onAdLoadFailure(error);
            }
        });
        return new FetchedAd(request);
    }

    @Override
    public com.fenreria.sdk.core.videoad.Cancelable loadFromCache(String unitId, List<ExpirableDomainList> precacheDomains, final VideoAdListener listener) {
        // Sends the same splash request as loadFromNetwork and handles its response and errors the
        // same way.
        Cancelable request = SplashApi.requestSplash(unitId, new LoadCallback<AdvertData>() {
            @Override
            public void onSuccess(AdvertData result) {
                AdError error = null;
                VideoAdInfo adInfo = null;
                if (result == null || !result.isValid()) {
                    error = new SplashAdError(SplashAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                    Log.e("Lumora", "SplashAdFetcher, Data format is not standardized");
                } else {
                    String type = result.getType();
                    if ("ssp".equals(type)) {
                        adInfo = toVideoAd(result);
                        if (adInfo == null) {
                            error = new SplashAdError(SplashAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                            Log.e("Lumora", "SplashAdFetcher, Data format is not standardized");
                        }
                    } else {
                        error = new SplashAdError(SplashAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                        Log.e("Lumora", "SplashAdFetcher, Data format is not standardized");
                    }
                }
                if (error == null)
                    listener.onAdLoaded(adInfo);
                else
                    listener.onAdLoadFailure(error);
            }

            @Override
            public void onError(int code, String reason, String body) {
                Log.e("Lumora", "SplashAdFetcher, onFailed: " + code + ", " + body);
                AdError error;
                if (code == -1000)
                    error = new SplashAdError(SplashAdError.NOT_FILL_ERROR_CODE, "Request Error: " + code);
                else if (code > 0)
                    error = new SplashAdError(code, reason);
                else
                    error = new SplashAdError(SplashAdError.LOAD_FAILED_CODE, "Request Error: " + code);
                listener.onAdLoadFailure(error);
            }
        });
        return new FetchedAd(request);
    }

    /**
     * Bridges the SDK request handle to the core Cancelable type that VideoAdManager expects;
     * cancel is forwarded to the request.
     */
    private static class FetchedAd implements com.fenreria.sdk.core.videoad.Cancelable {
        private final Cancelable request;

        public FetchedAd(Cancelable request) {
            this.request = request;
        }

        @Override
        public void cancel() {
            request.cancel();
        }
    }

}
