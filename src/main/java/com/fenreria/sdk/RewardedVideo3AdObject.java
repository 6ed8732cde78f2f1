package com.fenreria.sdk;

import android.os.Parcelable;

import com.fenreria.sdk.core.annotation.AdAssetId;

public class RewardedVideo3AdObject  extends AdObject implements Parcelable {

    @AdAssetId(id = 1)
    private AdAssets.Text title;

    @AdAssetId(id = 3)
    private AdAssets.Button button;

    @AdAssetId(id = 8)
    private AdAssets.Text desc;

    @AdAssetId(id = 6)
    private AdAssets.Video video;

    @AdAssetId(id = 22)
    private AdAssets.TimeCount timeCount;

    @AdAssetId(id = 17)
    private AdAssets.Icon adAvatar;

    public AdAssets.Text getTitle() {
        return title;
    }

    public AdAssets.Button getButton() {
        return button;
    }

    public AdAssets.Text getDesc() {
        return desc;
    }

    public AdAssets.Video getVideo() {
        return video;
    }

    public AdAssets.TimeCount getTimeCount() {
        return timeCount;
    }

    public AdAssets.Icon getAdAvatar() {
        return adAvatar;
    }

    @Override
    public String toString() {
        return "RewardedVideo3AdObject(title=" + this.getTitle() + ", button=" + this.getButton() + ", desc=" + this.getDesc() + ", video=" + this.getVideo() + ", timeCount=" + this.getTimeCount() + ", adAvatar=" + this.getAdAvatar() + ")";
    }

}
