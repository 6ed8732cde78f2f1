package com.fenreria.sdk.rewardedvideo;

import android.os.CountDownTimer;

/**
 * Counts elapsed whole seconds up to totalSeconds. It can be paused and resumed without losing
 * progress.
 */
class CountdownTimer {
    private int totalSeconds;
    private int elapsedSeconds;
    private CountdownCallback listener;

    public CountdownTimer(int totalTime, CountdownCallback listener) {
        this.totalSeconds = totalTime;
        this.listener = listener;
    }

    CountDownTimer timer;

    /**
     * Ticks every 1000 ms, at once on start too. elapsedSeconds counts the whole seconds gone, read
     * from the time left, so the tick at each start adds none.
     */
    private CountDownTimer createTimer(int second) {
        return new CountDownTimer(second * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                elapsedSeconds = totalSeconds - (int) ((millisUntilFinished + 999) / 1000);
                if (listener != null)
                    listener.onTick(elapsedSeconds);
            }

            @Override
            public void onFinish() {
                // Cleared first so a later start does not cancel a timer that has already
                // finished.
                timer = null;
                if (listener != null)
                    listener.onFinished();
            }
        };
    }

    public void start() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Resumes with the remaining time: total 5 and elapsed 2 give a 3000 ms timer.
        timer = createTimer(totalSeconds - elapsedSeconds);
        timer.start();
    }

    public void pause() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Unlike pause, this drops the timer reference. elapsedSeconds is kept, so start still
     * resumes from it.
     */
    public void stop() {
        pause();
        timer = null;
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }

    interface CountdownCallback {
        void onTick(int elapsedSeconds);

        void onFinished();
    }
}
