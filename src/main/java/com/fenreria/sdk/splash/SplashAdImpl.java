/*
 * Holds the load and show state of one splash ad unit. loadAd checks the unit against config, then
 * requestLoad either asks SplashVideoManager at once or first waits for SDK initialization, with a
 * 120-second timeout on both paths. Whichever comes first of a load result, a load failure or the
 * timeout clears the loading flag and detaches the other listeners, so later arrivals are ignored.
 * The loaded VideoAdInfo lives in videoAd, which decides isAdLoaded; show marks it used and posts
 * a SplashAdView onto the container, and the ad's show events return through videoAdEventListener
 * and reach the SplashAdListener only for the current ad.
 */
package com.fenreria.sdk.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.AdLog;
import com.fenreria.sdk.core.FenreriaAd;
import com.fenreria.sdk.core.SdkConfig;
import com.fenreria.sdk.core.SdkInitializationListener;
import com.fenreria.sdk.core.videoad.AdEventCallback;
import com.fenreria.sdk.core.videoad.VideoAdInfo;
import com.fenreria.sdk.core.videoad.VideoAdListener;
import com.fenreria.sdk.nativead.MediaContent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

class SplashAdImpl implements ISplashAd, FenreriaAd {

    private final String unitId;
    private SplashAdListener listener;
    /**
     * Non-null means an ad is held; it is set on load and cleared on show error, close, destroy,
     * and by requestLoad when the old ad was never shown.
     */
    private VideoAdInfo videoAd;
    private MediaContent mediaContent;

    public SplashAdImpl(String unitId) {
        this.unitId = unitId;
    }

    /**
     * True from requestLoad until a result, failure, timeout or destroy; it both blocks duplicate
     * loads and makes late callbacks no-ops.
     */
    private boolean loading = false;

    private Disposable timeoutDisposable;

