/*
 * Loads and shows a landing-page ad for one unit. loadAd checks the unit against the banner
 * config. startLoad then fetches the page data at once or, if the SDK is not yet initialized, asks
 * it to initialize and resumes through initListener. A 120-second timer bounds each load, and
 * success, failure, timeout and destroy all clear the loading flag, the timer and the init
 * listener. On success the page is prefetched into or evicted from the offline cache; show opens
 * it in a web view, tracks the impression and starts loading the next ad.
 */
package com.fenreria.sdk.interactive;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.fenreria.sdk.Cancelable;
import com.fenreria.sdk.InteractiveAdApi;
import com.fenreria.sdk.LoadCallback;
import com.fenreria.sdk.OfflineManager;
import com.fenreria.sdk.OfflinePageLoader;
import com.fenreria.sdk.core.AdClickHandler;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.AdLog;
import com.fenreria.sdk.core.FenreriaAd;
import com.fenreria.sdk.core.SdkConfig;
import com.fenreria.sdk.core.SdkInitializationListener;
import com.fenreria.sdk.core.TrackerManager;
import com.fenreria.sdk.interactive.bean.LandingPageBean;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

class LandingPageAdImpl implements ILandingPageAd, FenreriaAd {
    private final String unitId;
    private LandingPageAdListener listener;
    private Cancelable fetchCall;
    /**
     * True from startLoad until success, failure, timeout or destroy; loadAd skips starting
     * another load while it is set.
     */
    private boolean loading = false;
    private Disposable timeoutTimer;
    /**
     * Non-null only after a fetch returns a network URL; isAdLoaded and show depend on it.
     */
    private LandingPageBean adData;

