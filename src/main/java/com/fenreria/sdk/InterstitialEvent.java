/*
 * Reports whether an interstitial was cached, together with its source, place and sid, as an
 * analytics event with fixed module and event names. Gson writes each field under its
 * @SerializedName key.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Report Description(name) : adflysdk_interstitial
 * Event Param Description(value): play
 * Parameter keys: cached, source, place, sid
 */
public class InterstitialEvent extends AnalyticsEvent {
  /**
   * This is a primitive, so it is serialized even when false, unlike null strings, which Gson
   * omits by default.
   */
  @SerializedName("cached")    private boolean cached;
  @SerializedName("source")    private String source;
  @SerializedName("place")     private String place;
  @SerializedName("sid")       private String sid;

  public InterstitialEvent(boolean cached, String source, String place, String sid) {
    this.cached = cached;
    this.source = source;
    this.place = place;
    this.sid = sid;
  }

  @Override
  public String getModule() {
    return "adflysdk_interstitial";
  }

  @Override
  public String getEvent() {
    return "play";
  }
}
