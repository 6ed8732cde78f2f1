/*
 * Requests rewarded video ads through RewardedVideoApi and adapts the results for the core
 * video-ad layer. Each load passes its callback through ResolvingCallback. That callback first
 * fills in the video of web and VAST ads (and, for VAST, also the click link). It then hands the
 * data to a validating callback, which either builds a VideoAdInfo from the data and the video
 * found by extractVideo or reports a RewardAdError. Preload and both load paths map transport
 * error codes in the same way, and each call returns a FetchHandle so the caller can cancel the
 * pending request.
 */
package com.fenreria.sdk.rewardedvideo;

import android.text.TextUtils;
import android.util.Log;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdDataSource;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.ExpirableDomainList;
import com.fenreria.sdk.LoadCallback;
import com.fenreria.sdk.MediaSourceRegistry;
import com.fenreria.sdk.PreloadResponse;
import com.fenreria.sdk.RewardedVideo1AdObject;
import com.fenreria.sdk.RewardedVideo201AdObject;
import com.fenreria.sdk.RewardedVideo2AdObject;
import com.fenreria.sdk.RewardedVideo3AdObject;
import com.fenreria.sdk.RewardedVideo4AdObject;
import com.fenreria.sdk.RewardedVideoAdObject;
import com.fenreria.sdk.VastLoader;
import com.fenreria.sdk.VastVideoAdObject;
import com.fenreria.sdk.WebVideoAdObject;
import com.fenreria.sdk.core.videoad.Cancelable;
import com.fenreria.sdk.core.videoad.PreloadListener;
import com.fenreria.sdk.core.videoad.VideoAdInfo;
import com.fenreria.sdk.core.videoad.VideoAdListener;
import com.fenreria.sdk.core.videoad.VideoAdRequester;

import java.util.List;

/**
 * Implements VideoAdRequester on top of RewardedVideoApi and turns its results into a
 * VideoAdInfo or a RewardAdError for the listener.
 */
public class RewardedVideoAdFetcher implements VideoAdRequester {

    /**
     * Lets callers cancel the underlying request through the Cancelable interface.
     */
    private static class FetchHandle implements Cancelable {
        /**
         * The request handle returned by RewardedVideoApi; cancel is forwarded to it unchanged.
         */
        private final com.fenreria.sdk.Cancelable request;

        /**
         * Wraps the SDK-level handle so it can be returned where the core videoad Cancelable type
         * is expected.
         */
        public FetchHandle(com.fenreria.sdk.Cancelable handle) {
            this.request = handle;
        }

        @Override
        public void cancel() {
            request.cancel();
        }
    }

    // Fills in the video of web and VAST ads before passing the data on.
    private static class ResolvingCallback implements LoadCallback<AdvertData> {
        /**
         * Receives the data after any video has been filled in; onError is forwarded to it
         * directly without changes.
         */
        private final LoadCallback<AdvertData> delegate;

        public ResolvingCallback(LoadCallback<AdvertData> callback) {
            delegate = callback;
        }

        @Override
        public void onSuccess(AdvertData data) {
            // Web ads: the ad's own link URL becomes the video URL and is marked as not needing
            // download, so it is played from that URL rather than from a cached file.
            if (data != null && data.getAdObject() instanceof WebVideoAdObject) {
                WebVideoAdObject ad = (WebVideoAdObject) data.getAdObject();
                AdAsset.Video video = new AdAsset.Video();
                video.setUrl(ad.getLink().getUrl());
                video.setNeedDownload(false);
                ad.setVideo(video);
            }

            // VAST ads: the tag is resolved asynchronously, so the delegate is called from the
            // load listener instead of at the end of this method.
            if (data != null && data.getAdObject() instanceof VastVideoAdObject) {
                final VastVideoAdObject vast = (VastVideoAdObject) data.getAdObject();
                AdAsset.Vast vastAd = vast.getVast();
                // Without a tag there is nothing to resolve, so the data goes on as is and
                // validation later decides from whatever video the ad already holds.
                if (vastAd == null || vastAd.getVastTag() == null) {
                    delegate.onSuccess(data);
                    return;
                }
                MediaSourceRegistry.getInstance().load(vastAd.getVastTag(), new VastLoader.LoadListener() {
                    @Override
                    public void onLoaded(AdDataSource source) {
                        // If source is null the data is still delivered without a video being set
                        // here, and the validating callback then reports "video is null" unless
                        // the ad already carried a video.
                        if (source != null) {
                            AdAsset.Video video = new AdAsset.Video();
                            video.setUrl(source.getVideoUrl());
                            video.setNeedDownload(source.isNeedDownload());
                            video.setWidth(source.getWidth());
                            vast.setVideo(video);

                            // The click-through URL of the resolved source replaces the ad's link,
                            // so clicks go to the VAST target.
                            AdObject.AdLink link = new AdObject.AdLink();
                            link.setUrl(source.getClickThrough().getUrl());
                            vast.setLink(link);
                        }
                        delegate.onSuccess(data);
                    }
                });
                // Returning here keeps the final delegate call below from firing an early second
                // success before the VAST tag has been resolved.
                return;
            }

            // Any other ad type, or null data, is passed on untouched.
            delegate.onSuccess(data);
        }

