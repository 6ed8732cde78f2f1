/*
 * Shows a splash advert full screen. bindAd clears the view, adds a media container and a
 * top-right skip button, attaches itself to the given parent, binds the media and starts a
 * countdown. Both the countdown's finish and a tap on the skip button end in the advert callback's
 * onClose, and a tap anywhere else opens the advert's click target and reports onClick. Visibility
 * events drive the rest: onViewImpStart reports onShowed and restarts an existing countdown,
 * onViewImpChanged sends per-tracker impressions, and onViewImpEnd resets the countdown. destroy
 * stops the countdown and detaches the view from its parent.
 */
package com.fenreria.sdk.splash;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.fenreria.sdk.AdData;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.CountdownController;
import com.fenreria.sdk.R;
import com.fenreria.sdk.core.AdClickHandler;
import com.fenreria.sdk.core.TrackerManager;
import com.fenreria.sdk.core.videoad.VideoAdInfo;
import com.fenreria.sdk.nativead.AdViewBase;
import com.fenreria.sdk.nativead.ImpressionTracker;
import com.fenreria.sdk.nativead.NativeAdTracker;


class SplashAdView extends AdViewBase {
    /**
     * Null until bindAd runs. The click, finish and impression handlers return early while it is
     * null.
     */
    private SplashAdImpl ad;
    /**
     * Set once onShowed has been delivered. Both onViewImpStart and onViewImpChanged check it, so
     * onShowed fires at most once per view.
     */
    private boolean impReported = false;
    /**
     * Decides per impression id whether a tracker fires. Its record is cleared at each impression
     * start and end.
     */
    private ImpressionTracker impTracker;
    /**
     * Null until the first startCountdown. bindAd drops it so each bind builds a fresh controller.
     */
    private CountdownController countdown;
    private View skipView;

    /**
     * Passed to the controller and used to turn progress into seconds left. bindAd replaces this
     * default of 4.
     */
    private int countdownTime = 4;

    public SplashAdView(Context context) {
        super(context);
        init();
    }

    private void init() {
        impTracker = new ImpressionTracker("normal");
        // Reads this.ad at tap time, so the listener set once here serves every later bind.
        setOnClickListener((v) -> {
            SplashAdImpl adImpl = this.ad;
            if (adImpl == null) {
                return;
            }

            VideoAdInfo adInfo = adImpl.getVideoAd();
            if (adInfo == null) {
                return;
            }

            AdvertData advert = adInfo.getAd();
            // Only AdData opens the click target and reports click trackers. onClick still fires
            // for any other advert, including null.
            if (advert instanceof AdData) {
                AdClickHandler.openAdClick(getContext(), advert);

                String[] clickTrackers = advert.getClickTrackers();
                if (clickTrackers != null) {
                    TrackerManager.getInstance().track(clickTrackers);
                }
            }
            if (adInfo.getCallback() != null) {
                adInfo.getCallback().onClick(adInfo);
            }
        });
    }

    /**
     * Builds a square skip button 37 dp wide with a 20 dp top and right margin. At density 2.0
     * that is 74 px with 40 px margins. At 2.625 the width of 97.125 is cut to 97 by the int cast.
     */
    private View addSkipButton() {
        SkipView button = new SkipView(getContext());
        button.setBackgroundResource(R.drawable.fenreria_btn_guide_skip);

        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 37, getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        LayoutParams params = new LayoutParams(width, width);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = margin;
        params.rightMargin = margin;
        addView(button, params);

        return button;
    }

    private void startCountdown() {
        if (countdown == null) {
            // The controller is created once per bind. Later calls only restart it.
            countdown = new CountdownController(countdownTime, new CountdownController.CountdownListener() {
                @Override
                public void onProgress(int currentProgress) {
                    // Turns progress into seconds left. With countdownTime 4, progress 0 shows 4
                    // and progress 3 shows 1.
                    int countdownSecs = countdownTime - currentProgress;
                    if (skipView instanceof SkipView) {
                        ((SkipView) skipView).setCountdown(countdownSecs);
                    }
                }

                @Override
                public void onFinish() {
                    if (ad == null) {
                        return;
                    }

                    VideoAdInfo adInfo = ad.getVideoAd();
                    if (adInfo != null) {
                        if (adInfo.getCallback() != null) {
                            adInfo.getCallback().onClose(adInfo);
                        }
                    }
                }
            });
        }
        countdown.start();
    }

