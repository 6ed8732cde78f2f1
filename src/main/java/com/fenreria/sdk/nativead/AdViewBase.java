/*
 * Tracks how long this frame layout is on screen and how much of it shows, and reports impressions
 * through overridable hooks and an optional ImpressionListener. Draw passes, global layouts,
 * window visibility changes and window focus changes all rerun one visibility test. When the view
 * is visible, an impression starts if none is running and the peak visible fraction rises. When it
 * is hidden, progress is reported and the impression ends. Detaching clears the state without
 * reporting an end.
 */
package com.fenreria.sdk.nativead;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AdViewBase extends FrameLayout {
    private static final String TAG = AdViewBase.class.getSimpleName();

    /**
     * Wall-clock start of the running impression in milliseconds; zero or less means none is
     * running, and each impression method checks this first.
     */
    private long impStartTime = 0;
    /**
     * Peak visible fraction of the running impression, from 0 to 1; it only grows until the
     * impression ends or is reset.
     */
    private float impRate;

    private boolean globalLayoutRegistered = false;
    private ImpressionListener impListener;

    public AdViewBase(Context context) {
        super(context);
        init();
    }

    public AdViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    }

    // Returns the topmost view of a detached hierarchy, or null once the hierarchy hangs under a non-view parent (window root).
    private static View getRootView(View view) {
        ViewParent parent = view.getParent();
        if (parent == null) {
            return view;
        } else if (parent instanceof View) {
            return getRootView((View) parent);
        }
        return null;
    }

    /**
     * Walks up through View parents. Any ancestor that is not VISIBLE gives false. Reaching a null
     * or non-View parent ends the walk with true.
     */
    private static boolean isVisibleInParents(View view) {
        ViewParent parent = view.getParent();
        if (parent == null) {
            return true;
        } else if (parent instanceof View) {
            View parentView = (View)parent;
            if (parentView.getVisibility() != VISIBLE) {
                return false;
            }
            return isVisibleInParents(parentView);
        }
        return true;
    }

    /**
     * Each check must pass in order: window visible, window focused, attached under a window root,
     * some part on screen, this view VISIBLE, and every View ancestor VISIBLE.
     */
    private boolean isViewVisible() {
        if (getWindowVisibility() != VISIBLE) {
            return false;
        }
        if (!hasWindowFocus()) {
            return false;
        }
        // A non-null result means the view is not attached to a window root.
        if (getRootView(this) != null) {
            return false;
        }
        Rect rect = new Rect();
        if (!getLocalVisibleRect(rect)) {
            return false;
        }
        if (getVisibility() != VISIBLE) {
            return false;
        }
        if (!isVisibleInParents(this)) {
            return false;
        }
        return true;
    }

    /**
     * Example: a height of 200 and a visible rect 50 high give 0.25; if impRate was already 0.6,
     * it stays 0.6. The result is capped at 1.0, and a zero height counts as 0 instead of
     * dividing.
     */
    private void updateImpRate() {
        if (impStartTime <= 0) {
            return;
        }
        Rect rect = new Rect();
        getLocalVisibleRect(rect);
        int visibleHeight = rect.height();
        int height = getHeight();
        float rate = (height == 0) ? 0f : (float)visibleHeight / height;
        impRate = Math.min(Math.max(rate , impRate), 1.0f);
    }

    /**
     * Does nothing while an impression runs, so calling it on every frame starts only one
     * impression.
     */
    private void startImp() {
        if (impStartTime <= 0) {
            impStartTime = System.currentTimeMillis();
            impRate = 0.0f;
            onViewImpStart();
            if (impListener != null) {
                impListener.onImpStart();
            }
        }
    }

    /**
     * Durations under 50 ms or over 1,000,000 ms are only logged. The state is cleared either way,
     * so the next visible pass starts a fresh impression.
     */
    private void endImp() {
        if (impStartTime > 0) {
            long duration = System.currentTimeMillis() - impStartTime;
            if (duration < 50) {
                Log.e(TAG, "checkImpEnd, impression too short: " + duration);
            } else if (duration > 1000 * 1000) {
                Log.e(TAG, "checkImpEnd, impression too long: " + duration);
            } else {
                onViewImpEnd(impRate, duration);
                if (impListener != null) {
                    impListener.onImpEnd(impRate, duration);
                }
            }
            impStartTime = 0;
            impRate = 0.0f;
        }
    }

    /**
     * Reports the running impression's peak rate and elapsed time without ending it, within the
     * same 50 ms to 1000 s window that endImp uses.
     */
    private void checkImpression(boolean forceEnd) {
        if (impStartTime <= 0) {
            return;
        }
        long duration = System.currentTimeMillis() - impStartTime;
        if (duration < 50) {
            Log.e(TAG, "checkImpression, impression too short: " + duration);
            return;
        }
        if (duration > 1000 * 1000) {
            Log.e(TAG, "checkImpression, impression too long: " + duration);
            return;
        }
        onViewImpChanged(impRate, duration);
        if (impListener != null) {
            impListener.onImpChanged(impRate, duration);
        }
    }

    protected void refreshImpression() {
        boolean isVisible = isViewVisible();

        if (isVisible) {
            startImp();
            updateImpRate();
            checkImpression(false);
        } else {
            checkImpression(true);
            endImp();
        }
    }

    /**
     * Unlike the draw and layout paths, becoming visible here starts the impression and updates
     * the rate but reports no progress.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        boolean isVisible = (visibility == VISIBLE) && isViewVisible();
        if (isVisible) {
            startImp();
            updateImpRate();
        } else {
            checkImpression(true);
            endImp();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        boolean isVisible = hasWindowFocus && isViewVisible();
        if (isVisible) {
            startImp();
            updateImpRate();
            checkImpression(false);
        } else {
            checkImpression(true);
            endImp();
        }
    }

    /**
     * The draw listener is added on every attach; the global layout listener is added only when
     * the flag shows it is not yet registered.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        getViewTreeObserver().addOnDrawListener(drawListener);
        if (!globalLayoutRegistered) {
            globalLayoutRegistered = true;
            getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * Detaching drops any running impression without calling onViewImpEnd or the listener.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        impStartTime = 0;
        impRate = 0.0f;
        try {
            getViewTreeObserver().removeOnDrawListener(drawListener);
            // removeOnGlobalLayoutListener exists from API 16, so the flag is cleared only where
            // the listener was actually removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                globalLayoutRegistered = false;
            }
        } catch (Throwable t) {
        }
    }

    protected void onViewImpStart() {
    }

    protected void onViewImpEnd(float impRate, long duration) {
    }

    protected void onViewImpChanged(float impRate, long duration) {
    }

    /**
     * Clears the running impression without any end report; the next visible check starts a new
     * one.
     */
    protected void resetImp() {
        impStartTime = 0;
        impRate = 0.0f;
    }

    /**
     * Runs on every draw pass of the window's tree, so visibility and the peak rate are rechecked
     * each frame.
     */
    private final ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            onViewDrawed();
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            boolean isVisible = isViewVisible();
            if (isVisible) {
                startImp();
                updateImpRate();
                checkImpression(false);
            } else {
                checkImpression(true);
                endImp();
            }
        }
    };

    public void onViewDrawed() {
        boolean isVisible = isViewVisible();
        if (isVisible) {
            startImp();
            updateImpRate();
            checkImpression(false);
        } else {
            checkImpression(true);
            endImp();
        }
    }

    public void setOnViewImpListener(ImpressionListener impListener) {
        this.impListener = impListener;
    }

    public interface ImpressionListener {
        void onImpStart();
        void onImpChanged(float impRate, long duration);
        void onImpEnd(float impRate, long duration);
    }
}
