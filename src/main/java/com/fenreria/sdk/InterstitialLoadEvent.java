/*
 * An analytics event for loading an interstitial, reported under module "adflysdk_interstitial"
 * and event "load". widId goes out as wid and the outcome as a nested result.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class InterstitialLoadEvent extends AnalyticsEvent {

    @SerializedName("wid")
    private String widId;

    @SerializedName("result")
    private LoadResult result;

    public InterstitialLoadEvent(String widId, LoadResult result) {
        this.widId = widId;
        this.result = result;
    }

    @Override
    public String getModule() {
        return "adflysdk_interstitial";
    }

    @Override
    public String getEvent() {
        return "load";
    }

    public static class LoadResult {

        @SerializedName("success")
        private boolean success;

        @SerializedName("error")
        private int error;

        @SerializedName("msg")
        private String message;

        @SerializedName("duration")
        private float duration;

        public LoadResult(boolean success, int error, String message, long duration) {
            this.success = success;
            this.error = error;
            this.message = message;
            // Duration arrives in milliseconds and is stored in seconds, so 1500 becomes 1.5.
            // Dividing by 1000.0 keeps the fraction that integer division would drop.
            this.duration = (float)(duration / 1000.0);
        }

        public LoadResult() {
        }
    }
}
