/*
 * Loads and shows one interstitial ad for a single unit id. loadAd goes through startLoad, which
 * either asks the shared InterstitialRequestManager for an ad or, if the SDK is not initialized,
 * starts initialization and waits on initListener; a 120-second timer covers both paths.
 * loadCallback settles the load once, keeps the ad in currentAd and attaches showCallback to it.
 * show checks SDK state, the global showing flag, load and validity, rewrites entry-id
 * placeholders, fires the entry tracker, and presentAd starts the show activity with a
 * VideoAdLauncher session. Every notify method calls the listener and then records a timed
 * analytics event.
 */
package com.fenreria.sdk.interstitial;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdData;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.AnalyticsEvent;
import com.fenreria.sdk.CacheDirectory;
import com.fenreria.sdk.InterstitialAdObject;
import com.fenreria.sdk.InterstitialEvent;
import com.fenreria.sdk.InterstitialLoadEvent;
import com.fenreria.sdk.InterstitialShowEvent;
import com.fenreria.sdk.StatsManager;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.AdLog;
import com.fenreria.sdk.core.FenreriaAd;
import com.fenreria.sdk.core.AppLifecycle;
import com.fenreria.sdk.core.SdkConfig;
import com.fenreria.sdk.core.SdkInitializationListener;
import com.fenreria.sdk.core.TrackerManager;
import com.fenreria.sdk.core.videoad.AdEventCallback;
import com.fenreria.sdk.core.videoad.VideoAdInfo;
import com.fenreria.sdk.core.videoad.VideoAdLauncher;
import com.fenreria.sdk.core.videoad.VideoAdListener;
import com.fenreria.sdk.rewardedvideo.InterstitialShowActivity;
import com.fenreria.sdk.rewardedvideo.RewardAdError;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.concurrent.TimeUnit;

class InterstitialAdImpl implements IInterstitialAd, FenreriaAd {

    /**
     * Applies to the whole load, so it covers both the wait for SDK initialization and the ad
     * request itself.
     */
    private static final int TIMEOUT_SECONDS = 120;

    private final String unitId;
    /**
     * True from startLoad until a load callback, the timeout or destroy clears it; loadAd skips
     * while it is true, and the load callbacks and timeout ignore results while it is false.
     */
    private boolean loading = false;
    /**
     * Both start times stay 0 until the first loadAd or show, and the notify methods record no
     * stats while their start time is 0.
     */
    private long loadStartTime;
    private long showStartTime;

    /**
     * Non-null means an ad is loaded; startLoad, close, show error and destroy set it to null.
     */
    private VideoAdInfo currentAd;
    /**
     * Session for the ad being shown; presentAd replaces it, and close, show error and destroy
     * stop it.
     */
    private VideoAdLauncher activeSession;
    private InterstitialAdListener adListener;
    /**
     * Pending timeout; null when no timer is scheduled.
     */
    private Disposable timeoutTask;

    /**
     * This same instance is passed to requestAd and cancelAd, so cancellation matches the
     * registration by listener.
     */
    private final VideoAdListener loadCallback = new VideoAdListener() {

        @Override
        public void onAdLoaded(VideoAdInfo videoAdInfo) {
            // Results that arrive when an ad is already held, or when no load is pending, are
            // dropped, so each load settles at most once.
            if (isAdLoaded()) {
                return;
            }
            if (!isLoading()) {
                return;
            }
            // The load state is cleared and the timer cancelled before the listener runs, so the
            // timeout cannot report a second result for this load.
            loading = false;
            cancelTimeout();
            currentAd = videoAdInfo;
            // set callback
            currentAd.setCallback(showCallback);
            // Removing the init listener and the request registration stops either one from
            // restarting or delivering this finished load.
            FenreRiaSdk.getInstance().removeInitializationListener(initListener);
            InterstitialRequestManager.getInstance().cancelAd(unitId, loadCallback);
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
            FenreRiaSdk.getInstance().removeInitializationListener(initListener);
            InterstitialRequestManager.getInstance().cancelAd(unitId, loadCallback);
            notifyLoadFailure(new RewardAdError(error));
        }
    };

