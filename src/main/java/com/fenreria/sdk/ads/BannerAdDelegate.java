/*
 * Loads a native ad for the banner format and renders it into a small layout inflated into the
 * host container. loadAd creates the NativeAd on first use and attaches an internal listener to
 * it. When the ad loads, that listener fills the title, body and call-to-action, passes the views
 * to showView, then forwards the event to the host listener. Impression callbacks record the time
 * that AdView reads to schedule its refresh, and destroy drops the NativeAd so the next loadAd
 * builds a new one.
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

class BannerAdDelegate implements AdDelegate {

    private final FrameLayout container;
    private final String unitId;

    private NativeAdView adView;
    private AdListener listener;
    private NativeAd nativeAd;
    private MediaView mediaView;
    private TextView titleView;
    private TextView bodyView;
    private Button ctaButton;
    /**
     * Wall-clock millis of the last impression; 0 means none yet, which AdView treats as a full
     * refresh delay.
     */
    private long lastImpressionTime = 0;

    BannerAdDelegate(FrameLayout container, String unitId) {
        this.container = container;
        this.unitId = unitId;
    }

    /**
     * Runs on every load; the layout is inflated and its child views looked up only the first
     * time, so later loads rewrite the same views.
     */
    private void renderAd() {
        if (adView == null) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View view = inflater.inflate(R.layout.fenreria_banner_small, container, false);
            container.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

            adView = view.findViewById(R.id.adview);
            titleView = adView.findViewById(R.id.tv_title);
            bodyView = adView.findViewById(R.id.tv_body);
            ctaButton = adView.findViewById(R.id.btn_action);
            mediaView = adView.findViewById(R.id.mediaview);
            mediaView.setFitParent(true);
        }
        titleView.setText(nativeAd.getTitle());

        // An empty body or call-to-action is hidden with GONE, so its row collapses instead of
        // showing a blank.
        if (!TextUtils.isEmpty(nativeAd.getBody())) {
            bodyView.setText(nativeAd.getBody());
            bodyView.setVisibility(View.VISIBLE);
        } else {
            bodyView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(nativeAd.getCallToAction())) {
            ctaButton.setText(nativeAd.getCallToAction());
            ctaButton.setVisibility(View.VISIBLE);
        } else {
            ctaButton.setVisibility(View.GONE);
        }
        // The root, media and button views go to showView as the clickable set.
        ArrayList<View> clickables = new ArrayList<>();
        clickables.add(adView);
        clickables.add(mediaView);
        clickables.add(ctaButton);
        nativeAd.showView(adView, mediaView, clickables);
    }

    /**
     * Bridges NativeAd events to the host listener, which may be null; a load is rendered before
     * it is forwarded, so the host sees a filled view.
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
            // Recorded before forwarding, so the next timer calculation in AdView sees the new
            // time.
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
        // False before the first loadAd and after destroy, since both leave nativeAd null.
        return nativeAd != null && nativeAd.isAdLoaded();
    }

    @Override
    public void loadAd() {
        // The same NativeAd is reused across reloads, so the listener is attached once; AdView's
        // refresh calls land here.
        if (nativeAd == null) {
            nativeAd = new NativeAd(unitId, AdType.BANNER);
            nativeAd.setAdListener(nativeListener);
        }
        nativeAd.loadAd();
    }

    @Override
    public void destroy() {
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
