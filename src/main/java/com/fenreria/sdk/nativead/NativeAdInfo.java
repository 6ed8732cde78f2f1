/*
 * Wraps one fetched ad with its media content, its app listener and its creation time, which
 * drives expiry.
 */
package com.fenreria.sdk.nativead;

import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.core.SdkConfig;

class NativeAdInfo {

    private AdvertData ad;
    private NativeAdListener listener;
    private NativeMediaContent mediaContent;
    private final long createTime;


    public NativeAdInfo(AdvertData ad) {
        this.ad = ad;
        this.createTime = System.currentTimeMillis();
        mediaContent = new NativeMediaContent(ad);
    }


    public AdvertData getAd() {
        return ad;
    }

    public NativeMediaContent getMediaContent() {
        return mediaContent;
    }

    public String getAdId() {
        return ad != null ? ad.getSid() : null;
    }

    /**
     * Valid means the ad data exists, reports itself valid and has not expired.
     */
    public boolean isAdValid() {
        return ad != null && ad.isValid() && !isExpired();
    }

    /**
     * The lifetime is SdkConfig's height in seconds, falling back to 3000 s below 60: with a
     * height of 30, the ad expires 3,000,000 ms after creation.
     */
    public boolean isExpired() {
        int height = SdkConfig.getInstance().height;
        if (height < 60) {
            height = 3000;
        }
        return System.currentTimeMillis() - createTime > height * 1000L;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public NativeAdListener getListener() {
        return listener;
    }
}