    /**
     * Attached to each loaded ad; every event is compared by identity with currentAd, so events
     * from an ad that was replaced or closed are ignored.
     */
    private final AdEventCallback showCallback = new AdEventCallback() {
        @Override
        public void onShowed(VideoAdInfo videoAdInfo) {
            if (!isAdLoaded()) {
                return;
            }
            if (currentAd != videoAdInfo) {
                return;
            }
            notifyShowed();
        }

        @Override
        public void onShowError(VideoAdInfo videoAdInfo, AdError error) {
            if (!isAdLoaded()) {
                return;
            }
            if (currentAd != videoAdInfo) {
                return;
            }
            String logMessage = "onAdShowError: " + error;
            // Clearing the ad makes isAdLoaded false, so any later event from the same ad is
            // ignored and show reports "not loaded" until a new load.
            currentAd = null;
            activeSession.stop();
            notifyShowError(new RewardAdError(error));
        }

        @Override
        public void onShowCompleted(VideoAdInfo videoAdInfo) {
            if (!isAdLoaded()) {
                return;
            }
            // Completion passes the same checks but triggers nothing.
            if (currentAd != videoAdInfo) {
                return;
            }
            // not implement
        }

        @Override
        public void onClick(VideoAdInfo videoAdInfo) {
            // click callback
            if (!isAdLoaded()) {
                return;
            }
            if (currentAd != videoAdInfo) {
                return;
            }
            if (adListener != null) {
                adListener.onAdClick(InterstitialAdImpl.this);
            }
        }

        @Override
        public void onClose(VideoAdInfo videoAdInfo) {
            // close callback
            if (!isAdLoaded()) {
                return;
            }
            if (currentAd != videoAdInfo) {
                return;
            }
            // Same ordering as the show-error path: the ad is dropped and the session stopped
            // before the listener hears about the close.
            currentAd = null;
            activeSession.stop();
            if (adListener != null) {
                adListener.onAdClosed(InterstitialAdImpl.this);
            }
        }
    };

    /**
     * Registered only while startLoad is waiting for initialization; the load callbacks, the
     * timeout and destroy remove it.
     */
    private final SdkInitializationListener initListener = new SdkInitializationListener() {
        @Override
        public void onInitializationFinished() {
            if (!isLoading()) {
                return;
            }
            // startLoad schedules a new 120-second timer, so the ad request gets its own full
            // window after the wait for initialization.
            cancelTimeout();
            startLoad();
        }
    };

