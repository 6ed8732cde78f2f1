package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

/**
 * Feed ad built around at least one image. Each field carries its asset id; the ids skip 5-7 and
 * 9-19.
 */
public class FlowImgBAdObject extends AdObject {
  @AdAssetId(id = 1)
  private AdAssets.Text title;

  @AdAssetId(id = 2)
  private AdAssets.Tag tag;

  @AdAssetId(id = 3)
  private AdAssets.Button button;

  @AdAssetId(id = 4)
  private AdAssets.Images images;  // at least 1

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
    // At least one image is required; a null Images object or null array counts the same as an
    // empty one.
    if (images == null || images.getImages() == null || images.getImages().length < 1) {
      return false;
    }
    AdAssets.Image[] imageList = images.getImages();
    for (AdAssets.Image item : imageList) {
      // One image with a null or empty url rejects the whole ad, not just that image.
      if (TextUtils.isEmpty(item.getUrl())) {
        return false;
      }
    }
    // The base checks run only once the image checks pass.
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

  public AdAssets.Images getImages() {
    return images;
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
    return "FlowImgBAdObject(title=" + this.getTitle() + ", tag=" + this.getTag() + ", button=" + this.getButton() + ", images=" + this.getImages() + ", desc=" + this.getDesc() + ", social=" + this.getSocial() + ", adchoices=" + this.getAdchoices() + ", sponsor=" + this.getSponsor() + ")";
  }
}
