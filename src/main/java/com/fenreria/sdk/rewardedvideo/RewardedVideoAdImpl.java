/*
 * Drives the load and show cycle for one rewarded ad unit and reports each step to a
 * RewardedVideoListener and to StatsManager. loadAd checks the unit against the config and calls
 * requestLoad. requestLoad either waits for SDK initialization through sdkInitListener or asks
 * RewardedVideoManager to load with adLoadCallback, while a 120-second timer bounds the wait. A
 * loaded ad is kept in currentAd with adEventCallback attached, and a non-null currentAd is what
 * "loaded" means here. show validates that ad, substitutes the entry id into its tracking URLs and
 * launches RewardedVideoCacheActivity with a VideoAdLauncher; a close or show error clears
 * currentAd so the next loadAd fetches a fresh ad.
 */
package com.fenreria.sdk.rewardedvideo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.AnalyticsEvent;
import com.fenreria.sdk.CacheDirectory;
import com.fenreria.sdk.OfflineManager;
import com.fenreria.sdk.OfflinePageLoader;
import com.fenreria.sdk.RewardedVideoShowEvent;
import com.fenreria.sdk.RewardedVideo1AdObject;
import com.fenreria.sdk.RewardedVideo201AdObject;
import com.fenreria.sdk.RewardedVideo2AdObject;
import com.fenreria.sdk.RewardedVideo3AdObject;
import com.fenreria.sdk.RewardedVideo4AdObject;
import com.fenreria.sdk.RewardedVideoAdObject;
import com.fenreria.sdk.RewardedVideoLoadEvent;
import com.fenreria.sdk.RewardedVideoPlayEvent;
import com.fenreria.sdk.StatsManager;
import com.fenreria.sdk.VastVideoAdObject;
import com.fenreria.sdk.WebVideoAdObject;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.AdInfo;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.AdLog;
import com.fenreria.sdk.core.AppLifecycle;
import com.fenreria.sdk.core.SdkConfig;
import com.fenreria.sdk.core.SdkInitializationListener;
import com.fenreria.sdk.core.TrackerManager;
import com.fenreria.sdk.core.videoad.AdEventCallback;
import com.fenreria.sdk.core.videoad.VideoAdInfo;
import com.fenreria.sdk.core.videoad.VideoAdLauncher;
import com.fenreria.sdk.core.videoad.VideoAdListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.concurrent.TimeUnit;

