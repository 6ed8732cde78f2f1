package com.fenreria.sdk.splash;

import android.app.Activity;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Splash screen advertising object
 * Each SplashAd object corresponds to one ad unit; there is one SplashAd object per unit id.
 */
public class SplashAd implements ISplashAd {
    /**
     * One SplashAd per unit id. All reads and writes go through the instances lock.
     */
    private static final Map<String, SplashAd> instances = new HashMap<>();
    private final String unitId;
    private final ISplashAd impl;

    /**
     * Get the SplashAd object for a unit, create it if it doesn't exist
     *
     * @param unitId The unitId used to get the SplashAd object
     * @return Returns the object for unitId
     */
    public static SplashAd getInstance(String unitId) {
        synchronized (instances) {
            SplashAd splashAd = instances.get(unitId);
            if (splashAd != null) {
                return splashAd;
            }

            splashAd = new SplashAd(unitId);
            instances.put(unitId, splashAd);
            return splashAd;
        }
    }

    private SplashAd(String unitId) {
        this.unitId = unitId;
        this.impl = new SplashAdImpl(unitId);
    }

    /**
     * Shared by all units. It holds the Activity from the most recent show call of any unit,
     * weakly so the Activity can still be collected.
     */
    private static WeakReference<Activity> activityRef;

    /**
     * Get the last Activity that you called Show
     *
     * @return Returns the last parameter passed to the {@link #show(Activity, ViewGroup)} method,
     * But it may have been destroyed by Android OS.
     */
    public static Activity getActivity() {
        if (activityRef == null)
            return null;
        return activityRef.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdLoaded() {
        return impl.isAdLoaded();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdInvalidated() {
        return impl.isAdInvalidated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReady() {
        return impl.isReady();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return impl.getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        synchronized (instances) {
            // Removed before the impl is torn down, so the next getInstance for this unit builds a
            // new object with a fresh SplashAdImpl.
            instances.remove(unitId);
        }

        impl.destroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadAd() {
        impl.loadAd();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void show(Activity activity, ViewGroup container) {
        // A null activity leaves the previously recorded one in place.
        if (activity != null)
            activityRef = new WeakReference<>(activity);

        impl.show(activity, container);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdListener(SplashAdListener listener) {
        impl.setAdListener(listener);
    }
}
