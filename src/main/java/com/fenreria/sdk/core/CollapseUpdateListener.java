/*
 * Applies each collapse animator value as the label's width and requests layout, reaching the
 * label through the runnable that created this listener.
 */
package com.fenreria.sdk.core;

import android.animation.ValueAnimator;

class CollapseUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final CollapseRunnable runnable;

    CollapseUpdateListener(CollapseRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int value = (int) valueAnimator.getAnimatedValue();
        runnable.choices.textView.getLayoutParams().width = value;
        runnable.choices.textView.requestLayout();
    }
}
