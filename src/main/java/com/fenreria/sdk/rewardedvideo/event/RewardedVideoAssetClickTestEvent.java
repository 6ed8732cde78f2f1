/*
 * Describes the rewardVideoClickTest statistic in the advert module. Its own two-value area enum
 * has labels that separate expected clicks from non-expected ones.
 */
package com.fenreria.sdk.rewardedvideo.event;

import com.fenreria.sdk.core.event.BaseStat;

public class RewardedVideoAssetClickTestEvent extends BaseStat {
    /**
     * Resolves the label through this class's nested enum, not the one in
     * RewardedVideoAssetClickEvent. A null area throws.
     */
    public RewardedVideoAssetClickTestEvent(RewardedVideoClickArea area, String cid , long showtime, String nonce, String sdkVersion) {
        super();
        String content = RewardedVideoClickArea.getLabel(area);
    }

    @Override
    public String getModule() {
        return "advert";
    }

    @Override
    public String getEventName() {
        return "rewardVideoClickTest";
    }




    public enum RewardedVideoClickArea {
        EXPECTED("expected"),
        NON_EXPECTED("non-expected");

        public static String getLabel(RewardedVideoClickArea area) {
            return area.label;
        }

        public String label;

        RewardedVideoClickArea(String label) {
            this.label = label;
        }

    }
}
