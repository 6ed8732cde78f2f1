/*
 * Holds the assets of one rewarded video ad format. Each field is bound to an asset by its
 * AdAssetId number, and the getters expose the fields as they are. An ad counts as valid only with
 * a video URL and a popup link, and it must also pass the base AdObject checks.
 */
package com.fenreria.sdk;

import android.os.Parcelable;
import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

public class RewardedVideo201AdObject extends AdObject implements Parcelable {

  /**
   * Field types follow the asset each id carries, for example 0x06 a video and 0x1d a link.
   */
  @AdAssetId(id = 0x01) private AdAsset.Text title;
  @AdAssetId(id = 0x03) private AdAsset.Button button;
  @AdAssetId(id = 0x08) private AdAsset.Text desc;
  @AdAssetId(id = 0x06) private AdAsset.Video video;
  @AdAssetId(id = 0x16) private AdAsset.TimeCount timeCount;
  @AdAssetId(id = 0x11) private AdAsset.Icon adAvatar;
  @AdAssetId(id = 0x1d) private AdAsset.Link popupLink;

  @Override
  public boolean isValid() {
    // A missing video asset or an empty URL fails at once, before the popup link or the base
    // checks are looked at.
    if (video == null || TextUtils.isEmpty(video.getUrl())) {
      return false;
    }
    if (popupLink == null || TextUtils.isEmpty(popupLink.getLink())) {
      return false;
    }
    // Reached only when both the video URL and the popup link are non-empty.
    return super.isValid();
  }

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

  public AdAsset.Link getPopupLink() {
    return popupLink;
  }

  @Override
  public String toString() {
    return "RewardedVideo201AdObject("
        + "title=" + this.getTitle()
        + ", button=" + this.getButton()
        + ", desc=" + this.getDesc()
        + ", video=" + this.getVideo()
        + ", timeCount=" + this.getTimeCount()
        + ", adAvatar=" + this.getAdAvatar()
        + ", popupLink=" + this.getPopupLink()
        + ")";
  }
}
