/*
 * Analytics event for a rewarded video play. It records whether the video was cached, plus source,
 * place and sid, which Gson serializes as the event's data under fixed module and event names.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardedVideoPlayEvent extends AnalyticsEvent {
    @SerializedName("cached") private boolean cached;
    @SerializedName("source") private String source;
    @SerializedName("place") private String place;
    @SerializedName("sid") private String sid;

    public RewardedVideoPlayEvent(boolean cached, String source, String place, String sid) {
        this.cached = cached;
        this.source = source;
        this.place = place;
        this.sid = sid;
    }

    @Override
    public String getModule() {
        return "adflysdk_rewarded_video";
    }

    @Override
    public String getEvent() {
        return "rewardVideoPlay";
    }
}
