/*
 * Bundles an ad's data with either a Video or an Images response, plus the caller's listener, an
 * event callback and a used flag. The creation time is recorded so that isReadyToPlay can reject
 * entries older than the configured video cache timeout. The loader sets the listener on network
 * results that still need downloading, so the download task can report to the caller later.
 */
package com.fenreria.sdk.core.videoad;

import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.core.SdkConfig;
import com.fenreria.sdk.AdAsset.Images;
import com.fenreria.sdk.AdAsset.Video;

/**
 * 以可以加入缓存队列的格式保存所有视频播放所需的要素
 */
public class VideoAdInfo {
    private AdvertData ad;
    private Video response;
    private Images arrayResponse;
    /**
     * Set by VideoAdLoader before it queues a download; DownloadQueue.DownloadTask reads it as its
     * listener, and its cancel() clears it.
     */
    private VideoAdListener listener;
    private AdEventCallback callback;
    private boolean used;
    /**
     * Wall-clock milliseconds at construction, the basis for isTimeout().
     */
    private final long createdAt;

    public VideoAdInfo(AdvertData ad, Video response) {
        this.ad = ad;
        this.response = response;
        this.createdAt = System.currentTimeMillis();
    }

    public VideoAdInfo(AdvertData ad, Images arrayResponse) {
        this.ad = ad;
        this.arrayResponse = arrayResponse;
        this.createdAt = System.currentTimeMillis();
    }

    public AdvertData getAd() {
        return this.ad;
    }

    public Video getResponse() {
        return this.response;
    }

    /**
     * Returns the video URL when built from a Video, else the URL of the first image. Returns null
     * if neither is present.
     */
    public String getUrl() {
        if (response != null) {
            return response.getUrl();
        }

        if (arrayResponse != null && arrayResponse.getImages() != null && arrayResponse.getImages().length > 0) {
            return arrayResponse.getImages()[0].getUrl();
        }

        return null;
    }

    /**
     * An Images-based entry has no Video and so always counts as cacheable.
     */
    public boolean isCacheable() {
        // 视频通过应答可以获取到是否需要缓存
        return response == null || response.isNeedDownload();
    }

    public void setListener(VideoAdListener listener) {
        this.listener = listener;
    }

    public void setCallback(AdEventCallback callback) {
        this.callback = callback;
    }

    public VideoAdListener getListener() {
        return listener;
    }

    @SuppressWarnings("unused")
    public String getAdId() {
        return ad != null ? ad.getSid() : null;
    }

    public AdEventCallback getCallback() {
        return callback;
    }

    /**
     * 是否可播放
     */
    public boolean isReadyToPlay() {
        // Needs an ad, ad.isValid() and an age within the timeout.
        return ad != null && ad.isValid() && !isTimeout();
    }

    /**
     * 是否超过缓存有效期（秒），配置小于 60 时按 3000 秒计算。
     */
    public boolean isTimeout() {
        int cacheTimeout = SdkConfig.getInstance().videoCacheTimeout;
        if (cacheTimeout < 60) {
            cacheTimeout = 3000;
        }
        // Example: a configured 30 falls back to 3000 s, so the entry expires after 3,000,000 ms;
        // a configured 120 gives 120,000 ms. The 1000L keeps the product in long arithmetic.
        return System.currentTimeMillis() - createdAt > cacheTimeout * 1000L;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isUsed() {
        return used;
    }
}