    public InterstitialAdImpl(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Cancels any earlier timer first, so only one timeout is pending at a time.
     */
    private void scheduleTimeout() {
        cancelTimeout();
        // Fires once after 120 seconds, on the Android main thread.
        timeoutTask = Observable.timer(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    String logMessage = "load timeout, isLoading " + isLoading();
                    if (!isLoading()) {
                        return;
                    }
                    loading = false;
                    // Nulled here because the timer has already fired and has nothing left to
                    // dispose.
                    timeoutTask = null;
                    FenreRiaSdk.getInstance().removeInitializationListener(initListener);
                    InterstitialRequestManager.getInstance().cancelAd(unitId, loadCallback);
                    // Failure is reported only when nothing is held.
                    if (!isAdLoaded()) {
                        notifyLoadFailure(RewardAdError.TIMEOUT);
                    }
                });
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.dispose();
            timeoutTask = null;
        }
    }

    private boolean isLoading() {
        return loading;
    }

    /**
     * Starts a load, or refuses while the held ad has been marked used by presentAd.
     */
    private void startLoad() {
        // check reward video ad playing, dispose this call
        if (currentAd != null && currentAd.isUsed()) {
            notifyLoadFailure(new RewardAdError(RewardAdError.VIDEO_IS_SHOWING_ERROR_CODE, "Video is showing"));
            return;
        }
        // Drops any unused ad so that isAdLoaded is false during the load and loadCallback accepts
        // the result.
        currentAd = null;
        loading = true;
        // Not yet initialized: initialization is started and the load resumes from initListener,
        // with the timeout still covering the wait.
        if (!FenreRiaSdk.isInitialized()) {
            FenreRiaSdk.getInstance().tryInitialize();
            scheduleTimeout();
            FenreRiaSdk.getInstance().addInitializationListener(initListener);
            return;
        }
        scheduleTimeout();
        InterstitialRequestManager.getInstance().requestAd(unitId, loadCallback);
    }

    /**
     * Rewrites the XB_ENTRY_ID placeholder in place in the held ad's data: entry play URL,
     * impression and click tracker URLs, and the link's URL. Example: actionId " home " is
     * trimmed, so "e=XB_ENTRY_ID" becomes "e=home". A null or empty actionId leaves every
     * placeholder as is. After one replacement the placeholder is gone, so a later show with
     * another id changes nothing.
     */
    private void fillEntryIds(String actionId) {
        if (TextUtils.isEmpty(actionId)) {
            return;
        }
        if (currentAd == null) {
            return;
        }
        AdvertData advertData = currentAd.getAd();
        if (advertData == null) {
            return;
        }
        // check entry stat
        AdvertData.EntryStat entryStat = advertData.getEntryStat();
        if (entryStat == null) {
            return;
        }

        // Trimming happens only after the null checks above; an id that is all spaces becomes "",
        // so the placeholder is replaced with nothing.
        actionId = actionId.trim();

        // check entry play
        String entryPlayUrlStr = entryStat.getEntryPlay();
        if (entryPlayUrlStr != null) {
            entryPlayUrlStr = entryPlayUrlStr.replace("XB_ENTRY_ID", actionId);
            entryStat.setEntryPlay(entryPlayUrlStr);
        }

        // check impl tracker
        AdvertData.AdImpTracker[] tracker = advertData.getImpTrackers();
        if (tracker != null) {
            for (AdvertData.AdImpTracker adImpTracker : tracker) {
                String[] urls = adImpTracker.getUrls();
                if (urls != null) {
                    for (int i = 0; i < urls.length; i++) {
                        String url = urls[i];
                        if (url == null) {
                            continue;
                        }
                        url = url.replace("XB_ENTRY_ID", actionId);
                        urls[i] = url;
                    }
                }
            }
        }

        // check click
        String[] clickTrackers = advertData.getClickTrackers();
        if (clickTrackers != null) {
            for (int i = 0; i < clickTrackers.length; i++) {
                String clickTracker = clickTrackers[i];
                if (clickTracker == null) {
                    continue;
                }
                clickTracker = clickTracker.replace("XB_ENTRY_ID", actionId);
                clickTrackers[i] = clickTracker;
            }
        }

        // check ad object link
        AdObject adObject = advertData.getAdObject();
        if (adObject != null && adObject.getLink() != null) {
            String linkUrl = adObject.getLink().getUrl();
            if (linkUrl != null) {
                linkUrl = linkUrl.replace("XB_ENTRY_ID", actionId);
                adObject.getLink().setUrl(linkUrl);
            }
        }
    }

    /**
     * Picks a context to launch from, in this order: InterstitialAd.getActivity(), then the
     * lifecycle's current activity, then the SDK context. It then builds the show intent from the
     * cached video, or from the URL when there is no video. If the ad has no AdObject, nothing is
     * launched and no callback is made.
     */
    private void presentAd() {
        Context context = FenreRiaSdk.getInstance().getContext();
        if (context == null) {
            notifyShowError(new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Sdk initialize error, context is null."));
            return;
        }
        Context activity = InterstitialAd.getActivity();
        // activity is null, try to app process to get activity context
        if (activity == null) {
            AppLifecycle lifecycle = FenreRiaSdk.getInstance().getAppLifecycle();
            if (lifecycle != null) {
                activity = lifecycle.getCurrentActivity();
            }
        }
        // just try to get application context
        if (activity == null) {
            activity = context;
        }
        // currentAd is non-null here because show returns early when no ad is loaded.
        AdvertData ad = currentAd.getAd();
        AdObject adObject = ad.getAdObject();
        if (adObject != null) {
            AdAsset.TimeCount time = adObject instanceof InterstitialAdObject ? ((InterstitialAdObject) adObject).getTimeCount() : null;
            // The countdown interval comes only from an InterstitialAdObject; for any other
            // AdObject it is 0.
            int timeCount = time != null ? time.getInterval() : 0;
            AdAsset.Video video = currentAd.getResponse();
            String url = currentAd.getUrl();
            Intent intent = null;
            if (video != null) {
                File file = CacheDirectory.getInstance(activity).getCachedFile(video.getUrl());
                String cover = video.getCover();
                // A video that is not in the cache leaves the intent null, and the show fails with
                // NOT_FILL.
                if (file != null) {
                    intent = InterstitialShowActivity.createIntent(activity, url, Uri.fromFile(file).toString(),
                            cover, timeCount, (AdData) ad, null);
                }
            } else {
                if (url != null) {
                    // Without a video, the URL is passed both as the page URL and in the cover
                    // position.
                    intent = InterstitialShowActivity.createIntent(activity, url, null, url,
                            timeCount, (AdData) ad, null);
                }
            }
            if (intent != null) {
                // Marking the ad used makes startLoad refuse while it is held, and the global
                // showing flag makes every show call refuse until the flag is reset.
                currentAd.setUsed(true);
                VideoAdLauncher.setShowing(true);
                // Any earlier session is stopped before it is replaced, so it does not keep
                // running without a reference.
                if (activeSession != null) {
                    activeSession.stop();
                }
                activeSession = new VideoAdLauncher(activity.getApplicationContext(), currentAd);
                activeSession.start();
                InterstitialEvent interstitialEvent = new InterstitialEvent(true, ad.getType(),
                        null, ad.getSid());
                StatsManager.recordEvents(new AnalyticsEvent[]{interstitialEvent});
                // set new task flag
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } else {
                notifyShowError(RewardAdError.NOT_FILL);
            }
        }
    }

    @Override
    public String getUnitId() {
        return unitId;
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
     * Ready means an ad is held, its isReadyToPlay() is true, and no ad is showing anywhere.
     */
    @Override
    public boolean isReady() {
        return isAdLoaded()
                && !isAdInvalidated()
                && !VideoAdLauncher.isShowing();
    }

    @Override
    public String getId() {
        return currentAd != null ? currentAd.getAdId() : null;
    }

    /**
     * The listener is cleared first, so nothing done during teardown reaches the caller. The
     * shared showing flag is not reset here.
     */
    @Override
    public void destroy() {
        String logMessage = "destroy: " + this.hashCode();
        adListener = null;
        currentAd = null;
        InterstitialRequestManager.getInstance().cancelAd(unitId, loadCallback);
        if (activeSession != null) {
            activeSession.stop();
        }
        cancelTimeout();
        FenreRiaSdk.getInstance().removeInitializationListener(initListener);
        loading = false;
    }

    /**
     * A unit missing from the interstitial config fails right away, and stats are recorded because
     * loadStartTime has just been set. A call made while a load is pending is dropped without any
     * callback.
     */
    @Override
    public synchronized void loadAd() {
        loadStartTime = System.currentTimeMillis();
        String logMessage = "loadAd: " + this.hashCode();
        if (SdkConfig.getInstance().bannerConfig != null
                && !SdkConfig.getInstance().bannerConfig.hasInterstitialUnit(getUnitId())) {
            RewardAdError error = RewardAdError.INVALID_UNIT;
            AdLog.log("InterstitialAd", "loadAd fail: " + error);
            notifyLoadFailure(error);
            return;
        }
        if (isLoading()) {
            AdLog.log("InterstitialAd", "loadAd, is loading, skip.");
            return;
        }
        // start load
        startLoad();
    }

    @Override
    public void show() {
        show(null);
    }

    /**
     * Checks run in this order: SDK initialized, nothing showing, ad loaded, ad valid. Each
     * failure goes only to notifyShowError, and the held ad is kept.
     */
    @Override
    public void show(String actionId) {
        showStartTime = System.currentTimeMillis();
        if (!FenreRiaSdk.isInitialized()) {
            notifyShowError(RewardAdError.NOT_INITIALIZE_FINISHED);
            return;
        }
        if (VideoAdLauncher.isShowing()) {
            notifyShowError(new RewardAdError(RewardAdError.VIDEO_IS_SHOWING_ERROR_CODE, "Ad is already showing."));
            return;
        }
        if (!isAdLoaded()) {
            // video is not loaded, just dispose
            notifyShowError(new RewardAdError(RewardAdError.NOT_FILL_ERROR_CODE, "Ad is not loaded."));
            return;
        }

        if (isAdInvalidated()) {
            notifyShowError(RewardAdError.INVALID);
            return;
        }

        // fill entry ids
        fillEntryIds(actionId);

        AdvertData adData = currentAd.getAd();
        // do entry stat
        if (adData.getEntryStat() != null && !TextUtils.isEmpty(adData.getEntryStat().getEntryPlay())) {
            TrackerManager.getInstance().track(new String[]{adData.getEntryStat().getEntryPlay()});
        }

        // do ad presenting
        presentAd();
    }

    @Override
    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Example: loadStartTime 1000 and now 3500 gives costMs 2500.
     */
    protected void notifyLoadSuccess() {
        if (adListener != null) {
            adListener.onAdLoadSuccess(this);
        }
        if (loadStartTime > 0) {
            long costMs = System.currentTimeMillis() - loadStartTime;
            InterstitialLoadEvent event = new InterstitialLoadEvent(unitId,
                    new InterstitialLoadEvent.LoadResult(true, 0, null, costMs));
            StatsManager.recordEvents(new AnalyticsEvent[]{event});
        }
    }

    protected void notifyLoadFailure(RewardAdError error) {
        if (adListener != null) {
            adListener.onAdLoadFailure(this, error);
        }
        if (loadStartTime > 0) {
            long costMs = System.currentTimeMillis() - loadStartTime;
            InterstitialLoadEvent event = new InterstitialLoadEvent(unitId,
                    new InterstitialLoadEvent.LoadResult(false, error != null ? error.getErrorCode() : 0, error != null ? error.getErrorMessage() : null, costMs));
            StatsManager.recordEvents(new AnalyticsEvent[]{event});
        }
    }

    protected void notifyShowed() {
        if (adListener != null) {
            adListener.onAdShowed(this);
        }
        if (showStartTime > 0) {
            long costMs = System.currentTimeMillis() - showStartTime;
            InterstitialShowEvent event = new InterstitialShowEvent(unitId,
                    new InterstitialShowEvent.ShowResult(true, 0, null, costMs));
            StatsManager.recordEvents(new AnalyticsEvent[]{event});
        }
    }

    /**
     * Show errors raised before the first show call have showStartTime 0, so they reach the
     * listener but are not recorded.
     */
    protected void notifyShowError(RewardAdError error) {
        if (adListener != null) {
            adListener.onAdShowError(this, error);
        }
        if (showStartTime > 0) {
            long costMs = System.currentTimeMillis() - showStartTime;
            InterstitialShowEvent event = new InterstitialShowEvent(unitId,
                    new InterstitialShowEvent.ShowResult(false, error != null ? error.getErrorCode() : 0, error != null ? error.getErrorMessage() : null, costMs));
            StatsManager.recordEvents(new AnalyticsEvent[]{event});
        }
    }
}
