/*
 * Ad object for a rewarded video whose title, button, description, video and time-count assets are
 * bound by their AdAssetId numbers; Lombok generates the getters and toString.
 */
package com.fenreria.sdk;

import com.fenreria.sdk.core.annotation.AdAssetId;

import lombok.Getter;
import lombok.ToString;

@ToString
public class RewardedVideoAdObject extends AdObject {
    @Getter @AdAssetId(id = 1) private AdAsset.Text title;
    @Getter @AdAssetId(id = 3) private AdAsset.Button button;
    @Getter @AdAssetId(id = 8) private AdAsset.Text desc;
    @Getter @AdAssetId(id = 6) private AdAsset.Video video;
    @Getter @AdAssetId(id = 22) private AdAsset.TimeCount timeCount;
}
