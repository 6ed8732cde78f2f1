/*
 * Loads a native ad for the MREC format and shows it in a larger layout with media, title, body,
 * divider, tag and call-to-action. loadAd creates the NativeAd lazily with a private listener. A
 * finished load renders into views inflated on the first render, then reaches the host listener. A
 * layout listener keeps the media view at a fixed aspect ratio. Impressions record the time AdView
 * uses to schedule refreshes, and destroy releases the NativeAd so loading starts over with a new
 * one.
 */
package com.fenreria.sdk.ads;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenreria.sdk.R;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.AdListener;
import com.fenreria.sdk.core.FenreriaAd;
import com.fenreria.sdk.nativead.MediaView;
import com.fenreria.sdk.nativead.NativeAd;
import com.fenreria.sdk.nativead.NativeAdListener;
import com.fenreria.sdk.nativead.NativeAdView;

import java.util.ArrayList;

class MrecAdDelegate implements AdDelegate {

    private final FrameLayout container;
    private final String unitId;

    private NativeAdView adView;
    private AdListener listener;
    private NativeAd nativeAd;
    private MediaView mediaView;
    private TextView titleView;
    private TextView bodyView;
    private TextView tagView;
    private Button ctaButton;
    private View bodyDivider;
    /**
     * 0 until the first impression; AdView reads it to shorten the refresh delay.
     */
    private long lastImpressionTime = 0;

    MrecAdDelegate(FrameLayout container, String unitId) {
        this.container = container;
        this.unitId = unitId;
    }

    /**
     * Inflation, view lookups and the aspect listener happen only while adView is null, so the
     * listener is added once and not stacked on every reload.
     */
    private void renderAd() {
        if (adView == null) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View view = inflater.inflate(R.layout.fenreria_banner_mrec, container, false);
            container.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

            adView = view.findViewById(R.id.adview);
            titleView = adView.findViewById(R.id.tv_title);
            bodyView = adView.findViewById(R.id.tv_body);
            bodyDivider = adView.findViewById(R.id.body_divider);
            tagView = adView.findViewById(R.id.tv_tag);
            ctaButton = adView.findViewById(R.id.btn_action);
            mediaView = adView.findViewById(R.id.mediaview);
            // Holds the media height at 152/281 of its width, so 562 px wide gives 304 px. The
            // height is written only when it differs, so repeat layouts stop once the heights
            // match. The new layout is asked for after this pass, which would drop a request made
            // inside it.
            mediaView.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Integer math truncates: a width of 300 px gives 300 * 152 / 281 = 162
                        // px.
                        int w = right - left;
                        int h = w * 152 / 281;
                        int currentHeight = bottom - top;
                        if (currentHeight != h) {
                            mediaView.getLayoutParams().height = h;
                            mediaView.post(mediaView::requestLayout);
                        }
                    }
                });

            mediaView.setFitParent(true);
        }

        titleView.setText(nativeAd.getTitle());

        // A missing body makes both body and divider INVISIBLE, which keeps their space so the
        // card height stays the same between ads; tag and button use GONE and free their space.
        if (!TextUtils.isEmpty(nativeAd.getBody())) {
            bodyView.setText(nativeAd.getBody());
            bodyView.setVisibility(View.VISIBLE);
            bodyDivider.setVisibility(View.VISIBLE);
        } else {
            bodyView.setVisibility(View.INVISIBLE);
            bodyDivider.setVisibility(View.INVISIBLE);
        }

        // The tag is shown only when the ad supplies non-empty text.
        if (!TextUtils.isEmpty(nativeAd.getTag())) {
            tagView.setText(nativeAd.getTag());
            tagView.setVisibility(View.VISIBLE);
        } else {
            tagView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(nativeAd.getCallToAction())) {
            ctaButton.setText(nativeAd.getCallToAction());
            ctaButton.setVisibility(View.VISIBLE);
        } else {
            ctaButton.setVisibility(View.GONE);
        }

        // showView gets the root and media views to render into, plus these three as the clickable
        // views.
        ArrayList<View> clickables = new ArrayList<>();
        clickables.add(adView);
        clickables.add(mediaView);
        clickables.add(ctaButton);
        nativeAd.showView(adView, mediaView, clickables);
    }

    /**
     * Forwards each NativeAd event to the host listener when one is set; media downloads are
     * dropped, and loads are rendered first.
     */
    private final NativeAdListener nativeListener = new NativeAdListener() {
        @Override
        public void onAdLoaded(FenreriaAd ad) {
            renderAd();
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdLoadFailure(FenreriaAd ad, AdError error) {
            if (listener != null) {
                listener.onAdLoadFailure(ad, error);
            }
        }

        @Override
        public void onMediaDownloaded(FenreriaAd ad) {
            // Ignore
        }

        @Override
        public void onAdClicked(FenreriaAd ad) {
            if (listener != null) {
                listener.onAdClicked(ad);
            }
        }

        @Override
        public void onAdImpression(FenreriaAd ad) {
            // Time is set before the host hears of the impression.
            lastImpressionTime = System.currentTimeMillis();
            if (listener != null) {
                listener.onAdImpression(ad);
            }
        }

        @Override
        public void onError(FenreriaAd ad, AdError error) {
            if (listener != null) {
                listener.onError(ad, error);
            }
        }
    };

    @Override
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isAdLoaded() {
        // A null nativeAd, whether never loaded or destroyed, reads as not loaded.
        return nativeAd != null && nativeAd.isAdLoaded();
    }

    @Override
    public void loadAd() {
        // One NativeAd per delegate until destroy; repeated loadAd calls reload the same object.
        if (nativeAd == null) {
            nativeAd = new NativeAd(unitId, AdType.MREC);
            nativeAd.setAdListener(nativeListener);
        }
        nativeAd.loadAd();
    }

    @Override
    public void destroy() {
        // Clearing the field lets a later loadAd start over with a new NativeAd.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    public long getLastImpressionTime() {
        return lastImpressionTime;
    }
}
