/*
 * Describes a video ad with title, tag, button, video, description, social text, ad-choices and
 * sponsor assets, each tagged with an @AdAssetId number and exposed through getters. It counts as
 * valid only when the video asset exists and has a non-empty URL; after that the superclass checks
 * decide. The other assets may be absent.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

public class FlowVideoAdObject extends AdObject {
  @AdAssetId(id = 1)
  private AdAsset.Text title;

  @AdAssetId(id = 2)
  private AdAsset.Tag tag;

  @AdAssetId(id = 3)
  private AdAsset.Button button;

  @AdAssetId(id = 6)
  private AdAsset.Video video;

  @AdAssetId(id = 8)
  private AdAsset.Text desc;

  @AdAssetId(id = 20)
  private AdAsset.Text social;

  @AdAssetId(id = 21)
  private AdAsset.AdChoices adchoices;

  @AdAssetId(id = 23)
  private AdAsset.Sponsor sponsor;

  @Override
  public boolean isValid() {
    // isEmpty treats both a null URL and an empty URL as missing.
    if (video == null || TextUtils.isEmpty(video.getUrl())) {
      return false;
    }
    return super.isValid();
  }

  public AdAsset.Text getTitle() {
    return title;
  }

  public AdAsset.Tag getTag() {
    return tag;
  }

  public AdAsset.Button getButton() {
    return button;
  }

  public AdAsset.Video getVideo() {
    return video;
  }

  public AdAsset.Text getDesc() {
    return desc;
  }

  public AdAsset.Text getSocial() {
    return social;
  }

  public AdAsset.AdChoices getAdchoices() {
    return adchoices;
  }

  public AdAsset.Sponsor getSponsor() {
    return sponsor;
  }

  @Override
  public String toString() {
    return "FlowVideoAdObject(title=" + this.getTitle() + ", tag=" + this.getTag() + ", button=" + this.getButton() + ", video=" + this.getVideo() + ", desc=" + this.getDesc() + ", social=" + this.getSocial() + ", adchoices=" + this.getAdchoices() + ", sponsor=" + this.getSponsor() + ")";
  }
}
