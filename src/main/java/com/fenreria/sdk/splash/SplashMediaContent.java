/*
 * Wraps an advert's splash payload, taking either a video or an image set from its ad object
 * depending on that object's type. It answers the media questions of the native-ad interface from
 * whichever one was found. The video takes precedence where both are checked, and the accessors
 * return 0, null or an empty array when the needed asset is missing.
 */
package com.fenreria.sdk.splash;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.SplashImgAdObject;
import com.fenreria.sdk.SplashVideoAdObject;
import com.fenreria.sdk.nativead.MediaContent;
import com.fenreria.sdk.nativead.NativeAd;

class SplashMediaContent implements MediaContent {
    private AdAsset.Video video;
    private AdAsset.Images images;

    /**
     * Sets at most one of video and images. Any other ad object type leaves both null.
     */
    public SplashMediaContent(AdvertData advert) {
        AdObject adObject = advert.getAdObject();
        if (adObject instanceof SplashImgAdObject) {
            images = ((SplashImgAdObject) adObject).getImages();
        } else if (adObject instanceof SplashVideoAdObject) {
            video = ((SplashVideoAdObject)adObject).getVideo();
        }
    }

    @Override
    public float getAspectRatio() {
        // Width over height, clamped to the range 0.2 to 5, or 0 when the sizes are unknown. A
        // 1080 by 1920 asset gives 0.5625. A 100 by 1000 asset gives 0.1, which is raised to 0.2.
        float ratio = 0;
        if (video != null) {
            if (video.getHeight() > 0 && video.getWidth() > 0) {
                ratio = (float) Math.min(Math.max((float) video.getWidth() / video.getHeight(), 0.2), 5);
            }
        } else if (images != null) {
            if (images.getImages() != null && images.getImages().length > 0) {
                AdAsset.Image image = images.getImages()[0];
                if (image != null) {
                    if (image.getHeight() > 0 && image.getWidth() > 0) {
                        ratio = (float) Math.min(Math.max((float) image.getWidth() / image.getHeight(), 0.2), 5);
                    }
                }
            }
        }

        return ratio;
    }

    @Override
    public boolean hasVideoContent() {
        return video != null;
    }

    @Override
    public float getDuration() {
        if (video != null) {
            return video.getDuration();
        }
        return 0;
    }

    @Override
    public String getCover() {
        if (video != null) {
            return video.getCover();
        }
        if (images != null) {
            // A cover comes from images only when there is exactly one. Two or more images return
            // null.
            if (images.getImages() != null && images.getImages().length == 1) {
                AdAsset.Image image = images.getImages()[0];
                return image.getUrl();
            }
        }
        return null;
    }

    @Override
    public NativeAd.Image[] getImages() {
        if (images != null && images.getImages() != null) {
            NativeAd.Image[] result = new NativeAd.Image[images.getImages().length];
            int i = 0;
            for (AdAsset.Image item : images.getImages()) {
                result[i] = new NativeAd.Image(item);
                ++i;
            }
            return result;
        }
        return new NativeAd.Image[0];
    }

    /**
     * Unlike getImages, returns null rather than an empty array when no image set exists.
     */
    AdAsset.Image[] getImageAssets() {
        if (images != null) {
            return images.getImages();
        }
        return null;
    }

    AdAsset.Video getVideo() {
        return video;
    }
}
