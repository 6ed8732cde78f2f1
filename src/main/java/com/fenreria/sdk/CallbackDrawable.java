/*
 * Reads a GIF file once into the decoder owned by the inner Timeline, which steps through its
 * frames, counts finished loops and publishes the current bitmap and index through volatile
 * fields. start schedules the task after the current frame's delay, and stop clears running and
 * cancels the pending future. draw only reads the latest frame, so frame changes made off the main
 * thread need no lock.
 */
package com.fenreria.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An animated GIF drawable. ProgressTask moves it from frame to frame on the shared
 * DiscardingScheduledExecutor, and CallbackHandler redraws it on the main thread.
 */
class CallbackDrawable extends Drawable implements Animatable {
    final Timeline timeline;
    final DiscardingScheduledExecutor executor = DiscardingScheduledExecutor.getInstance();
    final CallbackHandler handler = new CallbackHandler(this);
    final List<ResultCallback> callbacks = new CopyOnWriteArrayList<>();
    volatile boolean running;
    volatile boolean cancelled;
    volatile int index;
    volatile long nextRunTime;
    ScheduledFuture<?> scheduledFuture;

    private final ProgressTask task = new ProgressTask(this);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private volatile Bitmap frame;
    private int loops;

    /**
     * Timeline throws IOException for an unreadable or frameless file; otherwise the first frame
     * is decoded here, so draw has a bitmap before start is ever called.
     */
    CallbackDrawable(File file) throws IOException {
        timeline = new Timeline(file);
        timeline.decoder.advance();
        frame = timeline.decoder.getNextFrame();
    }

    @Override
    public void start() {
        // The cancelled flag is cleared even when already running, so a start call always undoes
        // an earlier cancellation.
        cancelled = false;
        // The guard keeps repeated start calls from scheduling a second task alongside the first.
        if (!running) {
            running = true;
            scheduledFuture = executor.schedule(task, timeline.decoder.getNextDelay(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void stop() {
        running = false;
        if (scheduledFuture != null) {
            // cancel(false) does not interrupt a task that is already running; that task sees
            // running as false through the volatile field.
            scheduledFuture.cancel(false);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    boolean isCancelled() {
        return cancelled;
    }

    int getCurrentIndex() {
        return index;
    }

    /** The number of loops played so far, handed to the callbacks when a loop ends. */
    int getMessageWhat() {
        // Before any loop has ended loops is 0, so this returns 1.
        return loops + 1;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Reading the volatile field once makes the null check and the drawing use the same bitmap
        // even if a new frame arrives meanwhile.
        Bitmap current = frame;
        if (current != null) {
            // A null source rectangle scales the whole frame to the drawable's bounds.
            canvas.drawBitmap(current, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return timeline.decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return timeline.decoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** The GIF's frames and their delays. */
    final class Timeline implements GifDecoder.BitmapProvider {
        final StandardGifDecoder decoder = new StandardGifDecoder(this);

        Timeline(File file) throws IOException {
            // The whole file length is handed to the decoder as its size hint, and a zero frame
            // count is rejected so count() - 1 and getNextFrame stay valid.
            if (decoder.read(new FileInputStream(file), (int) file.length()) != GifDecoder.STATUS_OK
                    || decoder.getFrameCount() == 0) {
                throw new IOException("not a readable GIF: " + file);
            }
        }

        int count() {
            return decoder.getFrameCount();
        }

        /**
         * Moves on from frame {@code shown} and returns how long the new frame stays, or -1 once
         * the GIF has played all its loops (a GIF that sets no count loops forever).
         */
        long nextDelay(int shown) {
            // Example: with 10 frames and a count of 2, the first time shown is 9 loops becomes 1
            // and playback goes on; the second time loops reaches 2 and -1 is returned with the
            // last frame still shown.
            if (shown == count() - 1) {
                loops++;
                int total = decoder.getTotalIterationCount();
                if (total > 0 && loops >= total) {
                    return -1;
                }
            }
            decoder.advance();
            // frame is set before index, so a reader that sees the new index also sees the new
            // frame.
            frame = decoder.getNextFrame();
            index = decoder.getCurrentFrameIndex();
            return decoder.getNextDelay();
        }

        @NonNull
        @Override
        public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
            // Every request allocates a fresh bitmap; the release methods below keep nothing, so
            // buffers are left to the garbage collector.
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(@NonNull Bitmap bitmap) {
        }

        @NonNull
        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(@NonNull byte[] bytes) {
        }

        @NonNull
        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(@NonNull int[] array) {
        }
    }
}
