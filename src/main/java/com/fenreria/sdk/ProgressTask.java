/*
 * Schedules the next frame of a CallbackDrawable from its timeline's delay, and stops the drawable
 * when the timeline gives a negative delay.
 */
package com.fenreria.sdk;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

class ProgressTask extends CancellableTask {
    ProgressTask(CallbackDrawable drawable) {
        super(drawable);
    }

    @Override
    public void execute() {
        CallbackDrawable target = token;

        long delay = target.timeline.nextDelay(target.index);

        if (delay >= 0) {
            target.nextRunTime = SystemClock.uptimeMillis() + delay;

            // The task reschedules only while the drawable is visible, running and not cancelled.
            if (target.isVisible() && target.running && !target.cancelled) {
                target.executor.remove(this);
                target.scheduledFuture = target.executor.schedule(this, delay, TimeUnit.MILLISECONDS);
            }

            // Notify pending listeners once the last frame is due
            if ((!target.callbacks.isEmpty()) && (target.getCurrentIndex() == (target.timeline.count() - 1))) {
                // Pending callbacks get a message timed for when the last frame is due.
                target.handler.sendEmptyMessageAtTime(target.getMessageWhat(), target.nextRunTime);
            }

        } else {
            // Long.MIN_VALUE marks that no run is due.
            target.nextRunTime = Long.MIN_VALUE;
            target.running = false;
        }

        // Message -1 is posted only when none is already queued, so repeated runs don't stack it.
        if(target.isVisible()&&!target.handler.hasMessages(-1)) target.handler.sendEmptyMessageAtTime(-1, 0);
    }
}
