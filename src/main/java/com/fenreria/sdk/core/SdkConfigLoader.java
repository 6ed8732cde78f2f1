/*
 * Fetches the SDK's init configuration from the server and keeps retrying until a request
 * succeeds. requestConfig runs one request at a time. A failure raises retryCount, arms an RxJava
 * timer whose delay grows with the square of that count, and registers a connectivity receiver
 * that retries sooner when the network comes back while the app is in the foreground. A success
 * stores the InitConfig, resets the retry state, copies its fields into the SdkConfig singleton
 * and calls onConfigLoaded. The fields retryTimer, requestTask and config are what keep the timer,
 * the receiver and outside callers from starting overlapping requests.
 */
package com.fenreria.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.fenreria.sdk.AnalyticsEvent;
import com.fenreria.sdk.Cancelable;
import com.fenreria.sdk.InitConfig;
import com.fenreria.sdk.InitResultEvent;
import com.fenreria.sdk.LoadCallback;
import com.fenreria.sdk.NetworkChecker;
import com.fenreria.sdk.SdkInitApi;
import com.fenreria.sdk.StatsManager;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

class SdkConfigLoader {

    private final Context context;
    private final SdkConfiguration configuration;
    /**
     * The pending delayed retry, or null when no timer is armed; scheduleInit and retryIfOffline
     * do nothing while it is set.
     */
    private Disposable retryTimer;
    /**
     * Counts failures since the last success or reset and sets the delay used by scheduleRetry;
     * cancelRetry puts it back to 0.
     */
    private int retryCount = 0;
    private final Callback callback;
    /**
     * The last loaded configuration. Non-null means loaded, and nothing here clears it once it is
     * set.
     */
    private InitConfig config;
    /**
     * Guards receiverRegistered so that repeated failures register the receiver only once.
     */
    private final Object lock = new Object();
    private boolean receiverRegistered = false;
    /**
     * Handle of the request in flight; while it is non-null, requestConfig refuses to start
     * another.
     */
    private Cancelable requestTask;

    interface Callback {
        void onConfigLoaded();
    }


    /**
     * Registered only after a failed request, so it only ever acts while a retry is outstanding.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Only a change that leaves the network connected counts; a disconnect is ignored.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
                    NetworkChecker.isNetworkConnected(context)) {
                AppLifecycle lifeCycle = FenreRiaSdk.getInstance().getAppLifecycle();
                // Without a lifecycle the receiver cannot tell foreground from background, so it
                // does nothing.
                if (lifeCycle == null) {
                    return;
                }
                if (lifeCycle.isForeground()) {
                    // Retries only in the foreground and only when there is no config and no
                    // request, so a flapping network cannot start a second request.
                    if (!isConfigLoaded() && !isRequesting()) {
                        retryIfOffline();
                    }

                }

            }
        }
    };

    SdkConfigLoader(Context context, SdkConfiguration configuration, Callback callback) {
        this.context = context;
        this.configuration = configuration;
        this.callback = callback;
    }

    /**
     * Starts a retry now if no timer is armed. cancelRetry resets retryCount to 0, so
     * scheduleRetry computes a delay of 0 and requests at once. If a timer is already armed, that
     * timer is left to fire on its own.
     */
    private synchronized void retryIfOffline() {
        if (isConfigLoaded() || isRequesting()) {
            return;
        }

        if (retryTimer == null) {
            cancelRetry();
            scheduleRetry();
        }
    }

    private boolean isRequesting() {
        return requestTask != null;
    }