/* package */class RewardedVideoAdImpl implements IRewardedVideo {

    private final AdInfo adUnit;
    /**
     * Set by requestLoad and cleared by a load result, the timeout or destroy; load callbacks that
     * arrive while it is false are dropped.
     */
    private boolean loading = false;
    /**
     * The loaded ad; it is cleared on close, on show error, on destroy and at the start of each
     * new load.
     */
    private VideoAdInfo currentAd;
    /**
     * Controller of the ad being shown; the previous one is stopped before a new one is created,
     * and it is also stopped on close, show error and destroy.
     */
    private VideoAdLauncher showController;
    private RewardedVideoListener rewardedListener;
    /**
     * Set by loadAd; while it is still 0, no load stats are recorded.
     */
    private long loadStartMillis;
    /**
     * Set by show; while it is still 0, no show stats are recorded.
     */
    private long showStartMillis;

    public RewardedVideoAdImpl(String unitId) {
        adUnit = new AdInfo(unitId);
    }

    private Disposable timeoutSubscription;

    /**
     * After 120 seconds, if still loading, this stops loading, unregisters both listeners and
     * reports TIMEOUT unless an ad arrived. It runs on the main thread, where load results arrive,
     * so the two never race.
     */
    private void scheduleTimeout() {
        // Any earlier timer is disposed first, so at most one timeout is pending per instance.
        cancelTimeout();
        timeoutSubscription = Observable.timer(120L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    if (!isLoading()) {
                        return;
                    }
                    // Clearing the flag here makes adLoadCallback ignore any late result from the
                    // manager.
                    loading = false;
                    timeoutSubscription = null;

                    // unregister
                    FenreRiaSdk.getInstance().removeInitializationListener(sdkInitListener);
                    RewardedVideoManager.getInstance().removeListener(adUnit.getUnitId(), adLoadCallback);

                    if (!isAdLoaded()) {
                        notifyLoadFailure(RewardAdError.TIMEOUT);
                    }
                });
    }

    private void cancelTimeout() {
        if (timeoutSubscription != null) {
            timeoutSubscription.dispose();
            timeoutSubscription = null;
        }
    }

    private boolean isLoading() {
        return loading;
    }

    private void requestLoad() {
        // launchCacheActivity marks an ad as used, and it stays in currentAd until it closes or
        // fails to show, so a new load is refused during that time.
        if (currentAd != null && currentAd.isUsed()) {
            notifyLoadFailure(new RewardAdError(RewardAdError.VIDEO_IS_SHOWING_ERROR_CODE, "Video is showing"));
            return;
        }

        // Drops any loaded but unshown ad, so isAdLoaded stays false until the new result arrives.
        currentAd = null;
        loading = true;

        // When the SDK is not ready the load is parked, and sdkInitListener calls requestLoad
        // again once initialization finishes. That second call schedules a fresh timer, so if
        // initialization takes 30 seconds the network load still gets a full 120 seconds.
        if (!FenreRiaSdk.isInitialized()) {
            FenreRiaSdk.getInstance().tryInitialize();
            scheduleTimeout();
            FenreRiaSdk.getInstance().addInitializationListener(sdkInitListener);
            return;
        }

        scheduleTimeout();
        RewardedVideoManager.getInstance().loadAd(adUnit.getUnitId(), adLoadCallback);
    }

    /**
     * Receives the manager's result for this unit. Both methods ignore results while an ad is
     * already held or when no load is in progress, so a result after the timeout or destroy is not
     * reported.
     */
    private final VideoAdListener adLoadCallback = new VideoAdListener() {
        @Override
        public void onAdLoaded(VideoAdInfo adInfo) {
            if (isAdLoaded()) {
                return;
            }
            if (!isLoading()) {
                return;
            }
            loading = false;
            cancelTimeout();
            currentAd = adInfo;
            // Attaching adEventCallback routes this ad's later show, completion, click and close
            // events back to this instance.
            currentAd.setCallback(adEventCallback);
            AdObject obj = currentAd.getAd().getAdObject();
            // For this ad type the popup page is prefetched right after load, provided a context
            // and a non-empty popup link exist.
            if (obj instanceof RewardedVideo201AdObject) {
                AdAsset.Link popupLink = ((RewardedVideo201AdObject) obj).getPopupLink();
                Context context = FenreRiaSdk.getInstance().getContext();
                if (context != null && popupLink != null && !TextUtils.isEmpty(popupLink.getLink())) {
                    OfflineManager.getInstance(context).prefetchHtml(popupLink.getLink(), (OfflinePageLoader.Callback) null);
                }
            }
            // unregister
            FenreRiaSdk.getInstance().removeInitializationListener(sdkInitListener);
            RewardedVideoManager.getInstance().removeListener(adUnit.getUnitId(), adLoadCallback);

            notifyLoadSuccess();
        }

        @Override
        public void onAdLoadFailure(AdError error) {
            if (isAdLoaded()) {
                return;
            }
            if (!isLoading()) {
                return;
            }
            loading = false;
            cancelTimeout();

            // unregister
            FenreRiaSdk.getInstance().removeInitializationListener(sdkInitListener);
            RewardedVideoManager.getInstance().removeListener(adUnit.getUnitId(), adLoadCallback);

            notifyLoadFailure(new RewardAdError(error));
        }
    };

    /**
     * Each handler acts only while an ad is loaded and only for that same VideoAdInfo instance, so
     * events from an ad that was already closed or replaced are dropped.
     */
    private final AdEventCallback adEventCallback = new AdEventCallback() {
        @Override
        public void onShowed(VideoAdInfo adInfo) {
            if (!isAdLoaded()) {
                return;
            }
            if (currentAd != adInfo) {
                return;
            }
            notifyShown();
        }

        @Override
        public void onShowError(VideoAdInfo adInfo, AdError error) {
            if (!isAdLoaded()) {
                return;
            }
            if (currentAd != adInfo) {
                return;
            }
            // Clearing currentAd frees the unit for a new load, since requestLoad refuses only
            // while a used ad is still held.
            currentAd = null;
            showController.stop();
            notifyShowError(new RewardAdError(error));
        }

        @Override
        public void onShowCompleted(VideoAdInfo adInfo) {
            if (!isAdLoaded()) {
                return;
            }
            if (currentAd != adInfo) {
                return;
            }
            // The reward notification is tied to completion and is sent whether or not the user
            // closes the ad afterwards.
            if (rewardedListener != null) {
                rewardedListener.onRewardedAdCompleted(adUnit);
            }
        }

        @Override
        public void onClick(VideoAdInfo adInfo) {
            if (!isAdLoaded()) {
                return;
            }
            if (currentAd != adInfo) {
                return;
            }
            if (rewardedListener != null) {
                rewardedListener.onRewardedAdClick(adUnit);
            }
        }

        @Override
        public void onClose(VideoAdInfo adInfo) {
            if (!isAdLoaded()) {
                return;
            }
            if (currentAd != adInfo) {
                return;
            }
            // ad invalidated
            currentAd = null;
            showController.stop();
            if (rewardedListener != null) {
                rewardedListener.onRewardedAdClosed(adUnit);
            }
        }
    };

    /**
     * Resumes a load parked in requestLoad; if the timeout or destroy already ended that load,
     * initialization finishing does nothing.
     */
    private final SdkInitializationListener sdkInitListener = new SdkInitializationListener() {
        @Override
        public void onInitializationFinished() {
            if (!isLoading()) {
                return;
            }
            cancelTimeout();
            requestLoad();
        }
    };

    /**
     * Substitutes the trimmed entry id for each "XB_ENTRY_ID" placeholder in the entry-play URL,
     * the impression and click tracker URLs and the ad link, writing back into the arrays and
     * objects the getters return. A null or empty id, or missing ad data, leaves everything
     * unchanged, so show() without an id keeps the placeholders.
     */
    private void replaceEntryId(String entryId) {
        if (TextUtils.isEmpty(entryId)) return;
        if (currentAd == null) return;

        AdvertData ad = currentAd.getAd();
        if (ad == null) return;

        AdvertData.EntryStat stat = ad.getEntryStat();
        if (stat == null) return;

        // For example, an entry id of " home " becomes "home", so "e=XB_ENTRY_ID" in a tracker
        // turns into "e=home".
        final String id = entryId.trim();

        String entryPlay = stat.getEntryPlay();
        if (entryPlay != null) {
            stat.setEntryPlay(entryPlay.replace("XB_ENTRY_ID", id));
        }

        AdvertData.AdImpTracker[] impTrackers = ad.getImpTrackers();
        if (impTrackers != null) {
            for (AdvertData.AdImpTracker tracker : impTrackers) {
                String[] urls = tracker.getUrls();
                if (urls == null) continue;
                for (int i = 0; i < urls.length; i++) {
                    String url = urls[i];
                    if (url != null) {
                        urls[i] = url.replace("XB_ENTRY_ID", id);
                    }
                }
            }
        }

        String[] clickTrackers = ad.getClickTrackers();
        if (clickTrackers != null) {
            for (int i = 0; i < clickTrackers.length; i++) {
                String url = clickTrackers[i];
                if (url != null) {
                    clickTrackers[i] = url.replace("XB_ENTRY_ID", id);
                }
            }
        }

        AdObject obj = ad.getAdObject();
        if (obj != null && obj.getLink() != null) {
            String link = obj.getLink().getUrl();
            if (link != null) {
                obj.getLink().setUrl(link.replace("XB_ENTRY_ID", id));
            }
        }
    }

    /**
     * The context falls back in order: the activity from RewardedVideoAd, then the current
     * activity from AppLifecycle, then the application context. The NEW_TASK flag added below lets
     * the start work from a non-activity context.
     */
    private void launchCacheActivity() {
        Context appContext = FenreRiaSdk.getInstance().getContext();
        if (appContext == null) {
            notifyShowError(new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Sdk initialize error, context is null."));
            return;
        }
        Context context = RewardedVideoAd.getActivity();
        if (context == null) {
            AppLifecycle appLifecycle = FenreRiaSdk.getInstance().getAppLifecycle();
            if (appLifecycle != null) {
                context = appLifecycle.getCurrentActivity();
            }
        }
        if (context == null) {
            context = appContext;
        }

        AdvertData ad = currentAd.getAd();
        AdObject adObject = ad.getAdObject();
        if (adObject != null) {
            // This is the video stored in the VideoAdInfo at load time, which the fetcher already
            // checked for a non-empty URL.
            AdAsset.Video video = currentAd.getResponse();
            if (video == null) {
                notifyShowError(RewardAdError.NOT_FILL);
                return;
            }
            String videoUrl = video.getUrl();
            String coverUrl = video.getCover();
            // The countdown is the time-count interval of whichever ad type matches, or 0 when the
            // type is not listed or has no time count.
            int showTime = 0;
            if (ad.getAdObject() instanceof RewardedVideoAdObject) {
                RewardedVideoAdObject adObj = (RewardedVideoAdObject) ad.getAdObject();
                showTime = adObj.getTimeCount() != null ? adObj.getTimeCount().getInterval() : 0;
            } else if (ad.getAdObject() instanceof RewardedVideo1AdObject) {
                RewardedVideo1AdObject adObj = (RewardedVideo1AdObject) ad.getAdObject();
                showTime = adObj.getTimeCount() != null ? adObj.getTimeCount().getInterval() : 0;
            } else if (ad.getAdObject() instanceof RewardedVideo2AdObject) {
                RewardedVideo2AdObject adObj = (RewardedVideo2AdObject) ad.getAdObject();
                showTime = adObj.getTimeCount() != null ? adObj.getTimeCount().getInterval() : 0;
            } else if (ad.getAdObject() instanceof RewardedVideo3AdObject) {
                RewardedVideo3AdObject adObj = (RewardedVideo3AdObject) ad.getAdObject();
                showTime = adObj.getTimeCount() != null ? adObj.getTimeCount().getInterval() : 0;
            } else if (ad.getAdObject() instanceof RewardedVideo4AdObject) {
                RewardedVideo4AdObject adObj = (RewardedVideo4AdObject) ad.getAdObject();
                showTime = adObj.getTimeCount() != null ? adObj.getTimeCount().getInterval() : 0;
            } else if (ad.getAdObject() instanceof RewardedVideo201AdObject) {
                RewardedVideo201AdObject adObj = (RewardedVideo201AdObject) ad.getAdObject();
                showTime = adObj.getTimeCount() != null ? adObj.getTimeCount().getInterval() : 0;
            } else if (ad.getAdObject() instanceof VastVideoAdObject) {
                VastVideoAdObject adObj = (VastVideoAdObject) ad.getAdObject();
                showTime = adObj.getTimeCount() != null ? adObj.getTimeCount().getInterval() : 0;
            } else if (ad.getAdObject() instanceof WebVideoAdObject) {
                WebVideoAdObject adObj = (WebVideoAdObject) ad.getAdObject();
                showTime = adObj.getTimeCount() != null ? adObj.getTimeCount().getInterval() : 0;
            }
            String uri;
            // Videos that need no download use their URL directly, while downloaded ones must
            // already be in CacheDirectory; otherwise uri is null and the show fails with
            // NOT_FILL.
            if (!video.isNeedDownload()) {
                uri = videoUrl;
            } else {
                File file = CacheDirectory.getInstance(context).getCachedFile(videoUrl);
                uri = file != null ? Uri.fromFile(file).toString() : null;
            }
            Intent intent;
            if (uri == null || (intent = RewardedVideoCacheActivity.createIntent(context, null, null,
                    "sharp", videoUrl, uri, coverUrl, showTime, ad)) == null) {
                notifyShowError(RewardAdError.NOT_FILL);
                return;
            }
            intent.putExtra("extra.unitid", adUnit.getUnitId());
            // From here the ad counts as used, and because setShowing is static, isReady and show
            // on any instance see a show in progress.
            currentAd.setUsed(true);
            VideoAdLauncher.setShowing(true);
            if (showController != null) {
                showController.stop();
            }
            // The new controller receives the application context rather than the activity chosen
            // above.
            showController = new VideoAdLauncher(context.getApplicationContext(), currentAd);
            showController.start();
            RewardedVideoPlayEvent event = new RewardedVideoPlayEvent(true, ad.getType(), null, ad.getSid());
            StatsManager.recordEvents(new AnalyticsEvent[]{event});
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public boolean isAdLoaded() {
        return currentAd != null;
    }

    @Override
    public boolean isAdInvalidated() {
        // No ad (before load or after close) is no ad to use.
        return currentAd == null || !currentAd.isReadyToPlay();
    }

    /**
     * Asks the manager whether the unit has an ad ready, independently of currentAd in this
     * instance.
     */
    @Override
    public boolean hasRewardedVideo() {
        return RewardedVideoManager.getInstance().isAdReady(adUnit.getUnitId());
    }

    @Override
    public boolean isReady() {
        // Ready means loaded, still playable and no rewarded video showing in any instance, since
        // VideoAdLauncher.isShowing is static.
        return isAdLoaded() && !isAdInvalidated() && !VideoAdLauncher.isShowing();
    }

    @Override
    public String getId() {
        VideoAdInfo videoAd = currentAd;
        if (videoAd != null) {
            return videoAd.getAdId();
        }
        return null;
    }

    @Override
    public void destroy() {
        // The listener is cleared first and loading is reset last, so nothing is reported after
        // destroy and late load results are dropped.
        rewardedListener = null;
        currentAd = null;
        RewardedVideoManager.getInstance().removeListener(adUnit.getUnitId(), adLoadCallback);
        if (showController != null) {
            showController.stop();
        }
        cancelTimeout();

        FenreRiaSdk.getInstance().removeInitializationListener(sdkInitListener);
        loading = false;
    }

    @Override
    public synchronized void loadAd() {
        // Timing starts before the checks, so an INVALID_UNIT failure is also recorded with its
        // cost.
        loadStartMillis = System.currentTimeMillis();
        // A unit is rejected only when a banner config exists and lacks it; with no config, every
        // unit passes.
        if (SdkConfig.getInstance().bannerConfig != null && !SdkConfig.getInstance().bannerConfig.hasRewardedUnit(adUnit.getUnitId())) {
            RewardAdError error = RewardAdError.INVALID_UNIT;
            AdLog.log("RewardedVideoAd", "loadAd fail: " + error);
            notifyLoadFailure(error);
            return;
        }
        // A second loadAd during a load returns without any callback, and the result of the first
        // load is the one that gets reported.
        if (isLoading()) {
            AdLog.log("RewardedVideoAd", "loadAd, is loading, skip.");
            return;
        }

        requestLoad();
    }

    @Override
    public void show() {
        show(null);
    }

    @Override
    public void show(String entryId) {
        // The checks run in order: SDK initialized, no ad showing, ad loaded, ad still valid. Each
        // failure goes through notifyShowError and is timed from this moment.
        showStartMillis = System.currentTimeMillis();
        if (!FenreRiaSdk.isInitialized()) {
            notifyShowError(RewardAdError.NOT_INITIALIZE_FINISHED);
            return;
        }
        if (VideoAdLauncher.isShowing()) {
            notifyShowError(new RewardAdError(RewardAdError.VIDEO_IS_SHOWING_ERROR_CODE, "Ad is already showing."));
            return;
        }

        if (!isAdLoaded()) {
            notifyShowError(new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Ad is not loaded."));
            return;
        }
        if (isAdInvalidated()) {
            notifyShowError(RewardAdError.INVALID);
            return;
        }

        // Placeholders are replaced before the entry-play URL is tracked, so the tracked URL
        // carries the id.
        replaceEntryId(entryId);

        // track entry play
        AdvertData ad = currentAd.getAd();
        if (ad.getEntryStat() != null && !TextUtils.isEmpty(ad.getEntryStat().getEntryPlay())) {
            TrackerManager.getInstance().track(new String[]{ad.getEntryStat().getEntryPlay()});
        }

        launchCacheActivity();
    }

    @Override
    public void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedListener = listener;
    }

    /**
     * The load cost is measured from loadStartMillis; for example, a start at 1000 ms and a result
     * at 3500 ms records 2500 ms.
     */
    protected void notifyLoadSuccess() {
        if (rewardedListener != null) {
            rewardedListener.onRewardedAdLoadSuccess(adUnit);
        }

        if (adUnit != null && loadStartMillis > 0) {
            long cost = System.currentTimeMillis() - loadStartMillis;
            RewardedVideoLoadEvent.Result r = new RewardedVideoLoadEvent.Result(true, 0, null, cost);
            RewardedVideoLoadEvent event = new RewardedVideoLoadEvent(adUnit.getUnitId(), r);
            StatsManager.recordEvents(new AnalyticsEvent[]{event});
        }
    }

    protected void notifyLoadFailure(RewardAdError error) {
        if (rewardedListener != null) {
            rewardedListener.onRewardedAdLoadFailure(adUnit, error);
        }

        if (adUnit != null && loadStartMillis > 0) {
            long cost = System.currentTimeMillis() - loadStartMillis;
            // A null error is recorded with code 0 and no message.
            int errorCode = error != null ? error.getErrorCode() : 0;
            String errorMessage = error != null ? error.getErrorMessage() : null;
            RewardedVideoLoadEvent.Result r = new RewardedVideoLoadEvent.Result(false, errorCode, errorMessage, cost);
            RewardedVideoLoadEvent event = new RewardedVideoLoadEvent(adUnit.getUnitId(), r);
            StatsManager.recordEvents(new AnalyticsEvent[]{event});
        }
    }

    protected void notifyShown() {
        if (rewardedListener != null) {
            rewardedListener.onRewardedAdShowed(adUnit);
        }

        // The cost spans from the latest show call to the ad reporting that it was shown.
        if (adUnit != null && showStartMillis > 0) {
            long cost = System.currentTimeMillis() - showStartMillis;
            RewardedVideoShowEvent.Result r = new RewardedVideoShowEvent.Result(true, 0, null, cost);
            RewardedVideoShowEvent event = new RewardedVideoShowEvent(adUnit.getUnitId(), r);
            StatsManager.recordEvents(new AnalyticsEvent[]{event});
        }
    }

    protected void notifyShowError(RewardAdError error) {
        if (rewardedListener != null) {
            rewardedListener.onRewardedAdShowError(adUnit, error);
        }

        // Show errors raised later by adEventCallback are also timed from the latest show call.
        if (adUnit != null && showStartMillis > 0) {
            long cost = System.currentTimeMillis() - showStartMillis;
            int errorCode = error != null ? error.getErrorCode() : 0;
            String errorMessage = error != null ? error.getErrorMessage() : null;
            RewardedVideoShowEvent.Result r = new RewardedVideoShowEvent.Result(false, errorCode, errorMessage, cost);
            RewardedVideoShowEvent event = new RewardedVideoShowEvent(adUnit.getUnitId(), r);
            StatsManager.recordEvents(new AnalyticsEvent[]{event});
        }
    }
}
