/*
 * Describes the reward-video click statistic reported under the advert module. The constructor
 * turns the clicked area into its label through getLabel, and the nested enum supplies one label
 * for each clickable region of the ad.
 */
package com.fenreria.sdk.rewardedvideo.event;

import com.fenreria.sdk.core.event.BaseStat;

public class RewardedVideoAssetClickEvent extends BaseStat {
    public RewardedVideoAssetClickEvent(RewardedVideoClickArea area,String cid , long showtime, String nonce, String sdkVersion, String userId) {
        super();
        String content = RewardedVideoClickArea.getLabel(area);
    }

    @Override
    public String getModule() {
        return "advert";
    }

    @Override
    public String getEventName() {
        // Differs from RewardedVideoAssetClickTestEvent, which reports rewardVideoClickTest under the
        // same module.
        return "rewardVideoClick";
    }




    /**
     * Each constant carries its exact label string. getLabel reads the field directly, so a null
     * area throws NullPointerException.
     */
    public enum RewardedVideoClickArea {
        ALL("all"),//视频区域
        BBANNER("Bbanner"),//二级banner
        BBANNERBUTTON("bBannerButton"),//banner按钮
        FBBANNER("fbBanner"),//一级banner
        FBBANNERBUTTON("fbBannerButton"),
        FINISHBANNER("finishBanner"),//完成banner
        FINISHBANNERBUTTON("finishBannerButton");

        public static String getLabel(RewardedVideoClickArea area) {
            return area.label;
        }

        public String label;

        RewardedVideoClickArea(String label) {
            this.label = label;
        }

    }
}
