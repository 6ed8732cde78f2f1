/*
 * Describes the rewardVideoPlay statistic in the advert module and defines the ad-source values as
 * an enum, each holding a string value.
 */
package com.fenreria.sdk.rewardedvideo.event;

import com.fenreria.sdk.core.event.BaseStat;

public class RewardedVideoToShowEvent extends BaseStat {
    public RewardedVideoToShowEvent(boolean iscache, String cid , String nonce, String sdkVersion) {
        super();
    }

    @Override
    public String getModule() {
        return "advert";
    }

    @Override
    public String getEventName() {
        return "rewardVideoPlay";
    }


    //广告来源
    public enum RewardedVideoPlace {
        DEEPLINK("deep_link"),//DeepLink交叉
        RECOMMEND("recommend"),//自有交叉
        JS("js");

        /**
         * Holds the string given to the constructor, such as deep_link for DEEPLINK.
         */
        public String vaule;

        RewardedVideoPlace(String value) {
            this.vaule = value;
        }
    }
}
