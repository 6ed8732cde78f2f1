/*
 * Shows a bound native ad's media inside an inner FrameLayout. A video ad gets its cover image
 * with a centered play icon, and a NativeVideoView once it becomes visible or is tapped; exactly
 * three images go to an ImageGroupView; other cases show only the first image. bindAd builds the
 * children, and adjustHeight sizes the container from the aspect ratio and the width that onLayout
 * reports. The impression callbacks track visibility and pass shown and hidden to the children,
 * and taps on the video action reach the ActionListener.
 */
package com.fenreria.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenreria.sdk.R;
import com.fenreria.sdk.AdAsset.Image;
import com.fenreria.sdk.AdAsset.Video;

/**
 * 媒体素材显示View
 */
public class MediaView extends AdViewBase {

    /**
     * 媒体素材事件监听器
     */
    public interface ActionListener {
        /**
         * 媒体素材点击事件
         */
        void onMediaClick();
    }

    /**
     * Starts as the display width and is replaced by the laid-out width in onLayout; it is the
     * basis for the container height.
     */
    private int screenWidth;
    private FrameLayout container;
    /**
     * True between impression start and end; decides whether bindAd adds the video player at once.
     */
    private boolean viewVisible = false;
    /**
     * When true, the container fills its parent instead of taking a height from the aspect ratio.
     */
    private boolean fitParent = false;
    private ActionListener actionListener;
    private View.OnClickListener userClickListener;
    private NativeAdCore nativeAd;

