/*
 * Analytics event for a click in the rewarded video. Gson serializes it under the short keys in
 * @SerializedName, and it is reported under module adflysdk_rewarded_video with event
 * rewardVideoClickTest.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardedVideoClickEvent extends AnalyticsEvent {

    @SerializedName("area")
    private String area;
    @SerializedName("source")
    private String source;
    @SerializedName("seconds")
    private long seconds;
    @SerializedName("cri")
    private String criteria;
    @SerializedName("sid")
    private String sessionId;

    @SerializedName("place")
    private String place;


    public RewardedVideoClickEvent(ExpectationType expectationType, String source, long seconds, String criteria, String sessionId) {
        // The enum's string is sent rather than its name, so EXPECTED becomes "expected". A null
        // expectationType throws here.
        this.area = expectationType.value;
        this.source = source;
        this.seconds = seconds;
        this.criteria = criteria;
        this.sessionId = sessionId;
    }

    @Override
    public String getModule() {
        return "adflysdk_rewarded_video";
    }

    @Override
    public String getEvent() {
        return "rewardVideoClickTest";
    }

    public enum ExpectationType {
        EXPECTED("expected"),
        NON_EXPECTED("non-expected");

        private String value;

        ExpectationType(String value) {
            this.value = value;
        }
    }
}
