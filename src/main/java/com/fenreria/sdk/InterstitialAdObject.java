/*
 * Interstitial ad model whose asset fields are bound to asset ids through @AdAssetId, with getters
 * for display. isValid adds a media check to the parent's check: either a video URL or a
 * first-image URL must be present.
 */
package com.fenreria.sdk;

import android.os.Parcelable;
import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

public class InterstitialAdObject extends AdObject implements Parcelable {

    @AdAssetId(id = 1)
    private AdAsset.Text title;

    @AdAssetId(id = 3)
    private AdAsset.Button button;

    @AdAssetId(id = 4)
    private AdAsset.Images images;

    @AdAssetId(id = 8)
    private AdAsset.Text desc;

    @AdAssetId(id = 6)
    private AdAsset.Video video;

    @AdAssetId(id = 22)
    private AdAsset.TimeCount timeCount;


    @AdAssetId(id = 17)
    private AdAsset.Icon adAvatar;


    @Override
    public boolean isValid() {
        boolean hasVideo = video != null
                && !TextUtils.isEmpty(video.getUrl());
        // Only the first image counts. If the first entry has an empty URL, the check fails even
        // when a later entry has one.
        boolean hasImage = images != null
                && images.getImages() != null
                && images.getImages().length > 0
                && !TextUtils.isEmpty(images.getImages()[0].getUrl());
        // Short-circuits: with no media, super.isValid is not called and the result is false.
        return (hasVideo || hasImage) && super.isValid();

    }

    public AdAsset.Text getTitle() {
        return title;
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
        return "InterstitialAdObject(title=" + this.getTitle() + ", button=" + this.getButton() + ", images=" + this.getImages() + ", desc=" + this.getDesc() + ", video=" + this.getVideo() + ", timeCount=" + this.getTimeCount() + ", adAvatar=" + this.getAdAvatar() + ")";
    }
}