    /**
     * Given to the video view's action button; it relays to the ActionListener, which NativeAdView
     * points at its own click handling.
     */
    private final View.OnClickListener clickHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                actionListener.onMediaClick();
            }
        }
    };

    public MediaView(Context context) {
        super(context);
        init();
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        container = new FrameLayout(getContext());
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sizes the container from the media aspect ratio. The three-image group takes WRAP_CONTENT
     * instead, whatever an earlier ad left.
     */
    private void adjustHeight() {
        if (nativeAd == null) {
            return;
        }

        if (container.getChildCount() == 0) {
            return;
        }

        if (container.getChildAt(0) instanceof ImageGroupView) {
            container.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            return;
        }

        // Falls back to 1.79 when there is no content or it reports a ratio of 0. Example: width
        // 1080 with ratio 1.79 gives 1080 / 1.79 = 603.35, cast down to 603 pixels.
        float aspectRatio = 0;
        final MediaContent mediaContent = nativeAd.getMediaContent();
        if (mediaContent != null) {
            aspectRatio = mediaContent.getAspectRatio();
        }
        if (aspectRatio == 0) {
            aspectRatio = 1.79f;
        }

        if (fitParent) {
            container.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        } else {
            container.getLayoutParams().height = (int) (screenWidth / aspectRatio);
        }
    }

    private boolean hasVideoView() {
        for (int i = 0; i < container.getChildCount(); ++i) {
            if (container.getChildAt(i) instanceof NativeVideoView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for content that is not NativeMediaContent or has no video asset. Callers
     * either check hasVideoView first or have just cleared the container, so at most one player
     * exists.
     */
    private void addVideoView() {
        final MediaContent mediaContent = nativeAd.getMediaContent();
        if (!(mediaContent instanceof NativeMediaContent)) {
            return;
        }

        final Video videoAsset = ((NativeMediaContent) mediaContent).getVideoAsset();
        if (videoAsset == null) {
            return;
        }

        final NativeVideoView videoView = new NativeVideoView(getContext(), videoAsset, nativeAd.getCallToActionAsset(), nativeAd.getAdSize(), nativeAd.getId());
        videoView.setActionClickListener(clickHandler);
        // Added last, so it draws above the cover and the play icon.
        container.addView(videoView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int width = right - left;
        // Only a change in width recomputes the height; for example, a view laid out 900 wide with
        // ratio 1.5 becomes 600 tall.
        if (screenWidth != width) {
            screenWidth = width;
            adjustHeight();
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        userClickListener = l;
        // The first tap on a video ad whose player isn't added yet only adds the player and is
        // consumed; later taps, and taps on image ads, reach the user's listener.
        super.setOnClickListener(v -> {
            if (nativeAd != null) {
                final MediaContent mediaContent = nativeAd.getMediaContent();
                if (mediaContent != null && mediaContent.hasVideoContent() && !hasVideoView()) {
                    addVideoView();
                    return;
                }
            }
            if (userClickListener != null) {
                userClickListener.onClick(v);
            }
        });
    }

    /**
     * Clears earlier children and impression state before building new ones, so a reused view
     * never shows the old ad; content that is not NativeMediaContent leaves the container empty.
     */
    void bindAd(NativeAdCore nativeAd) {
        this.nativeAd = nativeAd;
        resetImp();
        container.removeAllViews();

        final MediaContent mediaContent = nativeAd.getMediaContent();
        if (!(mediaContent instanceof NativeMediaContent)) {
            return;
        }

        final NativeMediaContent nativeMediaContent = (NativeMediaContent) mediaContent;
        final Video videoAsset = nativeMediaContent.getVideoAsset();
        if (videoAsset != null) {
            // cover
            final AdImageView imageView = new AdImageView(getContext());
            final Image imageAsset = new Image();
            // The cover is wrapped as an image asset so AdImageView can load it like any other
            // picture.
            imageAsset.setUrl(videoAsset.getCover());
            imageAsset.setWidth(videoAsset.getWidth());
            imageAsset.setHeight(videoAsset.getHeight());
            imageView.setImageData(imageAsset);
            container.addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // play icon
            final ImageView playIcon = new ImageView(getContext());
            playIcon.setImageResource(R.mipmap.fenreria_ic_nativead_video_play);
            final FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            playParams.gravity = Gravity.CENTER;
            container.addView(playIcon, playParams);

            // While not visible, the player waits for onViewImpStart or a tap.
            if (viewVisible) {
                addVideoView();
            }

            adjustHeight();
            refreshImpression();
            return;
        }

        final Image[] imageAssets = nativeMediaContent.getImageAssets();
        // 三张图片
        if (imageAssets != null && imageAssets.length == 3) {
            final ImageGroupView groupView = new ImageGroupView(getContext());
            groupView.bindAd(nativeAd, imageAssets);

            container.addView(groupView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            adjustHeight();
            refreshImpression();
            return;
        }
        // 其余情况，显示第一张图片
        if (imageAssets != null && imageAssets.length >= 1) {
            final AdImageView imageView = new AdImageView(getContext());
            imageView.setImageData(imageAssets[0]);

            container.addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            adjustHeight();
            refreshImpression();
            return;
        }
        // An ad with no video and no images collapses the container to zero height.
        container.getLayoutParams().height = 0;
        refreshImpression();
    }

    @Override
    protected void onViewImpStart() {
        super.onViewImpStart();

        viewVisible = true;
        if (nativeAd != null) {
            final MediaContent mediaContent = nativeAd.getMediaContent();
            // Covers a video ad bound while off screen: the player is added the first time the
            // view becomes visible.
            if (mediaContent != null && mediaContent.hasVideoContent() && !hasVideoView()) {
                addVideoView();
            }
        }

        for (int i = 0; i < container.getChildCount(); ++i) {
            final View child = container.getChildAt(i);
            if (child instanceof NativeVideoView) {
                ((NativeVideoView) child).onViewShown();
            } else if (child instanceof AdImageView) {
                ((AdImageView) child).onViewShown();
            }
        }
    }

    @Override
    protected void onViewImpEnd(float impRate, long impTime) {
        super.onViewImpEnd(impRate, impTime);
        viewVisible = false;
        for (int i = 0; i < container.getChildCount(); ++i) {
            final View child = container.getChildAt(i);
            if (child instanceof NativeVideoView) {
                ((NativeVideoView) child).onViewHidden();
            } else if (child instanceof AdImageView) {
                ((AdImageView) child).onViewHidden();
            }
        }
    }

    /**
     * 设置媒体素材事件监听器
     */
    void setOnActionListener(ActionListener listener) {
        actionListener = listener;
    }

    /**
     * @hide
     */
    public void setFitParent(boolean fitParent) {
        // Read only by adjustHeight, so it takes effect on the next bind or width change.
        this.fitParent = fitParent;
    }
}
