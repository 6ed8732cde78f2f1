/*
 * Public entry point for a rewarded video unit. Every interface call forwards to a
 * RewardedVideoAdImpl created for the unit id. A static activity reference is kept alongside so
 * that code without an activity of its own can reach the current one.
 */
package com.fenreria.sdk.rewardedvideo;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * rewarded video ad
 */

public class RewardedVideoAd implements IRewardedVideo {

    /**
     * Static, so it is shared by all instances. It is weak so that a destroyed activity can still
     * be collected; getActivity then returns null.
     */
    private static WeakReference<Activity> activityRef;

    private final IRewardedVideo adImpl;

    /**
     * creates a rewarded video ad
     *
     * @param unitId unit id
     * @return RewardedVideo instance
     */
    public static RewardedVideoAd getInstance(String unitId) {
        // Each call builds a fresh wrapper and implementation. Two calls with the same unit id
        // give independent ads with separate listeners and state.
        return new RewardedVideoAd(unitId);
    }

    private RewardedVideoAd(String unitId) {
        adImpl = new RewardedVideoAdImpl(unitId);
    }

    /**
     * update activity
     */
    public static void updateActivity(Activity activity) {
        // A null argument is ignored, so the previously stored activity stays in place.
        if (activity != null) {
            activityRef = new WeakReference<>(activity);
        }
    }

    public static Activity getActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    @Override
    public boolean isAdLoaded() {
        return adImpl.isAdLoaded();
    }

    @Override
    public boolean isAdInvalidated() {
        return adImpl.isAdInvalidated();
    }

    @Override
    public boolean hasRewardedVideo() {
        return adImpl.hasRewardedVideo();
    }

    @Override
    public boolean isReady() {
        return adImpl.isReady();
    }

    @Override
    public String getId() {
        return adImpl.getId();
    }

    @Override
    public void destroy() {
        adImpl.destroy();
    }

    @Override
    public void loadAd() {
        adImpl.loadAd();
    }

    @Override
    public void show() {
        adImpl.show();
    }

    @Override
    public void show(String entryId) {
        adImpl.show(entryId);
    }

    @Override
    public void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        adImpl.setRewardedVideoListener(rewardedVideoListener);
    }
}
