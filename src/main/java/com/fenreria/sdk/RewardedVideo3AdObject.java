/*
 * Holds the text, button, video, countdown and icon assets of a rewarded video ad, each tagged
 * with a numeric asset id, and exposes them through getters and a combined toString.
 */
package com.fenreria.sdk;

import android.os.Parcelable;

import com.fenreria.sdk.core.annotation.AdAssetId;

public class RewardedVideo3AdObject  extends AdObject implements Parcelable {

    /**
     * The ids are neither contiguous nor in field order: title is 1, button 3, video 6, desc 8,
     * adAvatar 17 and timeCount 22.
     */
    @AdAssetId(id = 1)
    private AdAsset.Text title;

    @AdAssetId(id = 3)
    private AdAsset.Button button;

    @AdAssetId(id = 8)
    private AdAsset.Text desc;

    @AdAssetId(id = 6)
    private AdAsset.Video video;

    @AdAssetId(id = 22)
    private AdAsset.TimeCount timeCount;

    @AdAssetId(id = 17)
    private AdAsset.Icon adAvatar;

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
        // Each asset is joined through string concatenation, so an unassigned field prints as null
        // rather than throwing.
        return "RewardedVideo3AdObject(title=" + this.getTitle() + ", button=" + this.getButton() + ", desc=" + this.getDesc() + ", video=" + this.getVideo() + ", timeCount=" + this.getTimeCount() + ", adAvatar=" + this.getAdAvatar() + ")";
    }

}