        @Override
        public void onError(int errorCode, String errorMessage, String body) {
            delegate.onError(errorCode, errorMessage, body);
        }
    }

    @Override
    public Cancelable preload(String unitId, final PreloadListener preloadListener) {
        // Preload uses its own request and hands the raw result and extra to the listener, without
        // the validation done for full loads.
        com.fenreria.sdk.Cancelable handle = RewardedVideoApi.requestPreload(unitId, new LoadCallback<PreloadResponse>() {
            @Override
            public void onSuccess(PreloadResponse result) {
                preloadListener.onPreloaded(result.getResult(), result.getExtra());
            }

            @Override
            public void onError(int errorCode, String errorMessage, String body) {
                RewardAdError error;
                // Error mapping, shared with both load paths: -1000 becomes NOT_FILL_ERROR_CODE,
                // any positive code is kept with its message, and zero or other negative codes
                // become LOAD_FAILED_CODE. For example, -5 yields LOAD_FAILED_CODE with "Request
                // Error: -5", while 404 keeps 404 and the server message.
                if (errorCode == -1000) {
                    error = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Request Error: " + errorCode);
                } else if (errorCode > 0) {
                    error = new RewardAdError(errorCode, errorMessage);
                } else {
                    error = new RewardAdError(RewardAdError.LOAD_FAILED_CODE, "Request Error: " + errorCode);
                }
                preloadListener.onPreloadFailure(error);
            }
        });
        return new FetchHandle(handle);
    }

    @Override
    public Cancelable loadFromNetwork(String unitId, final VideoAdListener listener) {
        // Wrapping the validator in ResolvingCallback means the checks below see web and VAST ads
        // with their video already filled in.
        com.fenreria.sdk.Cancelable handle = RewardedVideoApi.requestRewardedVideo(unitId, new ResolvingCallback(new LoadCallback<AdvertData>() {
            @Override
            public void onSuccess(AdvertData data) {
                RewardAdError e = null;
                AdAsset.Video video = null;
                // Checks run in order and stop at the first failure: null or invalid data, a type
                // other than "ssp", a missing ad object, then a missing video or an empty video
                // URL. Each of these failures is reported as NOT_FILL_ERROR_CODE.
                if (data == null || !data.isValid()) {
                    Log.e("FenreRia", "RewardedVideoAdFetcher, " + "Data format is not standardized");
                    e = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                } else if (!"ssp".equals(data.getType())) {
                    Log.e("FenreRia", "RewardedVideoAdFetcher, " + "Data format is not standardized");
                    e = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                } else if (data.getAdObject() == null) {
                    Log.e("FenreRia", "RewardedVideoAdFetcher, " + "Data format is not standardized");
                    e = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                } else {
                    // extractVideo returns null for ad object types it does not match, which is
                    // treated like a missing video.
                    video = extractVideo(data.getAdObject());
                    if (video == null || TextUtils.isEmpty(video.getUrl())) {
                        Log.e("FenreRia", "RewardedVideoAdFetcher, " + "video is null");
                        e = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "video is null");
                    }
                }
                if (e == null) {
                    // Only data that passed every check reaches onAdLoaded, together with the
                    // video that was checked.
                    VideoAdInfo adInfo = new VideoAdInfo(data, video);
                    listener.onAdLoaded(adInfo);
                } else {
                    listener.onAdLoadFailure(e);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, String body) {
                // The response body is only logged; just the code and message reach the mapping
                // below.
                Log.e("FenreRia", "RewardedVideoAdFetcher, " + "onFailed: " + errorCode + ", " + body);
                RewardAdError error;
                if (errorCode == -1000) {
                    error = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Request Error: " + errorCode);
                } else if (errorCode > 0) {
                    error = new RewardAdError(errorCode, errorMessage);
                } else {
                    error = new RewardAdError(RewardAdError.LOAD_FAILED_CODE, "Request Error: " + errorCode);
                }

                listener.onAdLoadFailure(error);
            }
        }));
        return new FetchHandle(handle);
    }

