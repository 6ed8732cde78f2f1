/*
 * Records a rewarded-video click as an analytics event with fixed module and event names. The
 * click area enum is stored as its label string, so Gson serializes that label under "area".
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Report Description(name) : adflysdk_rewarded_video
 * Event Param Description(value): rewardVideoClick
 * Parameter keys: area, source, playtime, cri, place, sid
 */
public class RewardedVideoEvent extends AnalyticsEvent {
  @SerializedName("area")     private String area;
  @SerializedName("source")   private String source;
  @SerializedName("playtime") private long playtime;
  @SerializedName("cri")      private String cri;
  @SerializedName("place")    private String place;
  @SerializedName("sid")      private String sid;

  public RewardedVideoEvent(ClickArea area, String source, long playtime, String cri, String place, String sid) {
    // A null area throws NullPointerException here.
    this.area = area.label;
    this.source = source;
    this.playtime = playtime;
    this.cri = cri;
    this.place = place;
    this.sid = sid;
  }

  @Override
  public String getModule() {
    return "adflysdk_rewarded_video";
  }

  @Override
  public String getEvent() {
    return "rewardVideoClick";
  }

  /**
   * Each constant maps to the exact label sent in reports, and the label's casing differs from the
   * constant name, eg BBANNER gives "Bbanner" and BBANNERBUTTON gives "bBannerButton".
   */
  public enum ClickArea {
    ALL("all"), BBANNER("Bbanner"), BBANNERBUTTON("bBannerButton"),
    FBBANNER("fbBanner"), FBBANNERBUTTON("fbBannerButton"),
    FINISHBANNER("finishBanner"), FINISHBANNERBUTTON("finishBannerButton");

    private String label;

    ClickArea(String label) {
      this.label = label;
    }
  }
}
