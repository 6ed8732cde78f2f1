/*
 * Drives one native ad slot from a load request to display. loadAd checks the unit against the
 * banner config for the ad type. startLoad then waits for SDK initialization if needed and posts a
 * fetch through NativeAdFetcher, under a 120 s timer. The fetch callback stores the ad, notifies
 * the listener, binds the ad to the view given to showView and downloads any video. Each callback
 * first checks isLoading or adWrapper, so late results are dropped.
 */
package com.fenreria.sdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.URLUtil;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.FlowImgBAdObject;
import com.fenreria.sdk.FlowImgSThreeAdObject;
import com.fenreria.sdk.FlowVideoAdObject;
import com.fenreria.sdk.ads.AdType;
import com.fenreria.sdk.core.FenreriaAd;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.AdLog;
import com.fenreria.sdk.core.SdkConfig;
import com.fenreria.sdk.core.SdkInitializationListener;
import com.fenreria.sdk.DownloadManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

class NativeAdCore implements INativeAd{

    private final String unitId;
    private final AdType adType;
    /** The app's NativeAd, which listener callbacks carry. */
    final FenreriaAd host;
    /**
     * Non-null exactly while an ad is loaded; isAdLoaded, getMediaUrl and the asset getters all
     * read it.
     */
    private NativeAdInfo adWrapper;
    private NativeAdListener listener;
    private NativeAdView adView;
    /**
     * Lets notifyLoaded skip binding when showView already bound this ad; it is cleared on each
     * new load and on destroyView.
     */
    private boolean adShown = false;

    /**
     * Set only when the posted fetch actually runs; cleared on a result or on cancel.
     */
    private Cancelable fetchHandle;

    /**
     * True from startLoad until a fetch result, the timeout or destroy; loadAd ignores calls while
     * it is set.
     */
    private boolean isLoading = false;

    private Disposable timeoutDisposable;

    public NativeAdCore(String unitId, AdType adType, FenreriaAd host) {
        this.unitId = unitId;
        this.adType = adType;
        this.host = host;
    }

