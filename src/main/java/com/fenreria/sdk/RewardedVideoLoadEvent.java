/*
 * Analytics event for a rewarded video load, serialised by Gson as a widget id plus a nested
 * result under the module and event names below.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardedVideoLoadEvent extends AnalyticsEvent {
  @SerializedName("wid") private String widgetId;
  @SerializedName("result") private Result result;

  public RewardedVideoLoadEvent(String widgetId, Result result) {
    this.widgetId = widgetId;
    this.result = result;
  }

  @Override
  public String getModule() {
    return "adflysdk_rewarded_video";
  }

  @Override
  public String getEvent() {
    return "rewardVideoLoad";
  }

  public static class Result {
    @SerializedName("success") private boolean success;
    @SerializedName("error") private int error;
    @SerializedName("msg") private String message;
    @SerializedName("duration") private float duration;

    public Result(boolean success, int error, String message, long duration) {
      this.success = success;
      this.error = error;
      this.message = message;
      // The duration is divided by 1000.0 before it is narrowed to float, so 2500 is stored as
      // 2.5f.
      this.duration = (float) (duration / 1000.0);
    }

    /**
     * Leaves every field at its Java default: false, 0, null and 0.0.
     */
    public Result() {
    }
  }
}
