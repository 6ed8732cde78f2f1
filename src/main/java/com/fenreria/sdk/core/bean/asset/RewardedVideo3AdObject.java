/*
 * Asset holder for the style with id "11": six fields tagged with asset ids 1, 3, 8, 6, 22 and 17,
 * plain setters and getters, and a toString that lists them. Everything else comes from AdObject.
 */
package com.fenreria.sdk.core.bean.asset;

import android.os.Parcelable;

import com.fenreria.sdk.core.annotation.AdAssetId;
import com.fenreria.sdk.core.bean.asset.AdAsset.Button;
import com.fenreria.sdk.core.bean.asset.AdAsset.Icon;
import com.fenreria.sdk.core.bean.asset.AdAsset.Text;
import com.fenreria.sdk.core.bean.asset.AdAsset.TimeCount;
import com.fenreria.sdk.core.bean.asset.AdAsset.Video;

/**
 * Implementing Parcelable here repeats what AdObject already declares.
 */
public class RewardedVideo3AdObject extends AdObject implements Parcelable {

  @AdAssetId(id = 1)
  private Text title;

  @AdAssetId(id = 3)
  private Button button;

  /**
   * Same Text type as title; the ids 8 and 1 are the only difference between the two.
   */
  @AdAssetId(id = 8)
  private Text desc;

  @AdAssetId(id = 6)
  private Video video;

  @AdAssetId(id = 22)
  private TimeCount timeCount;

  /**
   * Icon with id 17, the field that the style "8" holder lacks.
   */
  @AdAssetId(id = 17)
  private Icon adAvatar;


  public void setTitle(Text title) {
    this.title = title;
  }

  public void setButton(Button button) {
    this.button = button;
  }

  public void setDesc(Text desc) {
    this.desc = desc;
  }

  public void setVideo(Video video) {
    this.video = video;
  }

  public void setTimeCount(TimeCount timeCount) {
    this.timeCount = timeCount;
  }

  public void setAdAvatar(Icon adAvatar) {
    this.adAvatar = adAvatar;
  }

  public Text getTitle() {
    return title;
  }

  public Button getButton() {
    return button;
  }

  public Text getDesc() {
    return desc;
  }

  public Video getVideo() {
    return video;
  }

  public TimeCount getTimeCount() {
    return timeCount;
  }

  public Icon getAdAvatar() {
    return adAvatar;
  }

  @Override
  public String toString() {
    // Goes through the getters, and each field left unset shows as "null".
    return "RewardedVideo3AdObject(" +
        "title=" + this.getTitle() +
        ", button=" + this.getButton() +
        ", desc=" + this.getDesc() +
        ", video=" + this.getVideo() +
        ", timeCount=" + this.getTimeCount() +
        ", adAvatar=" + this.getAdAvatar() +
        ")";
  }
}
