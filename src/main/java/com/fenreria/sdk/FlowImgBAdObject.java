/*
 * Describes an ad with title, tag, button, image list, description, social text, ad-choices and
 * sponsor assets. Each field is tagged with an @AdAssetId number and can be read only through its
 * getter. isValid accepts the ad only when at least one image is present and every image has a
 * URL, and then applies the superclass checks. toString lists every asset.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

public class FlowImgBAdObject extends AdObject {
  @AdAssetId(id = 1)
  private AdAsset.Text title;

  @AdAssetId(id = 2)
  private AdAsset.Tag tag;

  @AdAssetId(id = 3)
  private AdAsset.Button button;

  @AdAssetId(id = 4)
  private AdAsset.Images images;  // at least 1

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
    // A missing Images asset, a null array or an empty array all make the ad invalid.
    if (images == null || images.getImages() == null || images.getImages().length < 1) {
      return false;
    }
    AdAsset.Image[] imageList = images.getImages();
    // One image with a null or empty URL rejects the whole ad, even if the other images are fine.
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
    return "FlowImgBAdObject(title=" + this.getTitle() + ", tag=" + this.getTag() + ", button=" + this.getButton() + ", images=" + this.getImages() + ", desc=" + this.getDesc() + ", social=" + this.getSocial() + ", adchoices=" + this.getAdchoices() + ", sponsor=" + this.getSponsor() + ")";
  }
}