    /**
     * Sets a 120 s limit for the whole load. If loading is still in progress when it fires, the
     * load is abandoned, and failure is reported only when no ad arrived. It runs on the main
     * thread, where fetch results arrive, so the two never race.
     */
    private void startTimeout() {
        // Cancelling first makes a restart, such as after SDK initialization, replace the running
        // timer instead of adding a second one.
        cancelTimeout();
        timeoutDisposable = Observable.timer(120, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(timeout -> {
            if (!isLoading()) {
                return;
            }
            isLoading = false;
            timeoutDisposable = null;
            FenreRiaSdk.getInstance().removeInitializationListener(initListener);
            cancelFetch();
            if (!isAdLoaded()) {
                notifyFailed(NativeAdError.TIMEOUT);
            }
        });
    }

    private void cancelTimeout() {
        if (timeoutDisposable != null) {
            timeoutDisposable.dispose();
            timeoutDisposable = null;
        }
    }

    private boolean isLoading() {
        return isLoading;
    }

    private void startLoad() {
        // The previous ad's media callback is removed while its URL is still known.
        cancelFetch();
        // Clearing the ad makes isAdLoaded false, which fetchCallback requires before it accepts a
        // result.
        adWrapper = null;
        isLoading = true;
        adShown = false;

        // When the SDK is not ready, the fetch waits for initListener. That listener calls
        // startLoad again, which then takes the other branch with a fresh timer.
        if (!FenreRiaSdk.isInitialized()) {
            FenreRiaSdk.getInstance().tryInitialize();
            startTimeout();
            FenreRiaSdk.getInstance().addInitializationListener(initListener);
        } else {
            startTimeout();
            cancelFetch();
            fetchAd();
        }
    }

    private void notifyLoaded() {
        if (listener != null) {
            listener.onAdLoaded(host);
        }
        if (adView != null) {
            // Binding is posted to the view's queue, so it runs after this call returns and only
            // if the view is still held.
            adView.post(() -> {
                // destroyView may have dropped the view since.
                if (isAdLoaded() && !adShown && adView != null) {
                    adShown = true;
                    adView.bindAd(this);
                }
            });
        }
    }

    private void notifyFailed(NativeAdError error) {
        if (listener != null) {
            listener.onAdLoadFailure(host, error);
        }
    }

    private void notifyMediaDownloaded() {
        if (listener != null) {
            listener.onMediaDownloaded(host);
        }
    }

    private final AdFetchCallback fetchCallback = new AdFetchCallback() {
        @Override
        public void onAdFetched(NativeAdInfo ad) {

            // A result that arrives after an ad is held, or after the timeout or destroy ended the
            // load, is dropped.
            if (isAdLoaded()) {
                return;
            }

            if (!isLoading()) {
                return;
            }

            isLoading = false;

            cancelTimeout();
            fetchHandle = null;
            adWrapper = ad;
            // The ad carries the same listener as this core; setAdListener keeps the two in step.
            adWrapper.setListener(listener);
            FenreRiaSdk.getInstance().removeInitializationListener(initListener);

            // With fetchHandle already null, this only removes any media callback for the new ad's
            // video URL, so preloadMedia below registers it once.
            cancelFetch();
            notifyLoaded();
            preloadMedia();
        }

        @Override
        public void onAdFetchFailed(AdError error) {

            if (isAdLoaded()) {
                return;
            }

            if (!isLoading()) {
                return;
            }

            fetchHandle = null;
            isLoading = false;

            cancelTimeout();
            FenreRiaSdk.getInstance().removeInitializationListener(initListener);
            cancelFetch();
            // The SDK error's code and message are copied into a NativeAdError for the app
            // listener.
            notifyFailed(new NativeAdError(error.getErrorCode(), error.getErrorMessage()));
        }
    };

    /**
     * Results are reported only while an ad is held and no new load runs, so a download that
     * finishes after a reload began is ignored.
     */
    private final DownloadManager.DownloadCallback mediaCallback = new DownloadManager.DownloadCallback() {
        @Override
        public void onSuccess(String url, String path) {
            if (!isAdLoaded()) {
                return;
            }
            if (isLoading()) {
                return;
            }
            notifyMediaDownloaded();
        }

        @Override
        public void onError(String url) {
            if (!isAdLoaded()) {
                return;
            }
            if (isLoading()) {
                return;
            }
            if (listener != null) {
                listener.onError(host, new NativeAdError(NativeAdError.MEDIA_DOWNLOAD_ERROR, "Media download error."));
            }
        }
    };

    /**
     * The fetch starts on a later main-thread pass; until then fetchHandle stays null.
     */
    private void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fetchHandle = NativeAdFetcher.fetch(unitId, fetchCallback);
            }
        });
    }

    /**
     * Stops the pending request, then unregisters mediaCallback for the held ad's video URL; with
     * no ad held there is no URL, so only the request is cancelled.
     */
    private void cancelFetch() {
        if (fetchHandle != null) {
            fetchHandle.cancel();
            fetchHandle = null;
        }

        String videoUrl = getMediaUrl();
        if (URLUtil.isNetworkUrl(videoUrl)) {
            DownloadManager.getInstance().removeCallback(videoUrl, mediaCallback);
        }
    }

    /**
     * Only http or https URLs pass URLUtil.isNetworkUrl; a missing or local URL skips the
     * download, and no media event follows.
     */
    private void preloadMedia() {
        Context context = FenreRiaSdk.getInstance().getContext();
        String videoUrl = getMediaUrl();
        if (URLUtil.isNetworkUrl(videoUrl)) {
            DownloadManager.getInstance().download(context, videoUrl, mediaCallback);
        }
    }

    private String getMediaUrl() {
        if (adWrapper == null) {
            return null;
        }
        NativeMediaContent mediaContent = adWrapper.getMediaContent();
        if (mediaContent == null) {
            return null;
        }
        return mediaContent.getVideoUrl();
    }

    @Override
    public String getUnitId() {
        return unitId;
    }

    @Override
    public boolean isAdLoaded() {
        return adWrapper != null;
    }

    @Override
    public boolean isAdInvalidated() {
        // No ad (before load or after destroy) is no ad to use.
        return adWrapper == null || !adWrapper.isAdValid();
    }

    @Override
    public String getId() {
        return adWrapper != null ? adWrapper.getAdId() : null;
    }

    @Override
    public void destroy() {
        // The listener is cleared before cancelling, so nothing during teardown reaches it; the
        // fetch is cancelled while the ad is held, so its media callback is removed too.
        listener = null;
        cancelFetch();
        adWrapper = null;
        destroyView();

        cancelTimeout();
        FenreRiaSdk.getInstance().removeInitializationListener(initListener);

        isLoading = false;
    }

    @Override
    public void loadAd() {
        // Unit checks apply only when bannerConfig exists. An unknown unit fails at once, even
        // while another load runs, because this check comes before the isLoading test.
        if (AdType.NATIVE == adType){
            if (SdkConfig.getInstance().bannerConfig != null && !SdkConfig.getInstance().bannerConfig.hasNativeUnit(getUnitId())){
                NativeAdError error = NativeAdError.INVALID_UNIT;
                AdLog.logError("NativeAd", "loadAd fail: " + error);
                notifyFailed(error);
                return;
            }
        }else if (AdType.BANNER == adType){
            if (SdkConfig.getInstance().bannerConfig != null && !SdkConfig.getInstance().bannerConfig.hasBannerUnit(getUnitId())){
                NativeAdError error = NativeAdError.INVALID_UNIT;
                AdLog.logError("NativeAd", "loadAd fail: " + error);
                notifyFailed(error);
                return;
            }
        } else if (AdType.MREC == adType){
            if (SdkConfig.getInstance().bannerConfig != null && !SdkConfig.getInstance().bannerConfig.hasMrecUnit(getUnitId())){
                NativeAdError error = NativeAdError.INVALID_UNIT;
                AdLog.logError("NativeAd", "loadAd fail: " + error);
                notifyFailed(error);
                return;
            }
        }
        if (isLoading()) {
            AdLog.logError("NativeAd", "loadAd, is loading, skip.");
            return;
        }
        startLoad();
    }

    @Override
    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
        if (adWrapper != null) {
            adWrapper.setListener(listener);
        }
    }

    @Override
    public MediaContent getMediaContent() {
        if (adWrapper == null) {
            return null;
        }
        return adWrapper.getMediaContent();
    }


    @Override
    public void showView(NativeAdView adView, MediaView mediaView, List<View> clickableViews) {

        // The view is held right away, so a load that completes before the posted block runs can
        // still bind to it through notifyLoaded.
        this.adView = adView;

        adView.post(() -> {
            NativeAdCore.this.adView = adView;
            adView.setMediaView(mediaView);
            adView.setClickableViews(clickableViews);

            // An ad not yet loaded is bound later by notifyLoaded; an expired or invalid ad is not
            // bound here.
            if (!isAdLoaded() || isAdInvalidated()) {
                return;
            }

            adShown = true;
            adView.bindAd(this);
        });
    }

    @Override
    public void destroyView() {
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        // Clearing adShown lets a later load bind to a new view.
        adShown = false;
    }

    protected NativeAdInfo getAdInfo() {
        return adWrapper;
    }

    /**
     * Only the three flow ad object types carry assets. Any other object, missing data or no ad
     * gives null, and the other asset getters follow the same pattern.
     */
    protected AdAsset.Text getTitleAsset() {
        if (adWrapper == null) {
            return null;
        }
        AdvertData ad = adWrapper.getAd();
        if (ad == null) {
            return null;
        }
        AdObject adObject = ad.getAdObject();
        if (adObject instanceof FlowImgBAdObject) {
            return ((FlowImgBAdObject) adObject).getTitle();
        } else if (adObject instanceof FlowVideoAdObject) {
            return ((FlowVideoAdObject) adObject).getTitle();
        } else if (adObject instanceof FlowImgSThreeAdObject){
            return ((FlowImgSThreeAdObject) adObject).getTitle();
        }
        return null;
    }

    protected AdAsset.Text getBodyAsset() {
        if (adWrapper == null) {
            return null;
        }
        AdvertData ad = adWrapper.getAd();
        if (ad == null) {
            return null;
        }
        AdObject adObject = ad.getAdObject();
        if (adObject instanceof FlowImgBAdObject) {
            return ((FlowImgBAdObject) adObject).getDesc();
        } else if (adObject instanceof FlowVideoAdObject) {
            return ((FlowVideoAdObject) adObject).getDesc();
        }  else if (adObject instanceof FlowImgSThreeAdObject){
            return ((FlowImgSThreeAdObject) adObject).getDesc();
        }
        return null;
    }
    protected AdAsset.Sponsor getSponsorAsset() {
        if (adWrapper == null) {
            return null;
        }
        AdvertData ad = adWrapper.getAd();
        if (ad == null) {
            return null;
        }
        AdObject adObject = ad.getAdObject();
        if (adObject instanceof FlowImgBAdObject) {
            return ((FlowImgBAdObject) adObject).getSponsor();
        } else if (adObject instanceof FlowVideoAdObject) {
            return ((FlowVideoAdObject) adObject).getSponsor();
        } else if (adObject instanceof FlowImgSThreeAdObject) {
            return ((FlowImgSThreeAdObject) adObject).getSponsor();
        }
        return null;
    }
    protected AdAsset.Tag getTagAsset() {
        if (adWrapper == null) {
            return null;
        }
        AdvertData ad = adWrapper.getAd();
        if (ad == null) {
            return null;
        }
        AdObject adObject = ad.getAdObject();
        if (adObject instanceof FlowImgBAdObject) {
            return ((FlowImgBAdObject) adObject).getTag();
        } else if (adObject instanceof FlowVideoAdObject) {
            return ((FlowVideoAdObject) adObject).getTag();
        } else if (adObject instanceof FlowImgSThreeAdObject) {
            return ((FlowImgSThreeAdObject) adObject).getTag();
        }
        return null;
    }
    protected AdAsset.Button getCallToActionAsset() {
        if (adWrapper == null) {
            return null;
        }
        AdvertData ad = adWrapper.getAd();
        if (ad == null) {
            return null;
        }
        AdObject adObject = ad.getAdObject();
        if (adObject instanceof FlowImgBAdObject) {
            return ((FlowImgBAdObject) adObject).getButton();
        } else if (adObject instanceof FlowVideoAdObject) {
            return ((FlowVideoAdObject) adObject).getButton();
        } else if (adObject instanceof FlowImgSThreeAdObject) {
            return ((FlowImgSThreeAdObject) adObject).getButton();
        }
        return null;
    }

    /**
     * Unlike the asset getters, this takes the link from any AdObject type.
     */
    protected AdObject.AdLink getAdSize() {
        if (adWrapper == null) {
            return null;
        }
        AdvertData ad = adWrapper.getAd();
        if (ad == null) {
            return null;
        }
        AdObject adObject = ad.getAdObject();
        if (adObject != null) {
            return adObject.getLink();
        }
        return null;
    }

    /**
     * A finished initialization matters only while a load is waiting. startLoad then fetches, and
     * the 120 s limit starts again from there.
     */
    private final SdkInitializationListener initListener = new SdkInitializationListener() {
        @Override
        public void onInitializationFinished() {
            if (!isLoading()) {
                return;
            }
            cancelTimeout();
            startLoad();
        }
    };
}
