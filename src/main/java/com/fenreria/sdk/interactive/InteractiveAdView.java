/*
 * Builds a two-child frame: a full-size icon image and a small close image pinned to the top
 * right, hidden at first. Public calls are forwarded to a RandomIconAdLoader created with this
 * view. That loader reaches the two images and the attach state through package-private getters
 * and is told of visibility changes.
 */
package com.fenreria.sdk.interactive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.fenreria.sdk.R;

/**
 * A floating icon ad for the host's layout: its icons rotate, a tap opens the landing page and the
 * close button hides it.
 */
public class InteractiveAdView extends FrameLayout {
    private final ImageView iconView;
    private final ImageView closeView;
    private final InteractiveAdLoader loader;
    /**
     * Starts true because a new view is not yet in a window; the attach and detach callbacks flip
     * it.
     */
    private boolean detached = true;

    public InteractiveAdView(Context context) {
        this(context, null);
    }

    public InteractiveAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Added first, so the close image, which is added after it, draws on top.
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        closeView = new ImageView(context);
        closeView.setImageResource(R.drawable.fenreria_close);
        closeView.setContentDescription(context.getString(R.string.fenreria_close));
        closeView.setVisibility(GONE);
        // Converts 16 dp to pixels; at density 2.0 the close button is 32 by 32 px.
        int size = Math.round(16 * context.getResources().getDisplayMetrics().density);
        addView(closeView, new LayoutParams(size, size, android.view.Gravity.TOP | android.view.Gravity.RIGHT));
        loader = new RandomIconAdLoader(this);
    }

    /** Loads the unit's icons; the close button shows when closeVisible. */
    public void loadAd(String unitId, boolean closeVisible) {
        loader.fetchAd(getContext(), closeVisible, unitId);
    }

    public void setListener(InteractiveAdListener listener) {
        loader.setListener(listener);
    }

    public void destroy() {
        loader.destroy();
    }

    ImageView getIconView() {
        return iconView;
    }

    View getCloseView() {
        return closeView;
    }

    boolean isDetachedFromWindow() {
        return detached;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Guards against loader still being null, as when this override runs before the
        // constructor has set it.
        if (loader != null) {
            loader.onVisibilityChanged(visibility);
        }
    }
}
