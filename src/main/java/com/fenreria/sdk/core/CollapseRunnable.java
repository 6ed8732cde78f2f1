/*
 * Shrinks the ad-choices label back to zero width, building the collapse animator on the view once
 * and reusing it afterwards.
 */
package com.fenreria.sdk.core;

import android.animation.ValueAnimator;

class CollapseRunnable implements Runnable {
    final AdChoicesView choices;

    CollapseRunnable(AdChoicesView choices) {
        this.choices = choices;
    }

    @Override
    public void run() {
        int width = choices.textView.getLayoutParams().width;
        if (choices.textView != null && width > 0) {
            if (choices.collapseAnimator == null) {
                // Keyframes mirror the expand: a width of 90 gives 90, 60, 30, 0 over 500 ms,
                // fixed by the width seen on the first run.
                choices.collapseAnimator = ValueAnimator.ofInt(
                    width < 0 ? 0 : width, width < 0 ? 0 : width * 2 / 3, width < 0 ? 0 : width / 3, 0)
                    .setDuration(500);
                choices.collapseAnimator.addUpdateListener(new CollapseUpdateListener(this));
                choices.collapseAnimator.addListener(choices);
            }
            choices.collapseAnimator.start();
        }
    }
}
