/*
 * Holds the advert's media in an inner FrameLayout whose height follows the media aspect ratio and
 * the container width. bindAd shows the first image at once, but adds a video view only while the
 * container is shown; a video bound before the container is visible is added later by
 * onViewImpStart. Impression start and end are forwarded to the children: videos resume or pause,
 * and images get shown or hidden calls.
 */
package com.fenreria.sdk.splash;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.nativead.AdImageView;
import com.fenreria.sdk.nativead.AdViewBase;
import com.fenreria.sdk.nativead.MediaContent;

class SplashMediaContainer extends AdViewBase {
    private SplashAdImpl ad;
    /**
     * Kept apart from the base listener, so a later setOnClickListener only swaps this field. The
     * wrapper reads it on each tap.
     */
    private View.OnClickListener clickListener;

    private FrameLayout mediaLayout;
    /**
     * Starts as the display width and is replaced by the laid-out width, which updateHeight
     * divides by the ratio.
     */
    private int width;
    /**
     * True between impression start and end. bindAd uses it to decide whether to create the video
     * view right away.
     */
    private boolean viewShown = false;

    public SplashMediaContainer(Context context) {
        super(context);
        init();
    }

    private void init() {
        width = getResources().getDisplayMetrics().widthPixels;
        mediaLayout = new FrameLayout(getContext());
        addView(mediaLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Needs a bound ad and at least one media child. Example: width 1080 with ratio 0.5625 gives
     * height 1920, ratio 2 gives 540, and ratio 0 keeps MATCH_PARENT.
     */
    private void updateHeight() {
        if (ad == null) {
            return;
        }

        if (mediaLayout.getChildCount() == 0) {
            return;
        }

        MediaContent mediaContent = ad.getMediaContent();
        float ratio = 0;
        if (mediaContent != null) {
            ratio = mediaContent.getAspectRatio();
        }

        // Unknown ratio fills the parent, otherwise the height follows the width
        if (ratio == 0) {
            ViewGroup.LayoutParams params = mediaLayout.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            ViewGroup.LayoutParams params = mediaLayout.getLayoutParams();
            params.height = (int) (width / ratio);
        }
    }

    /**
     * Lets onViewImpStart skip adding a video view when one is already there, so repeated
     * visibility does not stack them.
     */
    private boolean hasVideoView() {
        for (int i = 0; i < mediaLayout.getChildCount(); ++i) {
            View child = mediaLayout.getChildAt(i);
            if (child instanceof SplashVideoView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns without adding anything unless the content is SplashMediaContent with a video asset.
     */
    private void addVideoView() {
        MediaContent mediaContent = ad.getMediaContent();
        if (!(mediaContent instanceof SplashMediaContent)) {
            return;
        }

        AdAsset.Video asset = ((SplashMediaContent) mediaContent).getVideo();
        if (asset == null) {
            return;
        }

        SplashVideoView videoView = new SplashVideoView(getContext(), asset);
        mediaLayout.addView(videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a width change recomputes the height. A change in height alone leaves it as is.
        int newWidth = right - left;
        if (width != newWidth) {
            width = newWidth;

            updateHeight();
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
        super.setOnClickListener((v) -> {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        });
    }

    void bindAd(SplashAdImpl adImpl) {
        ad = adImpl;

        // resetImp runs before the old children are removed. refreshImpression runs on every path
        // past the SplashMediaContent check.
        resetImp();

        mediaLayout.removeAllViews();

        MediaContent mediaContent = adImpl.getMediaContent();
        if (!(mediaContent instanceof SplashMediaContent)) {
            return;
        }

        SplashMediaContent splashContent = (SplashMediaContent)mediaContent;
        if (splashContent.getVideo() != null) {
            // The video view is created once the container becomes visible
            if (viewShown) {
                addVideoView();
            }

            // If the container is not yet shown, the media layout has no child here. updateHeight
            // then returns early, and the height is set later in onViewImpStart.
            updateHeight();

            refreshImpression();

            return;
        }

        // Images are used only when there is no video. A null or empty image array leaves the
        // layout empty.
        AdAsset.Image[] images = splashContent.getImageAssets();
        if (images == null || images.length < 1) {
            refreshImpression();
            return;
        }

        // Only the first image asset is displayed.
        AdImageView imageView = new AdImageView(getContext());
        imageView.setImageData(images[0]);
        mediaLayout.addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        updateHeight();

        refreshImpression();
    }

    @Override
    protected void onViewImpStart() {
        super.onViewImpStart();
        viewShown = true;

        if (ad != null) {
            MediaContent mediaContent = ad.getMediaContent();
            if (mediaContent != null && mediaContent.hasVideoContent()) {
                if (!hasVideoView()) {
                    addVideoView();
                    updateHeight();
                }
            }
        }

        // Runs after any video view was added above, so a newly created video is resumed in the
        // same pass.
        for (int i = 0; i < mediaLayout.getChildCount(); ++i) {
            View child = mediaLayout.getChildAt(i);
            if (child instanceof SplashVideoView) {
                ((SplashVideoView) child).resume();
            } else if (child instanceof AdImageView) {
                ((AdImageView) child).onViewShown();
            }
        }
    }

    @Override
    protected void onViewImpEnd(float exposure, long showTime) {
        super.onViewImpEnd(exposure, showTime);
        viewShown = false;

        for (int i = 0; i < mediaLayout.getChildCount(); ++i) {
            View child = mediaLayout.getChildAt(i);
            if (child instanceof SplashVideoView) {
                ((SplashVideoView) child).pause();
            } else if (child instanceof AdImageView) {
                ((AdImageView) child).onViewHidden();
            }
        }
    }
}
