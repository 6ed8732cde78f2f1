/*
 * Supplies interstitial ads to the video-ad layer. preload, loadFromNetwork and loadFromCache each
 * start a request through InterstitialFetcher and wrap the returned network Cancelable in a
 * FetchHandle. Each response becomes either a VideoAdInfo from buildVideoAd or a RewardAdError,
 * and exactly one listener method is called per callback. All three methods map errors the same
 * way: -1000 becomes NOT_FILL_ERROR_CODE, a positive code keeps the server message, and zero or
 * another negative code becomes LOAD_FAILED_CODE.
 */
package com.fenreria.sdk.interstitial;

import android.util.Log;

import androidx.annotation.Nullable;

import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.Cancelable;
import com.fenreria.sdk.ExpirableDomainList;
import com.fenreria.sdk.InterstitialAdObject;
import com.fenreria.sdk.LoadCallback;
import com.fenreria.sdk.PreloadResponse;
import com.fenreria.sdk.core.videoad.PreloadListener;
import com.fenreria.sdk.core.videoad.VideoAdInfo;
import com.fenreria.sdk.core.videoad.VideoAdListener;
import com.fenreria.sdk.core.videoad.VideoAdRequester;
import com.fenreria.sdk.rewardedvideo.RewardAdError;

import java.util.List;

public class InterstitialAdFetcher implements VideoAdRequester {

    @Override
    public com.fenreria.sdk.core.videoad.Cancelable preload(String widId, PreloadListener listener) {
        Cancelable call = InterstitialFetcher.requestPreload(widId, new LoadCallback<PreloadResponse>() {
            @Override
            public void onSuccess(PreloadResponse preloadResponse) {
                // The response's result and extra reach the listener unchanged.
                listener.onPreloaded(preloadResponse.getResult(), preloadResponse.getExtra());
            }

            @Override
            public void onError(int error, String errorMsg, String data) {
                RewardAdError adError;
                // Example: error -1000 yields NOT_FILL_ERROR_CODE, 500 yields code 500 with
                // errorMsg, and -1 yields LOAD_FAILED_CODE with the message "Request Error: -1".
                if (error == -1000) {
                    adError = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Request Error: " + error);
                } else {
                    if (error > 0) {
                        adError = new RewardAdError(error, errorMsg);
                    } else {
                        adError = new RewardAdError(RewardAdError.LOAD_FAILED_CODE, "Request Error: " + error);
                    }
                }
                listener.onPreloadFailure(adError);
            }
        });
        return new FetchHandle(call);
    }

    @Override
    public com.fenreria.sdk.core.videoad.Cancelable loadFromNetwork(String widId, VideoAdListener listener) {
        Cancelable call = InterstitialFetcher.requestInterstitial(widId, new LoadCallback<AdvertData>() {
            @Override
            public void onSuccess(AdvertData advertData) {
                RewardAdError adError = null;
                VideoAdInfo videoAd = null;
                // Three outcomes count as no-fill: a null or invalid payload, a type other than
                // "ssp", or an ssp payload from which buildVideoAd gets no creative. The
                // assignment inside the condition keeps the built VideoAdInfo for the success
                // branch.
                if (advertData == null || !advertData.isValid()) {
                    Log.e("FenreRia", "InterstitialAdFetcher, Data format is not standardized");
                    adError = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                } else if (!"ssp".equals(advertData.getType()) || (videoAd = buildVideoAd(advertData)) == null) {
                    Log.e("FenreRia", "InterstitialAdFetcher, Data format is not standardized");
                    adError = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                }
                // Exactly one of the two listener calls runs, chosen by whether any check set
                // adError.
                if (adError == null) {
                    listener.onAdLoaded(videoAd);
                } else {
                    listener.onAdLoadFailure(adError);
                }
            }

            @Override
            public void onError(int error, String errorMsg, String data) {
                // The raw error code and response body are logged before mapping.
                Log.e("FenreRia", "InterstitialAdFetcher, onFailed: " + error + ", " + data);
                RewardAdError adError;
                if (error == -1000) {
                    adError = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Request Error: " + error);
                } else {
                    if (error > 0) {
                        adError = new RewardAdError(error, errorMsg);
                    } else {
                        adError = new RewardAdError(RewardAdError.LOAD_FAILED_CODE, "Request Error: " + error);
                    }
                }
                listener.onAdLoadFailure(adError);
            }
        });
        return new FetchHandle(call);
    }

    @Override
    public com.fenreria.sdk.core.videoad.Cancelable loadFromCache(String impId, List<ExpirableDomainList> domainList, VideoAdListener listener) {
        // Sends the same interstitial request as loadFromNetwork, keyed by impId in place of a
        // widget id, and applies the same validation and error mapping.
        Cancelable call = InterstitialFetcher.requestInterstitial(impId, new LoadCallback<AdvertData>() {
            @Override
            public void onSuccess(AdvertData data) {
                RewardAdError adError = null;
                VideoAdInfo videoAd = null;
                if (data == null || !data.isValid()) {
                    Log.e("FenreRia", "InterstitialAdFetcher, Data format is not standardized");
                    adError = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                } else if (!"ssp".equals(data.getType()) || (videoAd = buildVideoAd(data)) == null) {
                    Log.e("FenreRia", "InterstitialAdFetcher, Data format is not standardized");
                    adError = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                }
                if (adError == null) {
                    listener.onAdLoaded(videoAd);
                } else {
                    listener.onAdLoadFailure(adError);
                }
            }

            @Override
            public void onError(int error, String errorMsg, String data) {
                Log.e("FenreRia", "InterstitialAdFetcher, onFailed: " + error + ", " + data);
                RewardAdError adError;
                if (error == -1000) {
                    adError = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Request Error: " + error);
                } else {
                    if (error > 0) {
                        adError = new RewardAdError(error, errorMsg);
                    } else {
                        adError = new RewardAdError(RewardAdError.LOAD_FAILED_CODE, "Request Error: " + error);
                    }
                }
                listener.onAdLoadFailure(adError);
            }
        });
        return new FetchHandle(call);
    }

    @Nullable
    private static VideoAdInfo buildVideoAd(AdvertData data) {
        AdObject adObject;
        VideoAdInfo videoAd = null;
        if ((adObject = data.getAdObject()) instanceof InterstitialAdObject) {
            InterstitialAdObject ad = (InterstitialAdObject) adObject;
            // Video is checked first, so a creative carrying both is built as a video ad, and
            // images are used only when there is no video.
            if (ad.getVideo() != null) {
                videoAd = new VideoAdInfo(data, ad.getVideo());
            } else if (ad.getImages() != null) { //image ad
                videoAd = new VideoAdInfo(data, ad.getImages());
            }
        }
        return videoAd;
    }

    /**
     * Adapts the network Cancelable to the video-ad Cancelable handed to callers, forwarding cancel
     * unchanged.
     */
    private static class FetchHandle implements com.fenreria.sdk.core.videoad.Cancelable {

        private final Cancelable call;

        public FetchHandle(Cancelable call) {
            this.call = call;
        }

        @Override
        public void cancel() {
            call.cancel();
        }
    }
}
