/*
 * Lays out a native ad's images in one horizontal row, each cell a third of the available width
 * with a height set by the ad media's aspect ratio. bindAd builds the cells and sizes them, and
 * onLayout sizes them again whenever the laid-out width differs from the last one.
 */
package com.fenreria.sdk.nativead;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenreria.sdk.AdAsset;

class ImageGroupView extends LinearLayout {
    private int screenWidth;
    private int spacing;
    private NativeAdCore nativeAd;
    public ImageGroupView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    }

    /**
     * Every cell gets the same size, and nothing happens before bindAd sets the ad. With no media
     * or a ratio of 0 the ratio falls back to 1.79. For example, a 1080 px width and 9 px spacing
     * (3 dp at density 3) give contentW = (1080 - 18) / 3 = 354 and height 354 / 1.79 = 197.
     */
    private void updateChildSizes() {
        if (nativeAd == null) {
            return;
        }
        MediaContent media = nativeAd.getMediaContent();
        float aspectRatio = media != null ? media.getAspectRatio() : 0;
        if (aspectRatio == 0) {
            aspectRatio = 1.79f;
        }
        int contentW = (screenWidth - spacing * 2) / 3;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getLayoutParams().width = contentW;
            child.getLayoutParams().height = (int) (contentW / aspectRatio);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int w = r - l;
        // screenWidth starts as the display width and then follows the laid-out width, so cells
        // are recomputed only when that width changes.
        if (screenWidth != w) {
            screenWidth = w;
            updateChildSizes();
        }
    }

    public void bindAd(NativeAdCore adCore, AdAsset.Image[] images) {
        this.nativeAd = adCore;
        removeAllViews();
        for (AdAsset.Image i : images) {
            AdImageView adImageView = new AdImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = spacing;
            addView(adImageView, lp);
            adImageView.setImageData(i);
        }
        updateChildSizes();
    }
}