    /**
     * Timeout handling and its failure callback run on the main thread, where load results
     * arrive, so the two never race.
     */
    private void startTimeout() {
        cancelTimeout();
        // cancelTimeout runs first so only one timer is ever pending. When it fires while still
        // loading, both listeners are detached and TIMEOUT is reported unless an ad already
        // arrived.
        timeoutDisposable = Observable.timer(120, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                if (isLoading()) {
                    loading = false;
                    timeoutDisposable = null;
                    FenreRiaSdk.getInstance().removeInitializationListener(initListener);
                    SplashVideoManager.getInstance().removeListener(unitId, videoAdListener);
                    if (!isAdLoaded()) {
                        onLoadFailure(SplashAdError.TIMEOUT);
                    }
                }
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
        return loading;
    }

    private void requestLoad() {
        // An ad that was shown blocks reloading with AD_IS_SHOWING (5009) until close or show
        // error clears it; loading stays false in that case. An unshown ad is dropped so the new
        // load replaces it.
        if (videoAd != null && videoAd.isUsed()) {
            onLoadFailure(new SplashAdError(SplashAdError.AD_IS_SHOWING_ERROR_CODE, "Ad is showing"));
            return;
        } else {
            videoAd = null;
        }

        loading = true;
        // On the uninitialized path the timeout also runs, so an initialization that never
        // finishes still ends in TIMEOUT after 120 seconds.
        if (FenreRiaSdk.isInitialized()) {
            startTimeout();
            SplashVideoManager.getInstance().loadAd(unitId, videoAdListener);
        } else {
            FenreRiaSdk.getInstance().tryInitialize();
            startTimeout();
            FenreRiaSdk.getInstance().addInitializationListener(initListener);
        }
    }

    private final VideoAdListener videoAdListener = new VideoAdListener() {
        @Override
        public void onAdLoaded(VideoAdInfo videoAd) {
            // Drops results when an ad is already held or no load is pending, e.g. a response
            // arriving after the timeout or destroy.
            if (isAdLoaded())
                return;
            if (!isLoading())
                return;
            loading = false;
            cancelTimeout();
            SplashAdImpl.this.videoAd = videoAd;
            // The event callback is attached before notifyLoaded, so a listener that shows the ad
            // at once already has its show events routed here.
            SplashAdImpl.this.videoAd.setCallback(videoAdEventListener);
            mediaContent = new SplashMediaContent(videoAd.getAd());
            FenreRiaSdk.getInstance().removeInitializationListener(initListener);
            SplashVideoManager.getInstance().removeListener(unitId, videoAdListener);
            notifyLoaded();
        }

        @Override
        public void onAdLoadFailure(AdError error) {
            if (isAdLoaded())
                return;
            if (!isLoading())
                return;
            loading = false;
            cancelTimeout();
            FenreRiaSdk.getInstance().removeInitializationListener(initListener);
            SplashVideoManager.getInstance().removeListener(unitId, videoAdListener);
            onLoadFailure(new SplashAdError(error));
        }
    };

    private final SdkInitializationListener initListener = new SdkInitializationListener() {
        @Override
        public void onInitializationFinished() {
            // Only a pending load continues: the init-phase timeout is cancelled and requestLoad
            // now takes the initialized branch, starting a fresh 120-second timeout.
            if (!isLoading())
                return;
            cancelTimeout();
            requestLoad();
        }
    };

    private final AdEventCallback videoAdEventListener = new AdEventCallback() {
        @Override
        public void onShowed(VideoAdInfo ad) {
            if (!isAdLoaded())
                return;
            // Events are matched by identity to the current ad, so callbacks from an ad that was
            // replaced or cleared are ignored.
            if (videoAd != ad)
                return;

            notifyImpression();
        }

        @Override
        public void onShowError(VideoAdInfo ad, AdError error) {
            if (!isAdLoaded())
                return;
            if (videoAd != ad)
                return;
            // Clearing the ad here and on close makes isAdLoaded false, so the next loadAd is not
            // refused as still showing.
            videoAd = null;
            notifyError(new SplashAdError(error));
        }

        @Override
        public void onShowCompleted(VideoAdInfo ad) {
            if (!isAdLoaded())
                return;
            if (videoAd != ad)
                return;

        }

        @Override
        public void onClick(VideoAdInfo ad) {
            if (!isAdLoaded())
                return;
            if (videoAd != ad)
                return;

            if (listener != null)
                listener.onAdClicked(SplashAdImpl.this);
        }

        @Override
        public void onClose(VideoAdInfo ad) {
            if (!isAdLoaded())
                return;
            if (videoAd != ad)
                return;

            videoAd = null;
            if (listener != null)
                listener.onAdClosed(SplashAdImpl.this);
        }
    };


    @Override
    public String getUnitId() {
        return unitId;
    }

    @Override
    public boolean isAdLoaded() {
        return videoAd != null;
    }

    @Override
    public boolean isAdInvalidated() {
        // No ad (before load or after close) is no ad to use.
        return videoAd == null || ! videoAd.isReadyToPlay();
    }

    @Override
    public boolean isReady() {
        return isAdLoaded() && ! isAdInvalidated();
    }

    @Override
    public String getId() {
        if (videoAd != null)
            return videoAd.getAdId();
        return null;
    }

    private SplashAdView splashView;

    /**
     * Called before each new view is built and on destroy, so at most one SplashAdView is held.
     */
    public void destroyView() {
        if (splashView != null) {
            splashView.destroy();
        }
        splashView = null;
    }

    /**
     * Dropping the listener first means nothing is reported after destroy; loading is reset so a
     * later loadAd starts from scratch.
     */
    @Override
    public void destroy() {
        destroyView();
        listener = null;
        videoAd = null;

        SplashVideoManager.getInstance().removeListener(unitId, videoAdListener);

        cancelTimeout();
        FenreRiaSdk.getInstance().removeInitializationListener(initListener);
        loading = false;
    }

    @Override
    public synchronized void loadAd() {
        // The unit is refused only when bannerConfig exists and rejects it; with no such config
        // every unit id passes. The refusal goes to onAdLoadFailure with INVALID_UNIT (5011).
        if (SdkConfig.getInstance().bannerConfig != null
                && !SdkConfig.getInstance().bannerConfig.isValidUnit(getUnitId())) {
            SplashAdError error = SplashAdError.INVALID_UNIT;
            AdLog.logError("SplashAd", "loadAd fail: " + error);
            onLoadFailure(error);
            return;
        }

        // A second loadAd while one is pending is logged and dropped, with no callback for it.
        if (isLoading()) {
            AdLog.logError("SplashAd", "loadAd, is loading, skip.");
            return;
        }

        requestLoad();
    }

    @Override
    public void show(Activity activity, ViewGroup container) {
        // Checks run in order: SDK initialized, ad held, ad still playable; each refusal goes to
        // onError, not to onAdLoadFailure.
        if (!FenreRiaSdk.isInitialized()) {
            notifyError(SplashAdError.NOT_INITIALIZE_FINISHED);
            return;
        }
        if (!isAdLoaded()) {
            notifyError(new SplashAdError(SplashAdError.NOT_FILL_ERROR_CODE,  "Ad is not loaded."));
            return;
        }
        if (isAdInvalidated()) {
            notifyError(SplashAdError.INVALID);
            return;
        }

        showView(container);
    }

    private void showView(ViewGroup container) {
        if (FenreRiaSdk.getInstance().getContext() == null) {
            notifyError(new SplashAdError(SplashAdError.NOT_FILL_ERROR_CODE, "Sdk initialize error, context is null."));
            return;
        }

        // Marked used right away, before the posted view runs, so a loadAd made in between already
        // sees the ad as showing.
        videoAd.setUsed(true);
        // The view is built later from the container's message queue on the UI thread, after any
        // old view is torn down.
        container.post(new Runnable() {
            @Override
            public void run() {
                destroyView();
                int closeCountdownSecond = 0;
                // Countdown seconds come from the interstitial countdown config when present; for
                // example 6 stays 6, while a missing config or 0 gives 4. Negative values are not
                // replaced.
                if (SdkConfig.getInstance().interstitialConfig != null
                        && SdkConfig.getInstance().interstitialConfig.getCountdownConfig() != null)
                    closeCountdownSecond = SdkConfig.getInstance().interstitialConfig.getCountdownConfig().getSeconds();

                // fall back to a 4 second countdown when none is configured
                if (closeCountdownSecond == 0)
                    closeCountdownSecond = 4;

                splashView = new SplashAdView(container.getContext());
                // The view is kept in splashView so destroyView can tear it down on the next show
                // or on destroy.
                splashView.bindAd(SplashAdImpl.this, container, closeCountdownSecond);
            }
        });
    }

    @Override
    public void setAdListener(SplashAdListener listener) {
        this.listener = listener;
    }


    /**
     * Each notify helper is a no-op without a listener; events are not queued, so anything before
     * setAdListener is lost.
     */
    protected void notifyLoaded() {
        if (listener != null)
            listener.onAdLoaded(this);
    }

    protected void onLoadFailure(SplashAdError error) {
        if (listener != null)
            listener.onAdLoadFailure(this, error);
    }

    protected void notifyImpression() {
        if (listener != null)
            listener.onAdImpression(this);
    }

    protected void notifyError(SplashAdError error) {
        if (listener != null)
            listener.onError(this, error);
    }

    protected VideoAdInfo getVideoAd() {
        return videoAd;
    }

    /**
     * Built from the ad in onAdLoaded and replaced only by a later successful load.
     */
    public MediaContent getMediaContent() {
        return mediaContent;
    }
}
