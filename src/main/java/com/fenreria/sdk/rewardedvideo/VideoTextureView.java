package com.fenreria.sdk.rewardedvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * TextureView that sizes itself from the video dimensions given to setVideoSize. onMeasure either
 * fills the measure spec like a plain view when fitXY is set, or keeps the video's aspect ratio.
 * Until both dimensions are positive, the aspect path also falls back to default sizing.
 */
public class VideoTextureView extends TextureView {

    private int videoWidth;
    private int videoHeight;

    /**
     * When true, the view takes the full spec size and the video is stretched instead of
     * letterboxed.
     */
    private boolean fitXY = false;

    public VideoTextureView(Context context) {
        this(context, null);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void measureDefault(int widthSpec, int heightSpec) {
        // getDefaultSize uses the spec size for EXACTLY and AT_MOST, and the video size only for
        // UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthSpec);
        int height = getDefaultSize(videoHeight, heightSpec);
        setMeasuredDimension(width, height);
    }

    // keeps the video's aspect ratio within the measure spec
    private void measureAspect(int widthSpec, int heightSpec) {
        int width = getDefaultSize(videoWidth, widthSpec);
        int height = getDefaultSize(videoHeight, heightSpec);
        // Without a known video size, the default sizes computed above are kept.
        if (videoWidth > 0 && videoHeight > 0) {
            int widthMode = View.MeasureSpec.getMode(widthSpec);
            int widthSize = View.MeasureSpec.getSize(widthSpec);
            int heightMode = View.MeasureSpec.getMode(heightSpec);
            int heightSize = View.MeasureSpec.getSize(heightSpec);

            if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY) {
                width = widthSize;
                height = heightSize;

                // Cross-multiplying compares the ratios in integers and shrinks the oversized
                // side. A 1080x1920 exact spec with a 1920x1080 video gives 3686400 > 1166400, so
                // height becomes 1080*1080/1920 = 607.
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }
            } else if (widthMode == View.MeasureSpec.EXACTLY) {
                width = widthSize;
                height = width * videoHeight / videoWidth;

                // Capping the height to an AT_MOST limit does not adjust the width, so the ratio
                // is not kept in that case.
                if (heightMode == View.MeasureSpec.AT_MOST && height > heightSize) {
                    height = heightSize;
                }
            } else if (heightMode == View.MeasureSpec.EXACTLY) {
                height = heightSize;
                width = height * videoWidth / videoHeight;

                if (widthMode == View.MeasureSpec.AT_MOST && width > widthSize) {
                    width = widthSize;
                }
            } else {
                // With neither side exact, the view starts at the video's own size and shrinks
                // first to the height limit and then to the width limit, recomputing the other
                // side each time.
                width = videoWidth;
                height = videoHeight;

                if (heightMode == View.MeasureSpec.AT_MOST && height > heightSize) {
                    height = heightSize;
                    width = height * videoWidth / videoHeight;
                }

                if (widthMode == View.MeasureSpec.AT_MOST && width > widthSize) {
                    width = widthSize;
                    height = width * videoHeight / videoWidth;
                }
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The super call is made for its side effects only. The setMeasuredDimension in either
        // helper replaces its measurement.
        super.onMeasure(widthSpec, heightSpec);

        if (fitXY) {
            measureDefault(widthSpec, heightSpec);
        } else {
            measureAspect(widthSpec, heightSpec);
        }
    }

    public void setFitXY(boolean fitXY) {
        this.fitXY = fitXY;
    }

    public void setVideoSize(int w, int h) {
        videoWidth = w;
        videoHeight = h;

        // A zero dimension is stored without requesting layout, so the view keeps its old size
        // until a later measure pass.
        if (w != 0 && h != 0) {
            requestLayout();
        }
    }
}
