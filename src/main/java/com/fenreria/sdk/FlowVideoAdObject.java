package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

/**
 * Video counterpart of the feed ads: asset 6 (video) takes the place of asset 4 (images).
 */
public class FlowVideoAdObject extends AdObject {
  @AdAssetId(id = 1)
  private AdAssets.Text title;

  @AdAssetId(id = 2)
  private AdAssets.Tag tag;

  @AdAssetId(id = 3)
  private AdAssets.Button button;

  @AdAssetId(id = 6)
  private AdAssets.Video video;

  @AdAssetId(id = 8)
  private AdAssets.Text desc;

  @AdAssetId(id = 20)
  private AdAssets.Text social;

  @AdAssetId(id = 21)
  private AdAssets.AdChoices adchoices;

  @AdAssetId(id = 23)
  private AdAssets.Sponsor sponsor;

  @Override
  public boolean isValid() {
    // The video url is the only asset this class checks; title, button and the text assets may be
    // null here.
    if (video == null || TextUtils.isEmpty(video.getUrl())) {
      return false;
    }
    // The base checks run only after the video check passes.
    return super.isValid();
  }

  public AdAssets.Text getTitle() {
    return title;
  }

  public AdAssets.Tag getTag() {
    return tag;
  }

  public AdAssets.Button getButton() {
    return button;
  }

  public AdAssets.Video getVideo() {
    return video;
  }

  public AdAssets.Text getDesc() {
    return desc;
  }

  public AdAssets.Text getSocial() {
    return social;
  }

  public AdAssets.AdChoices getAdchoices() {
    return adchoices;
  }

  public AdAssets.Sponsor getSponsor() {
    return sponsor;
  }

  @Override
  public String toString() {
    return "FlowVideoAdObject(title=" + this.getTitle() + ", tag=" + this.getTag() + ", button=" + this.getButton() + ", video=" + this.getVideo() + ", desc=" + this.getDesc() + ", social=" + this.getSocial() + ", adchoices=" + this.getAdchoices() + ", sponsor=" + this.getSponsor() + ")";
  }
}
