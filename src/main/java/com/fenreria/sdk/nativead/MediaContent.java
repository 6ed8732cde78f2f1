package com.fenreria.sdk.nativead;

/**
 * Describes the main creative: either a video with a cover image or a set of images. The aspect
 * ratio is width divided by height.
 */
public interface MediaContent {

    /**
     * @return if hasVideoContent is true, there is a video asset, or there are images
     */
    boolean hasVideoContent();

    /**
     * @return The aspect ratio (width/height) of the main image or video
     */
    float getAspectRatio();

    /**
     * @return duration is the length of the video, or 0 if no video content is present
     */
    float getDuration();

    /**
     * @return if hasVideoContent is true, the preview image url
     */
    String getCover();

    /**
     * @return if hasVideoContent is false, the images
     */
    NativeAd.Image[] getImages();
}
