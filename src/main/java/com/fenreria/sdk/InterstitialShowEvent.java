/*
 * An analytics event for showing an interstitial. It shares the load event's module name but uses
 * event "show", and sends widId as wid and the outcome as a nested result.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class InterstitialShowEvent extends AnalyticsEvent {

    @SerializedName("wid")
    private String widId;

    @SerializedName("result")
    private ShowResult result;

    public InterstitialShowEvent(String widId, ShowResult result) {
        this.widId = widId;
        this.result = result;
    }

    @Override
    public String getModule() {
        return "adflysdk_interstitial";
    }

    @Override
    public String getEvent() {
        return "show";
    }

    public static class ShowResult {

        @SerializedName("success")
        private boolean success;

        @SerializedName("error")
        private int error;

        @SerializedName("msg")
        private String message;

        @SerializedName("duration")
        private float duration;

        public ShowResult(boolean success, int error, String message, long duration) {
            this.success = success;
            this.error = error;
            this.message = message;
            // Converts milliseconds to seconds as a float, so 250 becomes 0.25 rather than
            // truncating to 0.
            this.duration = (float)(duration / 1000.0);
        }

        /**
         * This form leaves success false, error 0, msg null and duration 0.
         */
        public ShowResult() {
        }
    }
}
