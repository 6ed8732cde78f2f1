/*
 * Hosts the app's inflated ad layout and fills it from a bound NativeAdCore. bind inflates the
 * layout described by a NativeAdViewBinder and picks out the text views and the MediaView. bindAd
 * attaches an ad, resets impression state and fills the views. Clickable views and the media
 * action share one handler that opens the ad, fires click trackers and notifies the listener. The
 * impression callbacks report onAdImpression once per bound ad and send each impression tracker
 * through the ImpressionTracker.
 */
package com.fenreria.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenreria.sdk.AdData;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.core.AdClickHandler;
import com.fenreria.sdk.core.TrackerManager;

import java.util.LinkedList;
import java.util.List;

/**
 * 负责显示广告内容的View
 */
public class NativeAdView extends AdViewBase {

    private NativeAdCore nativeAd;
    private TextView titleView;
    private TextView bodyView;
    private TextView sponsorView;
    private TextView tagView;
    private TextView callToActionView;
    private MediaView mediaView;
    /**
     * Filled by setClickableViews; bind only empties it.
     */
    private final List<View> clickableViews = new LinkedList<>();
    private ImpressionTracker impTracker;
    /**
     * Limits onAdImpression to once per bindAd, which resets it.
     */
    private boolean impressionReported = false;

    /**
     * Media clicks go through the same handler as the clickable views, with the MediaView as the
     * clicked view.
     */
    private final MediaView.ActionListener mediaActionListener = new MediaView.ActionListener() {
        @Override
        public void onMediaClick() {
            clickHandler.onClick(mediaView);
        }
    };

    private final OnClickListener clickHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (nativeAd == null) {
                return;
            }
            final NativeAdInfo adInfo = nativeAd.getAdInfo();
            if (adInfo == null) {
                return;
            }

            final AdvertData advert = adInfo.getAd();
            // Opening the ad and firing click trackers happen only for AdData; the listener below
            // is told of the click for any advert type.
            if (advert instanceof AdData) {
                AdClickHandler.openAdClick(getContext(), advert);
                final String[] clickTrackers = advert.getClickTrackers();
                if (clickTrackers != null) {
                    TrackerManager.getInstance().track(clickTrackers);
                }
            }

