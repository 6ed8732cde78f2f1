/*
 * Relays video ad events through system broadcasts and hands the matching ones to a per-ad
 * callback. The static broadcast methods are the sending side: each packs the ad's sid and the
 * page url into an Intent carrying one of five actions. An instance is the receiving side. start
 * registers it for those five actions, onReceive drops any event whose sid or url differs from its
 * VideoAdInfo, and a close event unregisters it. A process-wide showing flag, guarded by its own
 * lock, is cleared when a close is broadcast.
 */
package com.fenreria.sdk.core.videoad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.fenreria.sdk.AdvertData;

public class VideoAdLauncher extends BroadcastReceiver {
    private final Context context;
    private final VideoAdInfo videoAd;
    /**
     * Guarded by registerLock so that repeated start or stop calls do nothing instead of
     * registering or unregistering the receiver twice.
     */
    private boolean registered = false;
    private final Object registerLock = new Object();

    /**
     * The receiving instance matches this event by sid and url, so both must equal the values in
     * its VideoAdInfo for the callback to fire.
     */
    public static void broadcastShowed(Context context, AdvertData ad, String url) {
        Intent intent = new Intent("com.fenreria.sdk.core.action_videoad_showed");
        intent.putExtra("com.fenreria.sdk.core.extra_sid", ad.getSid());
        intent.putExtra("com.fenreria.sdk.core.extra_url", url);
        context.sendBroadcast(intent);
    }

    /**
     * The error code and message ride along as extras. The receiver reads a missing code as 0 and
     * rebuilds both into a VideoAdError.
     */
    static public void broadcastShowError(Context context, AdvertData ad, String url, int code, String msg) {
        Intent intent = new Intent("com.fenreria.sdk.core.action_videoad_show_error");
        intent.putExtra("com.fenreria.sdk.core.extra_sid", ad.getSid());
        intent.putExtra("com.fenreria.sdk.core.extra_url", url);
        intent.putExtra("com.fenreria.sdk.core.extra_error_code", code);
        intent.putExtra("com.fenreria.sdk.core.extra_error_msg", msg);
        context.sendBroadcast(intent);
    }

    static public void broadcastShowCompleted(Context context, AdvertData ad, String url) {
        Intent intent = new Intent("com.fenreria.sdk.core.action_videoad_show_completed");
        intent.putExtra("com.fenreria.sdk.core.extra_sid", ad.getSid());
        intent.putExtra("com.fenreria.sdk.core.extra_url", url);
        context.sendBroadcast(intent);
    }

    public static void broadcastClick(Context context, AdvertData ad, String url) {
        Intent intent = new Intent("com.fenreria.sdk.core.action_videoad_click");
        intent.putExtra("com.fenreria.sdk.core.extra_sid", ad.getSid());
        intent.putExtra("com.fenreria.sdk.core.extra_url", url);
        context.sendBroadcast(intent);
    }

    public static void broadcastClose(Context context, AdvertData ad, String url) {
        Intent intent = new Intent("com.fenreria.sdk.core.action_videoad_close");
        intent.putExtra("com.fenreria.sdk.core.extra_sid", ad.getSid());
        intent.putExtra("com.fenreria.sdk.core.extra_url", url);
        context.sendBroadcast(intent);

        // The flag is cleared here when the close is sent, whether or not any receiver handles it.
        setShowing(false);
    }

    /**
     * Runs for every broadcast matching the registered filter, including events for other ads, so
     * the guards below discard anything not meant for this instance's ad.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String sid = intent.getStringExtra("com.fenreria.sdk.core.extra_sid");
        String url = intent.getStringExtra("com.fenreria.sdk.core.extra_url");

        AdvertData currentAd = videoAd.getAd();
        String currentPageUrl = videoAd.getUrl();
        // Without a current ad or page url there is nothing to match against, so the event is
        // ignored.
        if (currentAd == null) {
            return;
        }

        if (currentPageUrl == null) {
            return;
        }

        // Both sid and url must match. For example, an event for the same ad sent from a different
        // page url is dropped.
        if (!TextUtils.equals(sid, currentAd.getSid())) {
            return;
        }

        if (!TextUtils.equals(url, currentPageUrl)) {
            return;
        }

        if ("com.fenreria.sdk.core.action_videoad_showed".equals(action)) {
            AdEventCallback callback = videoAd.getCallback();
            if (callback != null) {
                callback.onShowed(videoAd);
            }
        } else if ("com.fenreria.sdk.core.action_videoad_show_error".equals(action)) {
            AdEventCallback callback = videoAd.getCallback();
            // Falls back to 0 when the sender put no code extra.
            int errorCode = intent.getIntExtra("com.fenreria.sdk.core.extra_error_code", 0);
            String errorMessage = intent.getStringExtra("com.fenreria.sdk.core.extra_error_msg");
            // The used flag is reset before the callback runs, so the callback already sees the ad
            // as unused.
            videoAd.setUsed(false);
            VideoAdError adError = new VideoAdError(errorCode, errorMessage);
            if (callback != null) {
                callback.onShowError(videoAd, adError);
            }
        } else if ("com.fenreria.sdk.core.action_videoad_show_completed".equals(action)) {
            AdEventCallback callback = videoAd.getCallback();
            if (callback != null) {
                callback.onShowCompleted(videoAd);
            }
        } else if ("com.fenreria.sdk.core.action_videoad_click".equals(action)) {
            AdEventCallback callback = videoAd.getCallback();
            if (callback != null) {
                callback.onClick(videoAd);
            }
        } else if ("com.fenreria.sdk.core.action_videoad_close".equals(action)) {
            // The used flag is reset before onClose, as on the error path.
            videoAd.setUsed(false);
            AdEventCallback callback = videoAd.getCallback();
            if (callback != null) {
                callback.onClose(videoAd);
            }

            // Close ends this ad's event stream: the receiver unregisters itself, and later events
            // reach it only after start is called again.
            stop();
        }
    }

    /**
     * Registers this receiver for all five event actions; a call while already registered does
     * nothing. It takes both the instance monitor and registerLock.
     */
    public synchronized void start() {
        synchronized (registerLock) {
            if (registered) {
                return;
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fenreria.sdk.core.action_videoad_showed");
            filter.addAction("com.fenreria.sdk.core.action_videoad_show_error");
            filter.addAction("com.fenreria.sdk.core.action_videoad_show_completed");
            filter.addAction("com.fenreria.sdk.core.action_videoad_click");
            filter.addAction("com.fenreria.sdk.core.action_videoad_close");
            // Uses the Context given at construction. The receiver stays registered until stop,
            // which a matching close event triggers.
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    /**
     * Unregisters the receiver and does nothing if it is not registered, so a manual stop followed
     * by a close cannot unregister twice.
     */
    public synchronized void stop() {
        synchronized (registerLock) {
            if (registered == false) {
                return;
            }
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    /**
     * Shared by all instances and threads; every read and write goes through lock.
     */
    private static boolean showing = false;
    private static final Object lock = new Object();
    public static boolean isShowing() {
        synchronized (lock){
            return showing;
        }
    }

    public static void setShowing(boolean showing) {
        synchronized (lock){
            VideoAdLauncher.showing = showing;
        }
    }

    /**
     * The VideoAdInfo supplies the sid, url and callback that onReceive matches against and
     * notifies. Its getters are read again on each event.
     */
    public VideoAdLauncher(Context context, VideoAdInfo videoAd) {
        this.context = context;
        this.videoAd = videoAd;
    }
}
