/*
 * Analytics event for the end of the rewarded video. It carries source, criteria, played seconds,
 * place and session id under the Gson keys shown, in the same module as the click event.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardedVideoFinishEvent extends AnalyticsEvent {

    @SerializedName("source")
    private String source;
    @SerializedName("cri")
    private String criteria;
    /**
     * Serialized as play_seconds, unlike the click event's seconds key.
     */
    @SerializedName("play_seconds")
    private long playSeconds;
    @SerializedName("sid")
    private String sessionId;

    @SerializedName("place")
    private String place;

    public RewardedVideoFinishEvent(String source, String criteria, long playSeconds, String place, String sessionId) {
        this.source = source;
        this.criteria = criteria;
        this.playSeconds = playSeconds;
        this.place = place;
        this.sessionId = sessionId;
    }

    @Override
    public String getModule() {
        return "adflysdk_rewarded_video";
    }

    @Override
    public String getEvent() {
        return "rewardVideoFinish";
    }
}