    private void registerConnectivityReceiver() {
        synchronized (lock) {
            if (receiverRegistered) {
                return;
            }
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, intentFilter);
        }
    }


    private void unregisterConnectivityReceiver() {
        synchronized (lock) {
            if (receiverRegistered) {
                context.unregisterReceiver(connectivityReceiver);
            }
        }
    }

    /**
     * Waits 200 ms on the main looper and then calls retryIfOffline, which checks the loaded,
     * requesting and timer state again because any of them may change during the delay.
     */
    void scheduleInit() {
        if (isConfigLoaded() || isRequesting()) {
            return;
        }
        if (retryTimer != null) {
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                retryIfOffline();
            }
        }, 200);
    }

    /**
     * Runs requestConfig after retryCount² × 10 seconds and replaces any timer that is already
     * armed. Example: after the first failure retryCount is 1, so the wait is 10 s, then 40 s,
     * then 90 s. With retryCount 0 the delay is 0 and the request starts on the calling thread.
     */
    void scheduleRetry() {
        if (retryTimer != null) {
            retryTimer.dispose();
        }
        int delay = ((int) Math.pow(retryCount, 2)) * 10;
        if (delay > 0) {
            // Observable.timer emits on RxJava's computation scheduler by default, so the delayed
            // request starts off the main thread. Clearing retryTimer first lets later failures
            // arm a new timer.
            retryTimer = Observable.timer(delay, TimeUnit.SECONDS).subscribe(value -> {
                retryTimer = null;
                requestConfig();
            });
        } else {
            requestConfig();
        }
    }

    /**
     * Puts the backoff back to its first step and drops any armed timer; a request already in
     * flight is not cancelled.
     */
    void cancelRetry() {
        retryCount = 0;
        if (retryTimer != null) {
            retryTimer.dispose();
            retryTimer = null;
        }
    }

    InitConfig getConfig() {
        return this.config;
    }

    boolean isConfigLoaded() {
        return this.config != null;
    }

    /**
     * Sends the app key, the secret and the advertising id as SdkConfig holds it at call time,
     * which is the stored id until initDeviceInfo's lookup has finished.
     */
    void requestConfig() {
        if (requestTask != null) {//Already requesting
            return;
        }

        requestTask = SdkInitApi.requestInit(configuration.getAppKey(), configuration.getAppSecret(),
                SdkConfig.getInstance().advertisingId, new LoadCallback<InitConfig>() {
                    @Override
                    public void onSuccess(InitConfig newConfig) {
                        // Clearing requestTask and setting config before cancelRetry makes
                        // isRequesting and isConfigLoaded block every later retry.
                        requestTask = null;
                        config = newConfig;
                        cancelRetry();
                        // Once the config is loaded, connectivity changes no longer matter.
                        unregisterConnectivityReceiver();

                        // uid
                        UidStore.setUid(context, newConfig.getUid());

                        SdkConfig.getInstance().publisherInfo = newConfig.getPublisherInfo();
                        SdkConfig.getInstance().width = newConfig.getWidth();
                        SdkConfig.getInstance().height = newConfig.getHeight();
                        SdkConfig.getInstance().bannerConfig = newConfig.getBannerConfig();
                        SdkConfig.getInstance().interstitialConfig = newConfig.getInterstitialConfig();
                        SdkConfig.getInstance().trackingId = newConfig.getTrackingId();

                        // Runs after SdkConfig is filled, so the listener already sees the new ad
                        // settings.
                        callback.onConfigLoaded();

                        // request result
                        AnalyticsEvent event = new InitResultEvent(true, 0, null, null);
                        // Records a single success event with error code 0, after the callback has
                        // run.
                        StatsManager.recordEvents(new AnalyticsEvent[]{event});

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage, String errorData) {
                        AdLog.logError("FenreRia", "init failed: " + errorCode + ", " + errorData);
                        requestTask = null;
                        // Incrementing before scheduleRetry gives the first failure a 10 s wait
                        // rather than an immediate retry.
                        retryCount++;
                        // register timer
                        scheduleRetry();

                        // register network listener
                        registerConnectivityReceiver();

                        // request result
                        AnalyticsEvent event = new InitResultEvent(false, errorCode, errorMessage, errorData);
                        // The failure event carries the server's code, message and data.
                        StatsManager.recordEvents(new AnalyticsEvent[]{event});
                    }
                });
    }
}
