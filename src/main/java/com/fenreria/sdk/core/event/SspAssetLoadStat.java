/*
 * A stats event named "ssp_asset_load" in the "advert" module, with holders for the ad's order
 * details and the asset-load result.
 */
package com.fenreria.sdk.core.event;

public class SspAssetLoadStat extends BaseStat {
    public SspAssetLoadStat(SspAssetLoadInfo sspAssetLoadInfo) {
    }

    @Override
    public String getModule() {
        return "advert";
    }

    @Override
    public String getEventName() {
        return "ssp_asset_load";
    }

    /**
     * Pairs order details from SspAdStat with this class's own load ResultInfo, not the one in
     * SspAdStat.
     */
    public static class SspAssetLoadInfo {
        public SspAssetLoadInfo(SspAdStat.OrderInfo orderInfo, ResultInfo resultInfo) {
        }
    }

    public static class ResultInfo {
        public boolean success;
        public int network;
        public String url;
        public long usedMs;
    }
}