    /**
     * Calls reset rather than stop and keeps the controller, so onViewImpStart still sees it and
     * calls start again.
     */
    private void pauseCountdown() {
        if (countdown != null) {
            countdown.reset();
        }
    }

    private void stopCountdown() {
        if (countdown != null) {
            countdown.stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onViewImpStart() {
        super.onViewImpStart();

        // Starts every visible period with an empty impression record, matching the clear in
        // onViewImpEnd.
        impTracker.clearImpressions();

        SplashAdImpl adImpl = this.ad;
        // Here impReported is set only when a callback actually received onShowed. With no
        // callback, a later tracker success in onViewImpChanged can still mark it.
        if (!impReported && adImpl != null) {
            VideoAdInfo adInfo = adImpl.getVideoAd();
            if (adInfo != null && adInfo.getCallback() != null) {
                adInfo.getCallback().onShowed(adInfo);
                impReported = true;
            }
        }

        // Resume the countdown only if it was already started once
        if (countdown != null) {
            startCountdown();
        }
    }

    @Override
    public void onViewImpChanged(float exposure, long showTime) {
        SplashAdImpl ad = this.ad;
        if (ad == null) {
            return;
        }

        VideoAdInfo adInfo = ad.getVideoAd();
        if (adInfo == null) {
            return;
        }

        AdvertData advert = adInfo.getAd();
        if (advert == null) {
            return;
        }

        // Each tracker gets an id made of the advert sid and its index, so sid s1 with two
        // trackers yields s1:0 and s1:1. Only trackers that tryImpression accepts are sent. The
        // first accepted tracker also delivers onShowed if that has not been reported yet.
        AdvertData.AdImpTracker[] impTrackers = advert.getImpTrackers();
        if (impTrackers != null) {
            for (int i = 0; i < impTrackers.length; ++i) {
                String impId = advert.getSid() + ":" + i;

                AdvertData.AdImpTracker tracker = impTrackers[i];
                boolean success = impTracker.tryImpression(impId, tracker, exposure);
                if (success) {
                    NativeAdTracker.getInstance().track(impId, tracker.getUrls());

                    if (!impReported) {
                        if (adInfo.getCallback() != null) {
                            adInfo.getCallback().onShowed(adInfo);
                        }
                        impReported = true;
                    }
                }
            }
        }
    }

    @Override
    public void onViewImpEnd(float exposure, long showTime) {
        super.onViewImpEnd(exposure, showTime);

        // Resets the countdown while the view is hidden. It is started again when the view becomes
        // visible.
        pauseCountdown();

        impTracker.clearImpressions();
    }

    public void bindAd(final SplashAdImpl adImpl, ViewGroup parent, int countdownTime) {
        ad = adImpl;
        this.countdownTime = countdownTime;

        // Drops the media container and skip button of an earlier bind before the new ones are
        // added.
        removeAllViews();
        SplashMediaContainer mediaContainer = new SplashMediaContainer(getContext());
        addView(mediaContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        skipView = addSkipButton();
        // Stops the countdown before reporting close through the same onClose callback that the
        // timer's finish uses.
        skipView.setOnClickListener((v) -> {
            stopCountdown();

            VideoAdInfo adInfo = ad.getVideoAd();
            if (adInfo != null) {
                if (adInfo.getCallback() != null) {
                    adInfo.getCallback().onClose(adInfo);
                }
            }
        });

        // Attaches this view to the caller's parent at full size before the media is bound.
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mediaContainer.bindAd(adImpl);

        // Stop, then start a new controller, so a rebind begins again from the top with its length.
        stopCountdown();
        countdown = null;
        startCountdown();
    }

    /**
     * Stops the countdown first, then removes this view from its parent when that parent is a
     * ViewGroup. The ad reference stays set.
     */
    public void destroy() {
        stopCountdown();

        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(this);
        }
    }
}
