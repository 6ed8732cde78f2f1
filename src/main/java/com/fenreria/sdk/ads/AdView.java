/*
 * Wraps a banner or MREC ad delegate in a view that re-requests the ad on a 30 second timer while
 * the view counts as on screen. Visibility callbacks from the base class start and stop the timer
 * on the main thread, and the timer's runnable reloads through the delegate and then reschedules
 * itself. The delegate's last impression time shortens the first delay, so a quick return to view
 * does not wait a full period. Load, listener and destroy calls pass straight to the delegate.
 */
package com.fenreria.sdk.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenreria.sdk.core.AdListener;
import com.fenreria.sdk.nativead.AdViewBase;

public class AdView extends AdViewBase {

    private final AdDelegate delegate;
    /**
     * Main-looper handler, so refresh ticks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean viewImpressed;
    private boolean autoRefresh = true;
    /**
     * Acts only while the view counts as on screen; a tick that fires after the view has left does
     * nothing and is not rescheduled.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (viewImpressed) {
                refreshAd();
            }
        }
    };

    public AdView(Context context, String unitId) {
        this(context, unitId, AdType.BANNER);
    }

    /**
     * Only BANNER and MREC have delegates; NATIVE or null reaches the else branch and throws.
     */
    public AdView(Context context, String unitId, AdType type) {
        super(context);
        if (AdType.BANNER == type) {
            delegate = new BannerAdDelegate(this, unitId);
        } else if (AdType.MREC == type) {
            delegate = new MrecAdDelegate(this, unitId);
        } else {
            throw new IllegalArgumentException("Unsuppored type");
        }
    }

    /**
     * Reloads only when an ad is already loaded, then re-arms the 30 second timer; removing first
     * keeps at most one pending tick.
     */
    private void refreshAd() {
        if (isAdLoaded()) {
            delegate.loadAd();
        }
        if (autoRefresh) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 30_000L);
        }
    }

    @Override
    protected void onViewImpStart() {
        super.onViewImpStart();
        viewImpressed = true;
        if (autoRefresh) {
            // Note: start refresh timer
            handler.removeCallbacks(refreshRunnable);
            long lastShowTime = delegate.getLastImpressionTime();
            // Example: a last impression 12 s ago gives a delay of max(2, 30 - 12) = 18 s, one 40
            // s ago gives 2 s, and no impression yet (time 0) keeps 30 s.
            int past = (int) ((System.currentTimeMillis() - lastShowTime) / 1000);
            int delay = 30;
            if (lastShowTime > 0 && past > 0) {
                delay = Math.max(2, delay - past);
            }
            handler.postDelayed(refreshRunnable, delay * 1000);
        }
    }

    @Override
    protected void onViewImpEnd(float impPercent, long impDurationMs) {
        super.onViewImpEnd(impPercent, impDurationMs);
        // Note: stop refresh timer
        viewImpressed = false;
        handler.removeCallbacks(refreshRunnable);
    }

    public void setAdListener(AdListener listener) {
        delegate.setAdListener(listener);
    }

    public boolean isAdLoaded() {
        return delegate.isAdLoaded();
    }

    public void loadAd() {
        delegate.loadAd();
    }

    public void destroy() {
        delegate.destroy();
    }

    /**
     * Set whether to automatically refresh the banner.
     *
     * @param enabled true to enable automatically refresh, false disable it
     */
    public void setAutoRefresh(boolean enabled) {
        if (enabled) {
            // Only a switch from off to on while on screen schedules a tick; enabling when already
            // on leaves the running timer alone.
            if (!autoRefresh && viewImpressed) {
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 30_000L);
            }
        } else {
            handler.removeCallbacks(refreshRunnable);
        }
        autoRefresh = enabled;
    }
}
