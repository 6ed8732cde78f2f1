/*
 * Describes the statistic for the start of reward-video playback, reported under the advert module
 * as rewardVideoPlayBegin through the BaseStat overrides.
 */
package com.fenreria.sdk.rewardedvideo.event;

import com.fenreria.sdk.core.event.BaseStat;

public class RewardedVideoStartPlayEvent extends BaseStat {
    public RewardedVideoStartPlayEvent(String cid , String nonce, String sdkVersion, String userId) {
        super();
    }

    @Override
    public String getModule() {
        return "advert";
    }

    @Override
    public String getEventName() {
        return "rewardVideoPlayBegin";
    }

}
