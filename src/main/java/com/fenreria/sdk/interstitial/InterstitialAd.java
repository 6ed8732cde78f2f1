/*
 * Hands out one interstitial object per unit id from a static map and forwards every interface
 * call to an InterstitialAdImpl built for that id. destroy drops the object from the map before
 * destroying its delegate, so the next getInstance for that id builds a fresh pair. A static weak
 * reference holds the current Activity for callers of getActivity.
 */
package com.fenreria.sdk.interstitial;

import android.app.Activity;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class InterstitialAd implements IInterstitialAd {
    private final String unitId;
    private final IInterstitialAd delegate;
    /**
     * Guarded by synchronizing on the map itself, in both getInstance and destroy.
     */
    private static final Map<String, InterstitialAd> instances = new HashMap<>();
    /**
     * Held weakly so the SDK does not keep an Activity alive; get returns null once the Activity
     * is collected.
     */
    private static WeakReference<Activity> activityRef;

    @MainThread
    @NonNull
    public static InterstitialAd getInstance(String unitId) {
        synchronized (instances) {
            InterstitialAd ad = instances.get(unitId);
            if (ad != null) {
                return ad;
            }
            ad = new InterstitialAd(unitId);
            instances.put(unitId, ad);
            return ad;
        }
    }

    private InterstitialAd(String unitId) {
        this.unitId = unitId;
        delegate = new InterstitialAdImpl(unitId);
    }

    public static void updateActivity(@Nullable Activity activity) {
        // A null argument is ignored, so the last non-null Activity stays referenced until it is
        // collected.
        if (activity != null) {
            activityRef = new WeakReference<>(activity);
        }
    }

    @Nullable
    public static Activity getActivity() {
        // Returns null both when no Activity was ever set and when the referenced one has been
        // collected.
        return activityRef == null ? null : activityRef.get();
    }

    @Override
    public boolean isAdLoaded() {
        return delegate.isAdLoaded();
    }

    @Override
    public boolean isAdInvalidated() {
        return delegate.isAdInvalidated();
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }

    @Nullable
    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public void destroy() {
        synchronized (instances) {
            instances.remove(unitId);
        }
        delegate.destroy();
    }

    @Override
    public void loadAd() {
        delegate.loadAd();
    }

    @Override
    public void show() {
        delegate.show();
    }

    @Override
    public void show(@Nullable String extParams) {
        delegate.show(extParams);
    }

    @Override
    public void setAdListener(@Nullable InterstitialAdListener listener) {
        delegate.setAdListener(listener);
    }
}
