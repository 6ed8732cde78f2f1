/*
 * Gson-mapped entry of the feedback list, which requestFeedbackList parses as an array. Each entry
 * holds the identify and title values under JSON keys of the same names.
 */
package com.fenreria.sdk.rewardedvideo;

import com.google.gson.annotations.SerializedName;

class RewardChoice {

    @SerializedName("identify")
    private String identify;

    @SerializedName("title")
    private String title;

    public String getIdentify() {
        return identify;
    }

    public String getTitle() {
        return title;
    }
}
