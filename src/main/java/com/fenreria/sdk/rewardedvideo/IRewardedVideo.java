/*
 * Contract for a rewarded video unit: load and readiness queries, loading, showing with or without
 * a placement id, destruction, and registering the listener that receives lifecycle events.
 */
package com.fenreria.sdk.rewardedvideo;

public interface IRewardedVideo {
    boolean isAdLoaded();

    boolean isAdInvalidated();

    boolean hasRewardedVideo();

    boolean isReady();

    String getId();

    void destroy();

    void loadAd();

    void show();

    void show(String placementId);

    void setRewardedVideoListener(RewardedVideoListener listener);
}