    @Override
    public Cancelable loadFromCache(String unitId, List<ExpirableDomainList> domains, final VideoAdListener videoAdListener) {
        // Uses the same requestRewardedVideo call, ResolvingCallback and validation as loadFromNetwork, and
        // reports to videoAdListener.
        com.fenreria.sdk.Cancelable handle = RewardedVideoApi.requestRewardedVideo(unitId, new ResolvingCallback(new LoadCallback<AdvertData>() {
            @Override
            public void onSuccess(AdvertData data) {
                RewardAdError e = null;
                AdAsset.Video video = null;
                if (data == null || !data.isValid()) {
                    Log.e("FenreRia", "RewardedVideoAdFetcher, " + "Data format is not standardized");
                    e = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                } else if (!"ssp".equals(data.getType())) {
                    Log.e("FenreRia", "RewardedVideoAdFetcher, " + "Data format is not standardized");
                    e = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                } else if (data.getAdObject() == null) {
                    Log.e("FenreRia", "RewardedVideoAdFetcher, " + "Data format is not standardized");
                    e = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Data format is not standardized");
                } else {
                    video = extractVideo(data.getAdObject());
                    if (video == null || TextUtils.isEmpty(video.getUrl())) {
                        Log.e("FenreRia", "RewardedVideoAdFetcher, " + "video is null");
                        e = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "video is null");
                    }
                }
                if (e == null) {
                    VideoAdInfo adInfo = new VideoAdInfo(data, video);
                    videoAdListener.onAdLoaded(adInfo);
                } else {
                    videoAdListener.onAdLoadFailure(e);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, String body) {
                // Same logging and error mapping as the network path, reported to videoAdListener
                // instead.
                Log.e("FenreRia", "RewardedVideoAdFetcher, " + "onFailed: " + errorCode + ", " + body);
                RewardAdError error;
                if (errorCode == -1000) {
                    error = new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Request Error: " + errorCode);
                } else if (errorCode > 0) {
                    error = new RewardAdError(errorCode, errorMessage);
                } else {
                    error = new RewardAdError(RewardAdError.LOAD_FAILED_CODE, "Request Error: " + errorCode);
                }

                videoAdListener.onAdLoadFailure(error);
            }
        }));
        // Cancelling the returned handle cancels the underlying request, as with the other two
        // methods.
        return new FetchHandle(handle);
    }

    /**
     * Returns the video of the first type that matches in this instanceof chain; an unknown type
     * or a null ad object fails every test and yields null.
     */
    private static AdAsset.Video extractVideo(AdObject adObject) {
        AdAsset.Video video = null;
        if (adObject instanceof RewardedVideoAdObject) {
            video = ((RewardedVideoAdObject) adObject).getVideo();
        } else if (adObject instanceof RewardedVideo1AdObject) {
            video = ((RewardedVideo1AdObject) adObject).getVideo();
        } else if (adObject instanceof RewardedVideo2AdObject) {
            video = ((RewardedVideo2AdObject) adObject).getVideo();
        } else if (adObject instanceof RewardedVideo3AdObject) {
            video = ((RewardedVideo3AdObject) adObject).getVideo();
        } else if (adObject instanceof RewardedVideo4AdObject) {
            video = ((RewardedVideo4AdObject) adObject).getVideo();
        } else if (adObject instanceof RewardedVideo201AdObject) {
            video = ((RewardedVideo201AdObject) adObject).getVideo();
        } else if (adObject instanceof VastVideoAdObject) {
            video = ((VastVideoAdObject) adObject).getVideo();
        } else if (adObject instanceof WebVideoAdObject) {
            video = ((WebVideoAdObject) adObject).getVideo();
        }
        return video;
    }
}
