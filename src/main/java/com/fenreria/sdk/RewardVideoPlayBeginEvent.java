/*
 * Gson serializes the four strings under the names in their SerializedName annotations; the module
 * and event names are fixed strings.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoPlayBeginEvent extends AnalyticsEvent {

    @SerializedName("source")
    private String source;
    @SerializedName("cri")
    private String cri;
    @SerializedName("place")
    private String place;
    @SerializedName("sid")
    private String sid;


    public RewardVideoPlayBeginEvent(String source, String cri, String place, String sid) {
        this.source = source;
        this.cri = cri;
        this.place = place;
        this.sid = sid;
    }


    @Override
    public String getModule() {
        return "adflysdk_rewarded_video";
    }

    @Override
    public String getEvent() {
        return "rewardVideoPlayBegin";
    }
}
