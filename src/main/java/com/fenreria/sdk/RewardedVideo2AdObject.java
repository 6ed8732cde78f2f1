/*
 * Holds the assets of a rewarded video ad format that has no popup link. Fields are bound by
 * AdAssetId number and exposed through plain getters. Validity is left entirely to AdObject, since
 * isValid is not overridden here.
 */
package com.fenreria.sdk;

import android.os.Parcelable;

import com.fenreria.sdk.core.annotation.AdAssetId;

public class RewardedVideo2AdObject extends AdObject implements Parcelable {

  /**
   * Uses the same id-to-field mapping as the 201 format, without the 0x1d popup link.
   */
  @AdAssetId(id = 0x01) private AdAsset.Text title;
  @AdAssetId(id = 0x03) private AdAsset.Button button;
  @AdAssetId(id = 0x08) private AdAsset.Text desc;
  @AdAssetId(id = 0x06) private AdAsset.Video video;
  @AdAssetId(id = 0x16) private AdAsset.TimeCount timeCount;
  @AdAssetId(id = 0x11) private AdAsset.Icon adAvatar;

  public AdAsset.Text getTitle() {
    return title;
  }

  public AdAsset.Button getButton() {
    return button;
  }

  public AdAsset.Text getDesc() {
    return desc;
  }

  public AdAsset.Video getVideo() {
    return video;
  }

  public AdAsset.TimeCount getTimeCount() {
    return timeCount;
  }

  public AdAsset.Icon getAdAvatar() {
    return adAvatar;
  }

  @Override
  public String toString() {
    return "RewardedVideo2AdObject("
        + "title=" + this.getTitle()
        + ", button=" + this.getButton()
        + ", desc=" + this.getDesc()
        + ", video=" + this.getVideo()
        + ", timeCount=" + this.getTimeCount()
        + ", adAvatar=" + this.getAdAvatar()
        + ")";
  }
}
