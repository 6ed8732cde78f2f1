/*
 * Carries the layout resource and the child view ids that NativeAdView.bind uses to find the
 * title, body, sponsor, tag, call-to-action and media views. Instances come only from Builder,
 * since the constructor is private. build copies each set id into the binder's fields, and any id
 * never set stays 0, which bind treats as absent.
 */
package com.fenreria.sdk.nativead;

/**
 * 此类用于获取NativeAdView中的各个子控件
 */
public class NativeAdViewBinder {

    /**
     * Builder类
     */
    public static class Builder {
        private final int layoutResId;
        private int titleTextViewId;
        private int bodyTextViewId;
        private int iconImageViewId;
        private int mediaViewId;
        private int callToActionButtonId;
        private int sponsorTextViewId;
        private int adChoicesViewId;
        private int tagTextViewId;

        /**
         * The layout is required; every view id is optional.
         */
        public Builder(int layoutResId) {
            this.layoutResId = layoutResId;
        }

        public Builder setTitleTextViewId(int resId) {
            titleTextViewId = resId;
            return this;
        }

        public Builder setBodyTextViewId(int resId) {
            bodyTextViewId = resId;
            return this;
        }

        public Builder setMediaViewId(int resId) {
            mediaViewId = resId;
            return this;
        }

        public Builder setCallToActionButtonId(int resId) {
            callToActionButtonId = resId;
            return this;
        }

        public Builder setSponsorTextViewId(int resId) {
            sponsorTextViewId = resId;
            return this;
        }

        public Builder setTagTextViewId(int resId) {
            tagTextViewId = resId;
            return this;
        }

        /**
         * Each call returns a new binder, so one builder can make several identical ones.
         */
        public NativeAdViewBinder build() {
            NativeAdViewBinder binder = new NativeAdViewBinder();
            binder.layoutResId = layoutResId;
            binder.titleViewId = titleTextViewId;
            binder.bodyViewId = bodyTextViewId;
            binder.mediaViewId = mediaViewId;
            binder.callToActionViewId = callToActionButtonId;
            binder.sponsorViewId = sponsorTextViewId;
            binder.tagViewId = tagTextViewId;
            return binder;
        }
    }

    /**
     * Protected so the view class in this package reads them directly; nothing changes them after
     * build.
     */
    protected int layoutResId;
    protected int titleViewId;
    protected int bodyViewId;
    protected int sponsorViewId;
    protected int mediaViewId;
    protected int callToActionViewId;
    protected int tagViewId;

    private NativeAdViewBinder() {
    }
}
