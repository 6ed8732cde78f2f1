/*
 * An analytics event whose five string fields Gson writes under short keys, with a fixed module
 * and event name.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * The feedback choice a user picked on a rewarded video.
 */
public class RewardChoiceEvent extends AnalyticsEvent {
    /**
     * The serialized names differ from the field names: unitId goes out as wid and crid as cri, so
     * renaming a field does not change the upload.
     */
    @SerializedName("wid")
    private final String unitId;
    @SerializedName("cri")
    private final String crid;
    @SerializedName("sid")
    private final String sid;
    @SerializedName("identify")
    private final String identify;
    @SerializedName("title")
    private final String title;

    public RewardChoiceEvent(String unitId, String crid, String sid, String identify, String title) {
        this.unitId = unitId;
        this.crid = crid;
        this.sid = sid;
        this.identify = identify;
        this.title = title;
    }

    /**
     * Fixed for every instance, so all choices are reported under the same module and event.
     */
    @Override
    public String getModule() {
        return "rewarded_video_feedback";
    }

    @Override
    public String getEvent() {
        return "rewardVideoChoice";
    }
}
