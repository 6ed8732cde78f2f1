/*
 * Reports the outcome of showing a rewarded video for one unit: the unit id goes out as wid,
 * beside a nested Result with success, error code, message and duration.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardedVideoShowEvent extends AnalyticsEvent {

    public static class Result{
        @SerializedName("success")
        private boolean success;
        @SerializedName("error")
        private int error;
        @SerializedName("msg")
        private String msg;
        @SerializedName("duration")
        private float duration;

        /**
         * Leaves success false, error 0, msg null and duration 0.
         */
        public Result(){
        }

        public Result(boolean success, int error, String msg, long duration) {
            this.success = success;
            this.error = error;
            this.msg = msg;
            // Divides as a double before the float cast, so 1500 ms gives 1.5 seconds rather than
            // 1.
            this.duration = (float)(duration / 1000.0);
        }
    }

    @SerializedName("wid")
    private String wid;
    @SerializedName("result")
    private Result result;

    public RewardedVideoShowEvent(String wid, Result result) {
        this.wid = wid;
        this.result = result;
    }

    /**
     * Shares its module with RewardedVideoLoadEvent; only the event name tells the two apart.
     */
    @Override
    public String getModule() {
        return "adflysdk_rewarded_video";
    }

    @Override
    public String getEvent() {
        return "rewardVideoShow";
    }


}
