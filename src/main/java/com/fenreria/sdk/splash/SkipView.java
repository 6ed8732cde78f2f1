/*
 * Builds the splash skip button as a vertical, centered stack of two white labels: a 13sp number
 * that callers update through setCountdown, and a fixed 9sp skip caption from resources below it.
 */
package com.fenreria.sdk.splash;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenreria.sdk.R;

/**
 * 跳过按钮
 * 开屏跳过按钮的View。
 */
class SkipView extends LinearLayout {
    private TextView countdownText;

    public SkipView(Context context) {
        this(context, null);
    }

    /**
     * Both constructors end here, so the labels exist whether the view is created in code or
     * inflated with attributes.
     */
    public SkipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        countdownText = new TextView(getContext());
        countdownText.setTextSize(13);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(countdownText);

        TextView skipText = new TextView(getContext());
        skipText.setTextSize(9);
        skipText.setTextColor(Color.WHITE);
        skipText.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(skipText);
        skipText.setText(R.string.fenreria_guide_skip);
    }

    /**
     * Shows the number exactly as given; the caller picks the values and their range, with no
     * formatting or bounds applied here.
     */
    public void setCountdown(int second) {
        countdownText.setText(String.valueOf(second));
    }
}
