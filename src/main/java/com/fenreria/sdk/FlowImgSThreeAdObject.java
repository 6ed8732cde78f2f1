/*
 * Describes a three-image ad with title, tag, button, images, description, ad-choices and sponsor
 * assets, each tagged by an @AdAssetId number and exposed through getters. Unlike
 * FlowImgBAdObject, it has no social text. isValid demands at least three images, each with a URL,
 * before deferring to the superclass checks.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

public class FlowImgSThreeAdObject extends AdObject {
  @AdAssetId(id = 1)
  private AdAsset.Text title;

  @AdAssetId(id = 2)
  private AdAsset.Tag tag;

  @AdAssetId(id = 3)
  private AdAsset.Button button;

  @AdAssetId(id = 4)
  private AdAsset.Images images; // at least 3

  @AdAssetId(id = 8)
  private AdAsset.Text desc;

  @AdAssetId(id = 21)
  private AdAsset.AdChoices adchoices;

  @AdAssetId(id = 23)
  private AdAsset.Sponsor sponsor;

  @Override
  public boolean isValid() {
    // Two images fail here, while three or more go on to the URL check, and extra images are
    // allowed.
    if (images == null || images.getImages() == null || images.getImages().length < 3) {
      return false;
    }
    AdAsset.Image[] imageList = images.getImages();
    // Every image, not only the first three, must carry a non-empty URL.
    for (AdAsset.Image item : imageList) {
      if (TextUtils.isEmpty(item.getUrl())) {
        return false;
      }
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

  public AdAsset.Images getImages() {
    return images;
  }

  public AdAsset.Text getDesc() {
    return desc;
  }

  public AdAsset.AdChoices getAdchoices() {
    return adchoices;
  }

  public AdAsset.Sponsor getSponsor() {
    return sponsor;
  }

  @Override
  public String toString() {
    return "FlowImgSThreeAdObject(title=" + this.getTitle() + ", tag=" + this.getTag() + ", button=" + this.getButton() + ", images=" + this.getImages() + ", desc=" + this.getDesc() + ", adchoices=" + this.getAdchoices() + ", sponsor=" + this.getSponsor() + ")";
  }
}
