/*
 * Counts whole seconds up to a total on top of CountDownTimer, reporting the seconds gone to a
 * listener on each tick and once at the end. start resumes from the elapsed count, so stop
 * followed by start continues rather than restarting. reset drops the timer but keeps the elapsed
 * count.
 */
package com.fenreria.sdk;

import android.os.CountDownTimer;

public class CountdownController {

    CountDownTimer timer;
    private int totalSeconds;
    private int elapsedSeconds;
    private CountdownListener listener;

    public CountdownController(int totalSeconds, CountdownListener listener) {
        this.totalSeconds = totalSeconds;
        this.listener = listener;
    }

    private CountDownTimer createTimer(int countdownSeconds) {
        // Ticks every second. The duration is the remaining seconds: a total of 30 with 10 elapsed
        // runs a 20-second timer.
        return new CountDownTimer(countdownSeconds * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds gone, read from the time left, so the tick at each start adds none.
                elapsedSeconds = totalSeconds - (int) ((millisUntilFinished + 999) / 1000);
                if (listener != null) {
                    listener.onProgress(elapsedSeconds);
                }
            }

            @Override
            public void onFinish() {
                // Cleared so that a later start creates a fresh timer instead of cancelling one
                // that has already finished.
                timer = null;
                if (listener != null) {
                    listener.onFinish();
                }
            }
        };
    }

    public void start() {
        // Cancels any running timer so that two timers never tick at once.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = createTimer(totalSeconds - elapsedSeconds);
        timer.start();
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public void reset() {
        stop();
        timer = null;
    }

    public interface CountdownListener {
        void onProgress(int elapsedSeconds);

        void onFinish();
    }
}
