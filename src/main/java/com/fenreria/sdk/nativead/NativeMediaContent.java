/*
 * Adapts an ad's media to MediaContent by picking out either a video asset or an image set,
 * according to the concrete ad object type. Every getter reads those two fields. Video takes
 * priority when the getters choose what to return. A single image is also reported as the cover
 * and the video URL. The package-private getters give sibling classes the raw AdAsset values.
 */
package com.fenreria.sdk.nativead;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.FlowImgBAdObject;
import com.fenreria.sdk.FlowImgSThreeAdObject;
import com.fenreria.sdk.FlowVideoAdObject;

class NativeMediaContent implements MediaContent {

    private AdAsset.Video video;
    private AdAsset.Images images;

    /**
     * At most one of video and images is set here. For an ad object of any other type, both stay
     * null, and the getters then return their empty defaults.
     */
    public NativeMediaContent(AdvertData ad) {
        AdObject adObject = ad.getAdObject();
        if (adObject instanceof FlowVideoAdObject) {
            FlowVideoAdObject flowVideoAdObject = (FlowVideoAdObject) adObject;
            this.video = flowVideoAdObject.getVideo();
        } else if (adObject instanceof FlowImgBAdObject) {
            FlowImgBAdObject imgBAdObject = (FlowImgBAdObject) adObject;
            this.images = imgBAdObject.getImages();
        } else if (adObject instanceof FlowImgSThreeAdObject) {
            FlowImgSThreeAdObject imgSThreeAdObject = (FlowImgSThreeAdObject) adObject;
            this.images = imgSThreeAdObject.getImages();
        }

    }

    @Override
    public float getAspectRatio() {
        float aspectRatio = 0.0F;
        AdAsset.Image image;
        if (this.video != null) {
            if (this.video.getHeight() > 0 && this.video.getWidth() > 0) {
                // Width over height, clamped to between 0.5 and 5. For example, 1920x1080 gives
                // about 1.78, 400x100 gives 4, and 100x400 gives 0.25, which is raised to 0.5.
                aspectRatio = (float) Math.min(Math.max((float) this.video.getWidth() / this.video.getHeight(), 0.5D), 5.0D);
            }
        } else if (this.images != null && this.images.getImages() != null && this.images.getImages().length > 0) {
            image = this.images.getImages()[0];
            if (image != null && image.getHeight() > 0 && image.getWidth() > 0) {
                aspectRatio = (float) Math.min(Math.max((float) image.getWidth() / image.getHeight(), 0.5D), 5.0D);
            }
        }

        // A ratio of zero means there was no usable media or a dimension was not positive, so the
        // fixed 1.79 is returned instead.
        if (aspectRatio == 0.0F) {
            aspectRatio = 1.79F;
        }

        return aspectRatio;
    }

    @Override
    public boolean hasVideoContent() {
        return this.video != null;
    }

    @Override
    public float getDuration() {
        return this.video != null ? this.video.getDuration() : 0.0F;
    }

    @Override
    public String getCover() {
        if (this.video != null) {
            return this.video.getCover();
        } else if (this.images != null && this.images.getImages() != null && this.images.getImages().length == 1) {
            return this.images.getImages()[0].getUrl();
        }
        return null;
    }

    @Override
    public NativeAd.Image[] getImages() {
        if (this.images != null && this.images.getImages() != null) {
            AdAsset.Image[] images = this.images.getImages();
            NativeAd.Image[] result = new NativeAd.Image[images.length];

            for (int i = 0; i < images.length; i++) {
                result[i] = new NativeAd.Image(images[i]);
            }

            return result;
        }
        // Returns an empty array, never null, unlike getImageAssets.
        return new NativeAd.Image[0];
    }

    String getVideoUrl() {
        if (this.video != null) {
            return this.video.getUrl();
        } else if (this.images != null && this.images.getImages() != null && this.images.getImages().length == 1) {
            return this.images.getImages()[0].getUrl();
        }
        return null;
    }

    AdAsset.Image[] getImageAssets() {
        return this.images != null ? this.images.getImages() : null;
    }

    AdAsset.Video getVideoAsset() {
        return this.video;
    }
}
