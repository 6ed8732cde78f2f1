/*
 * Shows an ad-choices badge: tapping its icon slides out a text label, and tapping the label opens
 * the choices link if there is one. show fills the label's text, color and icon, and measures the
 * label while it is still invisible. A tap on the icon animates the label width from 0 up to that
 * measure. When that ends, a CollapseRunnable posted 1.5 s later shrinks it back to 0. The
 * animating flag is set on expand and cleared when the collapse ends, and it blocks icon taps for
 * the whole cycle.
 */
package com.fenreria.sdk.core;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.fenreria.sdk.ManagerFactory;
import com.fenreria.sdk.R;
import com.fenreria.sdk.AdAsset.AdChoices;

public class AdChoicesView extends LinearLayout implements Animator.AnimatorListener, View.OnClickListener {
    private AdChoices adChoicesInfo;
    private ImageView iconView;
    /**
     * Package-visible, like collapseAnimator, so CollapseRunnable and its update listener can
     * resize the label.
     */
    TextView textView;

    ValueAnimator collapseAnimator;
    private ValueAnimator expandAnimator;

    /**
     * Label width measured after layout by the post in show; 0 until that post runs.
     */
    private int textWidth;
    private boolean animating;

    public AdChoicesView(Context context) {
        super(context);
        initViews(context);
    }

    public AdChoicesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AdChoicesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @RequiresApi(api = 21)
    public AdChoicesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.fenreria_adchoices_layout, this);

        iconView = (ImageView) findViewById(R.id.adchoices_icon);
        textView = (TextView) findViewById(R.id.adchoices_text);

        iconView.setOnClickListener(this);
        textView.setOnClickListener(this);
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * The end of the collapse clears the busy flag; the end of the expand, the only other animator
     * this view listens to, schedules the collapse on the calling thread's looper.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation == collapseAnimator) {
            animating = false;
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new CollapseRunnable(this), 1500);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    public void show(final AdChoices adChoices) {
        adChoicesInfo = adChoices;
        // Color.parseColor throws IllegalArgumentException on an unparseable string; an empty
        // color keeps the layout's color.
        if (!TextUtils.isEmpty(adChoices.getColor())) {
            int color = Color.parseColor(adChoices.getColor());
            textView.setTextColor(color);
        }
        // INVISIBLE rather than GONE, so the label still takes part in layout and gets a real
        // width for the post below.
        textView.setVisibility(INVISIBLE);
        textView.setText(adChoices.getText());
        textView.post(new Runnable() {
            @Override
            public void run() {
                textWidth = textView.getWidth();
            }
        });

        String img = adChoices.getImg();
        // A null image uses the bundled icon; any other string, empty included, goes to the
        // loader.
        if (img == null) {
            iconView.setImageResource(R.mipmap.fenreria_adchoices_icon);
        } else {
            ManagerFactory.createManager(getContext()).load(img).into(iconView);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.adchoices_icon) {
            // Taps during the expand, the pause and the collapse are ignored.
            if (animating) {
                return;
            }
            if (expandAnimator == null) {
                // Built once from the width at the first tap: a textWidth of 90 gives keyframes 0,
                // 30, 60, 90 over 500 ms.
                expandAnimator = ValueAnimator.ofInt(0, textWidth / 3, textWidth * 2 / 3, textWidth).setDuration(500);
                expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int value = (int) valueAnimator.getAnimatedValue();
                        textView.getLayoutParams().width = value;
                        textView.requestLayout();
                    }
                });
                expandAnimator.addListener(this);
            }
            animating = true;
            expandAnimator.start();
            textView.setVisibility(VISIBLE);
        } else if (id == R.id.adchoices_text) {
            // Without a non-empty link the tap does nothing.
            if (adChoicesInfo != null && !TextUtils.isEmpty(adChoicesInfo.getUrl())) {
                AdClickHandler.openUrl(getContext(), adChoicesInfo.getUrl());
            }
        }
    }
}
