/*
 * Splash ad built from the images asset. It is valid only with at least one image, every image URL
 * non-empty, and the base class check passing.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

import lombok.Getter;
import lombok.ToString;

@ToString
public class SplashImgAdObject extends AdObject {
    @AdAssetId(id = 4)
    @Getter private AdAsset.Images images;

    @Override
    public boolean isValid() {
        if (images == null || images.getImages() == null || images.getImages().length < 1) {
            return false;
        }
        for (AdAsset.Image image : images.getImages()) {
            if (TextUtils.isEmpty(image.getUrl())) {
                return false;
            }
        }
        return super.isValid();
    }
}
