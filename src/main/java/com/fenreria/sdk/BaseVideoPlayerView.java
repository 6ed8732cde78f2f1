package com.fenreria.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

/**
 * Base view for a video player. Subclasses supply playback control, mute and unmute, whether
 * there is sound, position queries and the wiring of MediaPlayer's own listener types.
 */
public abstract class BaseVideoPlayerView extends FrameLayout {

    public BaseVideoPlayerView(Context context) {
        super(context);
    }

    public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener);

    public abstract void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener);

    public abstract void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener);

    public abstract void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener onSeekCompleteListener);

    public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener);

    /** The activity resumes: playback goes on where it stopped. */
    public abstract void onResume();

    /** The activity pauses: playback stops and its position is kept. */
    public abstract void onPause();

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public abstract void onProgress(long offset, long duration);

    /** The viewer closes the ad. */
    public abstract void onClose();

    /** Whether the player has sound, so a mute control makes sense. */
    public abstract boolean usesMediaPlayer();

    public void onShow() {
    }

    /** The countdown has ended. */
    public abstract void complete();

    public abstract void mute();

    public abstract void unmute();

    /** The viewer skips the rest of the video. */
    public abstract void onHide();

    /** The viewer clicks the ad. */
    public void click() {
    }

    /**
     * Position and duration are reported as int.
     */
    public abstract int getCurrentPosition();

    public abstract int getDuration();
}
