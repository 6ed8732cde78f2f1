/*
 * Loads a popup banner ad for one unit and shows it in PopupBannerActivity. loadAd filters the
 * unit through the banner config, and startLoad waits for SDK initialization through initListener
 * when needed. A 120-second timer bounds the load, and the outcome is reported with this
 * instance's AdInfo. Success keeps the page URL and, depending on its offline mode, prefetches it
 * into or evicts it from the offline cache.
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
import com.fenreria.sdk.core.ActivityLauncher;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.AdInfo;
import com.fenreria.sdk.core.AdLog;
import com.fenreria.sdk.core.SdkConfig;
import com.fenreria.sdk.core.SdkInitializationListener;
import com.fenreria.sdk.interactive.bean.PopupBannerBean;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

class PopupBannerAdImpl implements IPopupBannerAd {
    private final String unitId;
    private PopupBannerAdListener listener;
    private Cancelable fetchCall;
    private boolean loading = false;
    private Disposable timeoutTimer;
    private PopupBannerBean adData;
    /**
     * Built once from the unit ID and passed to every listener callback in place of this object.
     */
    private final AdInfo adInfo;

    public PopupBannerAdImpl(String unitId) {
        this.unitId = unitId;
        this.adInfo = new AdInfo(unitId);
    }

    /**
     * Runs when SDK initialization completes. A load that is still pending restarts with a new
     * timer and now fetches; an ended load ignores it.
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

    private void scheduleTimeout() {
        cancelTimeout();
        // Fires on the main thread after 120 seconds. If the load is still running, it ends it,
        // cancels the fetch and reports TIMEOUT unless an ad is loaded.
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
        // The old ad is dropped before loading, so isAdLoaded stays false until the new fetch
        // succeeds.
        adData = null;
        loading = true;
        if (!FenreRiaSdk.isInitialized()) {
            FenreRiaSdk.getInstance().tryInitialize();
            // Armed before waiting for initialization, so a stalled initialization still ends in
            // TIMEOUT.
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
        // Returns without sending a new request while one is pending.
        if (fetchCall != null) {
            return;
        }

        fetchCall = InteractiveAdApi.queryPopupBanners(context, unitId, new LoadCallback<PopupBannerBean>() {
            @Override
            public void onSuccess(PopupBannerBean data) {
                // Cleared first, so a listener that loads again from its callback gets a new fetch.
                fetchCall = null;
                // 验证数据有效性
                boolean validData = data != null && (URLUtil.isHttpUrl(data.getUrl()) || URLUtil.isHttpsUrl(data.getUrl()));
                // Only an http or https URL is accepted; null data or any other URL fails with
                // 5003.
                if (validData) {
                    adData = data;
                    notifyLoadSuccess();
                } else {
                    AdLog.log("PopupBannerAd", "Data format error");
                    InteractiveAdError error = new InteractiveAdError(5003, "Data format is not standardized");
                    notifyLoadFailure(error);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, String responseStr) {
                AdLog.log("PopupBannerAd", "fetch data failed, please check the network");
                fetchCall = null;

                InteractiveAdError error;
                // For example, -1000 becomes 5003 "Request Error: -1000", 503 keeps its own code
                // and message, and 0 becomes 5005 "Request Error: 0".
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
    public boolean isAdLoaded() {
        return this.adData != null;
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
            if (!SdkConfig.getInstance().bannerConfig.isPopupBannerUnit(unitId)) {
                InteractiveAdError error = InteractiveAdError.INVALID_UNIT;
                AdLog.log("PopupBannerAd", "loadAd fail: " + error);
                notifyLoadFailure(error);
                return;
            }
        }

        if (isLoading()) {
            AdLog.log("PopupBannerAd", "loadAd, is loading, skip.");
            return;
        }
        startLoad();
    }

    @Override
    public void show() {
        if (!FenreRiaSdk.isInitialized()) {
            AdLog.logWarning("PopupBannerAd", "show, SDK is not initialized.");
            return;
        }

        if (!isAdLoaded()) {
            AdLog.logWarning("PopupBannerAd", "show, Ad is not loaded.");
            return;
        }

        Context context = FenreRiaSdk.getInstance().getContext();
        // Showing does not clear adData, so the same banner can be shown again until the next load
        // or destroy.
        ActivityLauncher.startActivity(context, PopupBannerActivity.createIntent(context, this.adData.getUrl(), true));
    }

    @Override
    public void setPopupBannerAdListener(PopupBannerAdListener listener) {
        this.listener = listener;
    }

    protected void notifyLoadSuccess() {
        loading = false;
        cancelTimeout();

        Context context = FenreRiaSdk.getInstance().getContext();
        if (context != null && adData != null && !TextUtils.isEmpty(adData.getUrl())) {
            // Offline modes 1 and 2 prefetch the page HTML; any other mode evicts the cached copy
            // of that URL.
            if (adData.getOfflineMode() == 1 || adData.getOfflineMode() == 2) {
                OfflineManager.getInstance(context).prefetchHtml(adData.getUrl(), (OfflinePageLoader.Callback) null);
            } else {
                OfflineManager.getInstance(context).evict(adData.getUrl());
            }
        }

        // Removed here so later SDK initializations no longer reach this instance.
        FenreRiaSdk.getInstance().removeInitializationListener(initListener);
        if (this.listener != null) {
            this.listener.onAdLoadSuccess(this.adInfo);
        }
    }

    protected void notifyLoadFailure(AdError error) {
        // Every failure path ends here, and the loading flag and timer are cleared before the
        // listener is told.
        loading = false;
        cancelTimeout();

        FenreRiaSdk.getInstance().removeInitializationListener(initListener);
        if (this.listener != null) {
            this.listener.onAdLoadFailure(this.adInfo, error);
        }
    }
}
