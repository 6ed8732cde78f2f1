/*
 * Describes the reward-video finish statistic, reported under the advert module as
 * rewardVideoFinish. The constructor only calls the BaseStat constructor.
 */
package com.fenreria.sdk.rewardedvideo.event;

import com.fenreria.sdk.core.event.BaseStat;

public class RewardedVideoCompleteEvent extends BaseStat {
    public RewardedVideoCompleteEvent(String cid , String nonce, long showtime, String sdkVersion, String deeplinkResult) {
        super();

    }

    @Override
    public String getModule() {
        return "advert";
    }

    @Override
    public String getEventName() {
        return "rewardVideoFinish";
    }

}