    public LandingPageAdImpl(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Resumes a load that was waiting for SDK initialization, and is ignored once that load has
     * ended, e.g. by timeout or destroy.
     */
    private final SdkInitializationListener initListener = new SdkInitializationListener() {
        @Override
        public void onInitializationFinished() {
            if (!isLoading()) {
                return;
            }
            // Cancelled here because startLoad arms a fresh timer, so the 120-second window
            // restarts once the SDK is ready.
            cancelTimeout();
            startLoad();
        }
    };

    private void scheduleTimeout() {
        cancelTimeout();
        // Runs on the main thread. If it fires while still loading, it ends the load, drops the
        // init listener and cancels the fetch before reporting TIMEOUT.
        timeoutTimer = Observable.timer(120, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(time -> {
            if (!isLoading()) {
                return;
            }
            loading = false;
            timeoutTimer = null;
            FenreRiaSdk.getInstance().removeInitializationListener(initListener);
            cancelFetch();
            if (!isAdLoaded()) {
                notifyLoadFailure(InteractiveAdError.TIMEOUT);
            }
        });
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.dispose();
            timeoutTimer = null;
        }
    }

    private boolean isLoading() {
        return loading;
    }

    private void startLoad() {
        // Clearing the previous ad first keeps isAdLoaded false for the whole load.
        adData = null;
        loading = true;
        if (!FenreRiaSdk.isInitialized()) {
            FenreRiaSdk.getInstance().tryInitialize();
            // Armed on this path too, so an initialization that never finishes still ends in
            // TIMEOUT after 120 seconds.
            scheduleTimeout();

            FenreRiaSdk.getInstance().addInitializationListener(initListener);
            return;
        }
        scheduleTimeout();
        // fetch ad data from the server
        fetchAdData(FenreRiaSdk.getInstance().getContext(), unitId);
    }

    private void cancelFetch() {
        if (fetchCall != null) {
            fetchCall.cancel();
            fetchCall = null;
        }
    }

    private void fetchAdData(Context context, String unitId) {
        if (fetchCall != null) {
            return;
        }
        fetchCall = InteractiveAdApi.queryLandingPages(context, unitId, new LoadCallback<LandingPageBean>() {
            @Override
            public void onSuccess(LandingPageBean data) {
                // Cleared first, so a listener that loads again from its callback gets a new fetch.
                fetchCall = null;
                // 验证数据有效性
                boolean validData = data != null && URLUtil.isNetworkUrl(data.getUrl());
                if (validData) {
                    adData = data;
                    notifyLoadSuccess();
                } else {
                    AdLog.log("LandingPageAd", "Data format error");
                    InteractiveAdError error = new InteractiveAdError(5003, "Data format is not standardized");
                    notifyLoadFailure(error);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, String responseStr) {
                AdLog.log("LandingPageAd", "fetch data failed, please check the network");
                fetchCall = null;

                InteractiveAdError error;
                // -1000 becomes 5003; a positive code such as 404 keeps its code and message; zero
                // or another negative value, e.g. -5, becomes 5005 "Request Error: -5".
                if (errorCode == -1000) {
                    error = new InteractiveAdError(5003, "Request Error: " + errorCode);
                } else if (errorCode > 0) {
                    error = new InteractiveAdError(errorCode, errorMsg);
                } else {
                    error = new InteractiveAdError(5005, "Request Error: " + errorCode);
                }
                notifyLoadFailure(error);
            }
        });
    }

    @Override
    public String getUnitId() {
        return unitId;
    }

    @Override
    public boolean isAdLoaded() {
        return adData != null;
    }

    @Override
    public boolean isReady() {
        return isAdLoaded();
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void destroy() {
        this.adData = null;
        cancelFetch();
        cancelTimeout();
        FenreRiaSdk.getInstance().removeInitializationListener(initListener);
        loading = false;
    }

    @Override
    public synchronized void loadAd() {
        // unit filter
        if (SdkConfig.getInstance().bannerConfig != null) {
            if (!SdkConfig.getInstance().bannerConfig.isLandingPageUnit(unitId)) {
                InteractiveAdError error = InteractiveAdError.INVALID_UNIT;
                AdLog.log("LandingPageAd", "loadAd fail: " + error);
                notifyLoadFailure(error);
                return;
            }
        }

        if (isLoading()) {
            AdLog.log("LandingPageAd", "loadAd, is loading, skip.");
            return;
        }
        startLoad();
    }

    @Override
    public void show() {
        if (!FenreRiaSdk.isInitialized()) {
            AdLog.logWarning("LandingPageAd", "show, SDK is not initialized.");
            return;
        }

        if (!isAdLoaded()) {
            AdLog.logWarning("LandingPageAd", "show, Ad is not loaded.");
            return;
        }

        Context context = FenreRiaSdk.getInstance().getContext();
        if (context != null) {
            // Offline mode 1 is passed as the last flag to openWebViewPage. If the context is
            // null, nothing opens and no impression is tracked.
            AdClickHandler.openWebViewPage(context, adData.getUrl(), true, adData.getOfflineMode() == 1);
            if (adData.getImpressionTracker() != null) {
                TrackerManager.getInstance().track(new String[]{adData.getImpressionTracker()});
            }
        }

        // Starts loading the next ad. When that load starts, startLoad clears adData, so a second
        // show right away logs "Ad is not loaded".
        loadAd();
    }

    @Override
    public void setAdListener(LandingPageAdListener listener) {
        this.listener = listener;
    }

    protected void notifyLoadSuccess() {
        loading = false;
        cancelTimeout();

        Context context = FenreRiaSdk.getInstance().getContext();
        if (context != null && adData != null && !TextUtils.isEmpty(adData.getUrl())) {
            // Offline modes 1 and 2 prefetch the page HTML into the offline cache; any other mode
            // evicts a cached copy of that URL.
            if (adData.getOfflineMode() == 1 || adData.getOfflineMode() == 2) {
                OfflineManager.getInstance(context).prefetchHtml(adData.getUrl(), (OfflinePageLoader.Callback) null);
            } else {
                OfflineManager.getInstance(context).evict(adData.getUrl());
            }
        }

        // Removed here so later SDK initializations no longer call this instance.
        FenreRiaSdk.getInstance().removeInitializationListener(initListener);
        if (this.listener != null) {
            this.listener.onAdLoadSuccess(this);
        }
    }

    protected void notifyLoadFailure(AdError error) {
        // Fetch errors, bad data, the unit filter and the timer path all end here, and each ends
        // the load the same way before the listener is told.
        loading = false;
        cancelTimeout();

        FenreRiaSdk.getInstance().removeInitializationListener(initListener);
        if (this.listener != null) {
            this.listener.onAdLoadFailure(this, error);
        }
    }
}
