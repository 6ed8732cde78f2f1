package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

/**
 * Same asset ids as the one-image feed ad, minus social (20), but it needs three images.
 */
public class FlowImgSThreeAdObject extends AdObject {
  @AdAssetId(id = 1)
  private AdAssets.Text title;

  @AdAssetId(id = 2)
  private AdAssets.Tag tag;

  @AdAssetId(id = 3)
  private AdAssets.Button button;

  @AdAssetId(id = 4)
  private AdAssets.Images images; // at least 3

  @AdAssetId(id = 8)
  private AdAssets.Text desc;

  @AdAssetId(id = 21)
  private AdAssets.AdChoices adchoices;

  @AdAssetId(id = 23)
  private AdAssets.Sponsor sponsor;

  @Override
  public boolean isValid() {
    // Fewer than three images makes the ad invalid; a null Images object or null array counts as
    // none.
    if (images == null || images.getImages() == null || images.getImages().length < 3) {
      return false;
    }
    AdAssets.Image[] imageList = images.getImages();
    for (AdAssets.Image item : imageList) {
      // Every image needs a url, including any beyond the third, or the whole ad is rejected.
      if (TextUtils.isEmpty(item.getUrl())) {
        return false;
      }
    }
    // The base checks run only after the image checks pass.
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

  public AdAssets.AdChoices getAdchoices() {
    return adchoices;
  }

  public AdAssets.Sponsor getSponsor() {
    return sponsor;
  }

  @Override
  public String toString() {
    return "FlowImgSThreeAdObject(title=" + this.getTitle() + ", tag=" + this.getTag() + ", button=" + this.getButton() + ", images=" + this.getImages() + ", desc=" + this.getDesc() + ", adchoices=" + this.getAdchoices() + ", sponsor=" + this.getSponsor() + ")";
  }
}
