/*
 * Public native ad object that forwards each interface call to a NativeAdCore and keeps no state
 * of its own. The text getters read the core's assets. Image wraps an internal image asset and
 * reads its width, height and URL on every call.
 */
package com.fenreria.sdk.nativead;

import android.view.View;

import com.fenreria.sdk.ads.AdType;

import java.util.List;

public class NativeAd implements INativeAd {

    /**
     * Same as the two-argument constructor with AdType.NATIVE.
     */
    public NativeAd(String unitId) {
        this(unitId, AdType.NATIVE);
    }

    public NativeAd(String unitId, AdType adType) {
        this.delegate = new NativeAdCore(unitId, adType, this);
    }

    /**
     * Holds all ad state, so loading, showing and destroying behave exactly as they do in the
     * core.
     */
    private final NativeAdCore delegate;

    @Override
    public String getUnitId() {
        return delegate.getUnitId();
    }

    @Override
    public boolean isAdLoaded() {
        return delegate.isAdLoaded();
    }

    @Override
    public boolean isAdInvalidated() {
        return delegate.isAdInvalidated();
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public void destroy() {
        delegate.destroy();
    }

    @Override
    public void loadAd() {
        delegate.loadAd();
    }

    @Override
    public void setAdListener(NativeAdListener listener) {
        delegate.setAdListener(listener);
    }

    @Override
    public MediaContent getMediaContent() {
        return delegate.getMediaContent();
    }

    @Override
    public void showView(NativeAdView adView, MediaView mediaView, List<View> clickableViews) {
        delegate.showView(adView, mediaView, clickableViews);
    }

    @Override
    public void destroyView() {
        delegate.destroyView();
    }

    /**
     * 获取广告标题
     */
    public String getTitle() {
        // Each text getter returns null when the ad has no such asset, and otherwise gives the
        // asset's text.
        return delegate.getTitleAsset() != null ? delegate.getTitleAsset().getText() : null;
    }

    /**
     * 获取广告描述
     */
    public String getBody() {
        return delegate.getBodyAsset() != null ? delegate.getBodyAsset().getText() : null;
    }

    /**
     * 获取广告主
     */
    public String getSponsor() {
        return delegate.getSponsorAsset() != null ? delegate.getSponsorAsset().getText() : null;
    }

    /**
     * 获取标签
     */
    public String getTag() {
        return delegate.getTagAsset() != null ? delegate.getTagAsset().getText() : null;
    }

    /**
     * 获取广告操作
     */
    public String getCallToAction() {
        return delegate.getCallToActionAsset() != null ? delegate.getCallToActionAsset().getText() : null;
    }

    /**
     * 图片素材信息
     */
    public static class Image {
        /**
         * Kept by reference; each getter reads it on every call, so later changes to the asset
         * show through.
         */
        private final com.fenreria.sdk.AdAsset.Image imageData;

        public Image(com.fenreria.sdk.AdAsset.Image image) {
            imageData = image;
        }

        /**
         * Gets image width.
         */
        public int getWidth() {
            return imageData.getWidth();
        }

        /**
         * Gets image height.
         */
        public int getHeight() {
            return imageData.getHeight();
        }

        /**
         * Gets image url.
         */
        public String getUrl() {
            return imageData.getUrl();
        }

        @Override
        public String toString() {
            // Builds a debug string from the three getters, for example Image{width=640,
            // height=360, url=...}.
            return "Image{" +
                    "width=" + getWidth() +
                    ", height=" + getHeight() +
                    ", url=" + getUrl() +
                    '}';
        }
    }
}