            if (adInfo.getListener() != null) {
                adInfo.getListener().onAdClicked(nativeAd.host);
            }
        }
    };

    public NativeAdView(Context context) {
        super(context);
        init();
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // One tracker per view; its recorded impressions are cleared on each impression start and
        // end, and on rebinding.
        impTracker = new ImpressionTracker("normal");
    }

    private void refreshViews() {
        // Nothing is filled until the ad has loaded, so binding early leaves the views as they
        // were.
        if (nativeAd == null || !nativeAd.isAdLoaded()) {
            return;
        }

        if (titleView != null) {
            final String title = nativeAd.getTitleAsset() != null ? nativeAd.getTitleAsset().getText() : null;
            if (title != null) {
                titleView.setText(title);
            } else {
                // Text fields show empty text for a missing asset, while the tag and
                // call-to-action below are hidden with GONE and shown again when present.
                titleView.setText("");
            }
        }
        if (bodyView != null) {
            final String body = nativeAd.getBodyAsset() != null ? nativeAd.getBodyAsset().getText() : null;
            if (body != null) {
                bodyView.setText(body);
            } else {
                bodyView.setText("");
            }
        }

        if (sponsorView != null) {
            final String sponsor = nativeAd.getSponsorAsset() != null ? nativeAd.getSponsorAsset().getText() : null;
            if (sponsor != null) {
                sponsorView.setText(sponsor);
            } else {
                sponsorView.setText("");
            }
        }

        if (tagView != null) {
            final String tag = nativeAd.getTagAsset() != null ? nativeAd.getTagAsset().getText() : null;
            if (tag != null) {
                tagView.setText(tag);
                tagView.setVisibility(VISIBLE);
            } else {
                tagView.setVisibility(GONE);
            }
        }

        if (callToActionView != null) {
            final String cta = nativeAd.getCallToActionAsset() != null ? nativeAd.getCallToActionAsset().getText() : null;
            if (cta != null) {
                callToActionView.setText(cta);
                callToActionView.setVisibility(VISIBLE);
            } else {
                callToActionView.setVisibility(GONE);
            }
        }

        if (mediaView != null) {
            mediaView.bindAd(nativeAd);
        }
    }

    @Override
    public void onViewImpStart() {
        super.onViewImpStart();

        // Each visible period starts with no recorded impressions; onAdImpression is sent here
        // only if it has not been reported for this ad yet.
        impTracker.clearImpressions();
        if (!impressionReported && nativeAd != null) {
            final NativeAdInfo adInfo = nativeAd.getAdInfo();
            if (adInfo != null && adInfo.getListener() != null) {
                adInfo.getListener().onAdImpression(nativeAd.host);
                impressionReported = true;
            }
        }
    }

    @Override
    public void onViewImpChanged(float impRate, long impTime) {
        if (nativeAd == null) {
            return;
        }
        NativeAdInfo adInfo = nativeAd.getAdInfo();
        if (adInfo == null) {
            return;
        }
        AdvertData advertData = adInfo.getAd();
        if (advertData == null) {
            return;
        }

        // Each tracker gets the key sid plus its index, so sid "s1" with two trackers gives "s1:0"
        // and "s1:1". When tryImpression accepts a key at this rate, its URLs are sent, and the
        // first accepted key also reports onAdImpression.
        AdvertData.AdImpTracker[] trackerArray = advertData.getImpTrackers();
        if (trackerArray != null) {
            for (int i = 0; i < trackerArray.length; i++) {
                String reportKey = advertData.getSid() + ":" + i;
                AdvertData.AdImpTracker tracker = trackerArray[i];
                if (impTracker.tryImpression(reportKey, tracker, impRate)) {
                    NativeAdTracker.getInstance().track(reportKey, tracker.getUrls());
                    if (!impressionReported) {
                        if (adInfo.getListener() != null) {
                            adInfo.getListener().onAdImpression(nativeAd.host);
                        }
                        // Set even when there is no listener, which ends impression reports for
                        // this binding.
                        impressionReported = true;
                    }
                }
            }
        }
    }

    @Override
    public void onViewImpEnd(float impRate, long impTime) {
        super.onViewImpEnd(impRate, impTime);
        impTracker.clearImpressions();
    }

    /**
     * 使用此方法绑定控件
     */
    public void bind(NativeAdViewBinder adViewBinder) {
        // A null binder throws IllegalArgumentException before any view is removed.
        if (adViewBinder == null) {
            throw new IllegalArgumentException("Not bind NativeAdViewBinder.");
        }
        clickableViews.clear();
        removeAllViews();
        // Inflated without attaching, then added, replacing all earlier children.
        View view = LayoutInflater.from(getContext()).inflate(adViewBinder.layoutResId, this, false);
        addView(view);
        View dstView;
        // An id of 0 or less, or a view that isn't of the expected type, leaves that field
        // unchanged.
        if (adViewBinder.titleViewId > 0 && (dstView = view.findViewById(adViewBinder.titleViewId)) instanceof TextView) {
            titleView = (TextView) dstView;
        }
        if (adViewBinder.bodyViewId > 0 && (dstView = view.findViewById(adViewBinder.bodyViewId)) instanceof TextView) {
            bodyView = (TextView) dstView;
        }
        if (adViewBinder.sponsorViewId > 0 && (dstView = view.findViewById(adViewBinder.sponsorViewId)) instanceof TextView) {
            sponsorView = (TextView) dstView;
        }
        if (adViewBinder.tagViewId > 0 && (dstView = view.findViewById(adViewBinder.tagViewId)) instanceof TextView) {
            tagView = (TextView) dstView;
        }
        if (adViewBinder.callToActionViewId > 0 && (dstView = view.findViewById(adViewBinder.callToActionViewId)) instanceof TextView) {
            callToActionView = (TextView) dstView;
        }
        if (adViewBinder.mediaViewId > 0 && (dstView = view.findViewById(adViewBinder.mediaViewId)) instanceof MediaView) {
            mediaView = (MediaView) dstView;
            mediaView.setOnActionListener(mediaActionListener);
        }
    }

    void bindAd(NativeAdCore nativeAd) {
        // Impression state is reset first so the new ad can report its own impression and
        // trackers.
        impressionReported = false;
        resetImp();
        impTracker.clearImpressions();
        this.nativeAd = nativeAd;
        refreshViews();
        refreshImpression();
    }

    void destroy() {
        // With no ad, clicks and impression changes return early.
        nativeAd = null;
    }

    /**
     * 设置MediaView
     */
    void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
        // Hooks the media action into the shared click handler, as bind does.
        if (mediaView != null) {
            mediaView.setOnActionListener(mediaActionListener);
        }
    }

    /**
     * 设置可点击的View
     */
    void setClickableViews(List<View> clickableViews) {
        // Copies the given list, with null meaning none, and gives every view in it the shared
        // click handler.
        this.clickableViews.clear();
        if (clickableViews != null) {
            this.clickableViews.addAll(clickableViews);
        }
        for (View clickableView : this.clickableViews) {
            clickableView.setOnClickListener(clickHandler);
        }
    }
}
