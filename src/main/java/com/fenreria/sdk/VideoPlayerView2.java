package com.fenreria.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

/**
 * Base view for a video player. Subclasses supply playback control, mute state, position queries
 * and the wiring of MediaPlayer's own listener types.
 */
public abstract class VideoPlayerView2 extends FrameLayout {

    public VideoPlayerView2(Context context) {
        super(context);
    }

    public abstract void reset();

    public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener);

    public abstract void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener);

    public abstract void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener);

    public abstract void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener onSeekCompleteListener);

    public abstract void play();

    public abstract void replay();

    public abstract void updateProgress(long offset, long duration);

    public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener);

    public abstract void release();

    public abstract void start();

    public abstract void mute();

    public abstract void unmute();

    /**
     * Position and duration are reported as int.
     */
    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract boolean isMuted();

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();

    public abstract void seekComplete();
}
