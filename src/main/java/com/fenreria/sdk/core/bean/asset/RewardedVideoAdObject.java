/*
 * Asset holder for the style with id "8": five tagged fields, a setter and a getter for each, and
 * a toString. It matches the other rewarded-video holders but has no adAvatar field.
 */
package com.fenreria.sdk.core.bean.asset;

import com.fenreria.sdk.core.annotation.AdAssetId;
import com.fenreria.sdk.core.bean.asset.AdAsset.Button;
import com.fenreria.sdk.core.bean.asset.AdAsset.Text;
import com.fenreria.sdk.core.bean.asset.AdAsset.TimeCount;
import com.fenreria.sdk.core.bean.asset.AdAsset.Video;

/**
 * Does not name Parcelable itself, yet is Parcelable through AdObject.
 */
public class RewardedVideoAdObject extends AdObject {

    @AdAssetId(id = 1)
    private Text title;

    @AdAssetId(id = 3)
    private Button button;

    /**
     * Same Text type as title, told apart only by id 8 against title's 1.
     */
    @AdAssetId(id = 8)
    private Text desc;

    @AdAssetId(id = 6)
    private Video video;

    @AdAssetId(id = 22)
    private TimeCount timeCount;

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

    @Override
    public String toString() {
        // Lists the five fields through their getters, with "null" for any that were never set.
        return "RewardedVideoAdObject(" +
                "title=" + this.getTitle() +
                ", button=" + this.getButton() +
                ", desc=" + this.getDesc() +
                ", video=" + this.getVideo() +
                ", timeCount=" + this.getTimeCount() +
                ")";
    }
}
