/*
 * Plays a video ad through a MediaPlayer drawn on a TextureView, and sends playback events to a
 * VastVideoTracker built on the same play data. Playback needs both a player and a surface. An
 * available texture creates the player, startPlayback sets the file source and starts async
 * preparation, and onPrepared calls startPlayback again to start or seek. playState and the saved
 * position in AdVideoPlayData carry progress across pause, surface loss and resume. Destroying the
 * surface releases the player and returns to idle, so the next available surface builds a new
 * player.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.fenreria.sdk.rewardedvideo.VideoTextureView;

public class AdVideoView extends BaseVideoPlayerView implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener {
    /**
     * Gets every tracking report this view makes: impression, resume, pause, error, completion,
     * mute, unmute, skip, close, progress and click.
     */
    private final VastVideoTracker callback;
    /**
     * Holds the event URL, the video file URL, the saved position and the finish flag that
     * startPlayback reads.
     */
    private final AdVideoPlayData state;
    private VideoTextureView textureView;
    // 0: idle, 1: preparing, 2: prepared, 3: playing, 4: paused
    private int playState;
    private MediaPlayer mediaPlayer;
    /**
     * Outside listeners set through the setters below; the player's own listeners forward to them
     * after doing this view's tracking.
     */
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnCompletionListener completionListener;
    /**
     * Starts true, so the first available surface starts playback without a call to onResume.
     */
    private boolean playWhenReady = true;
    /**
     * The first texture the view supplies; from API 18 it is kept and reattached when a new
     * surface arrives.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * The Surface the player draws on; stop() releases and clears it.
     */
    private Surface surface;

    /**
     * eventUrl must be non-empty or startPlayback logs and does nothing; playedUrl is the file the
     * player loads, and if it is empty startPlayback returns silently.
     */
    public AdVideoView(Context context, String eventUrl, String playedUrl, AdDataSource dataSource) {
        super(context);
        state = new AdVideoPlayData();
        if (state.isFinish()) {
            state.setFinish(false);
            state.setPosition(0);
        }
        playState = 0;
        state.setUrl(eventUrl);
        state.setFileUrl(playedUrl);
        // The tracker is built only after both URLs are set on the shared play data.
        callback = new VastVideoTracker(state, dataSource);
        setupView();
    }

    private void setupView() {
        inflate(getContext(), R.layout.fenreria_vast_video_view, this);
        textureView = (VideoTextureView) findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(this);
        // If the texture already exists the availability callback may not fire, so the player is
        // created and started here.
        if (textureView.isAvailable()) {
            initMediaPlayer(textureView.getSurfaceTexture());
            startPlayback();
        }
    }

    private void resetState() {
        // nothing
    }

    /**
     * Moves playback one step according to playState. From idle it sets the source and prepares
     * asynchronously. From prepared or paused it starts, or it seeks to the saved position.
     * Calling it again while preparing does not set the source a second time.
     */
    private void startPlayback() {
        if (mediaPlayer == null) {
            Log.e("AdVideoView", "media player is null");
            return;
        }
        if (TextUtils.isEmpty(state.getUrl())) {
            Log.e("AdVideoView", "url can not be null");
            return;
        }
        if (TextUtils.isEmpty(state.getFileUrl())) {
            return;
        }

        if (playState == 0) {
            try {
                // Set before setDataSource, so a thrown error leaves the state at 1 and later
                // calls do not set the source again; the error goes to the error listener.
                playState = 1;
                mediaPlayer.setDataSource(state.getFileUrl());
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                if (errorListener != null) {
                    errorListener.onError(mediaPlayer, -1, 0);
                }
            }
        } else if (playState == 2 || playState == 4) {
            if (!state.isFinish()) {
                if (mediaPlayer == null || mediaPlayer.isPlaying()) {
                    return;
                }
                // Starts at once when the player is within a second of the saved position.
                // Example: player at 10400 ms and saved 10000 ms differ by 400, which is under
                // 1000, so playNow runs.
                if (Math.abs(mediaPlayer.getCurrentPosition() - state.getPosition()) < 1000) {
                    playNow();
                    return;
                }
            }
            // A finished video, or one more than a second away from the saved position, is only
            // moved there; this call does not start it.
            mediaPlayer.seekTo((int) state.getPosition());
        } else if (playState == 7 && !state.isFinish()) {
            mediaPlayer.seekTo((int) state.getPosition());
        }
    }

    /**
     * Builds the player at most once until stop() clears it, so repeated surface callbacks keep
     * the same player. Each listener forwards to the matching outside listener, and the error and
     * completion listeners also report to the tracker.
     */
    private void initMediaPlayer(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(AdVideoView.this);
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (infoListener != null) {
                    return infoListener.onInfo(mp, what, extra);
                }
                // With no outside listener the info event counts as handled.
                return true;
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (callback != null) {
                    callback.reportError();
                }
                if (errorListener != null) {
                    return errorListener.onError(mp, what, extra);
                }
                // Returning false lets MediaPlayer go on to call the completion listener, which
                // then reports completion as well.
                return false;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(mp);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
                if (callback != null) {
                    callback.reportComplete();
                }
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Passes the player's video dimensions to the texture view.
                textureView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            }
        });

        try {
            // From API 18 the surface is wrapped around the kept texture; below 18
            // onSurfaceTextureAvailable has already set it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && surface == null) {
                surface = new Surface(this.surfaceTexture);
            }
            mediaPlayer.setSurface(surface);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(mediaPlayer, -1, 0);
            }
        }
    }

    /**
     * Marks the view as playing and starts the player. It reports an impression at position 0 and
     * a resume otherwise; for example 0 ms gives an impression and 5300 ms gives a resume.
     */
    private void playNow() {
        playState = 3;
        if (callback != null) {
            if (mediaPlayer.getCurrentPosition() < 1) {
                callback.reportImpression();
            } else {
                callback.reportResume();
            }
        }
        mediaPlayer.start();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // With playState at 2, startPlayback takes its prepared branch and starts or seeks before
        // the outside listener hears of preparation.
        playState = 2;
        resetState();
        startPlayback();
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // From API 18 the first texture is kept and reattached when the view comes back, and a new
        // player is made on it, as stop() released the old one. Below 18 a new Surface is wrapped
        // each time and handed to the existing player.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (surfaceTexture == null) {
                surfaceTexture = surface;
                initMediaPlayer(surface);
            } else {
                textureView.setSurfaceTexture(surfaceTexture);
                initMediaPlayer(surfaceTexture);
            }
        } else {
            if (this.surface == null) {
                this.surface = new Surface(surface);
                initMediaPlayer(surfaceTexture);
            } else {
                this.surface = new Surface(surface);
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(this.surface);
                } else {
                    initMediaPlayer(surfaceTexture);
                }
            }
        }
        // Cleared by onPause(), so a returning surface does not restart a paused video.
        if (playWhenReady) {
            startPlayback();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Releasing the player here means the next available surface builds a new one. Returning
        // false keeps the texture alive, so it can be reattached from API 18.
        stop();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void start() {
        startPlayback();
    }

    /**
     * Acts only while the player is playing. It saves the position so startPlayback can resume or
     * seek there later, then reports the pause.
     */
    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            state.setPosition(getCurrentPosition());
            playState = 4;
            mediaPlayer.pause();
            if (callback != null) {
                callback.reportPause();
            }
        }
    }

    @Override
    public int getDuration() {
        // Zero when no player exists, for example after stop().
        if (mediaPlayer == null) return 0;
        return mediaPlayer.getDuration();
    }

    /**
     * Releases the player and the surface and returns to idle, so the next startPlayback sets the
     * data source again on a new player.
     */
    @Override
    public void stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                // stop() throws in the idle and initialized states; the player is released anyway.
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        playState = 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public boolean usesMediaPlayer() {
        return true;
    }

    /**
     * Mute and unmute change the volume and report only while a player exists.
     */
    @Override
    public void mute() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0, 0);
            if (callback != null) {
                callback.reportMute();
            }
        }
    }

    @Override
    public void unmute() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1, 1);
            if (callback != null) {
                callback.reportUnmute();
            }
        }
    }

    /**
     * Hiding the view is reported to the tracker as a skip.
     */
    @Override
    public void onHide() {
        if (callback != null) {
            callback.reportSkip();
        }
    }

    @Override
    public void onClose() {
        if (callback != null) {
            callback.reportClose();
        }
    }

    @Override
    public void onProgress(long progress, long duration) {
        if (callback != null) {
            callback.reportProgress(progress, duration);
        }
    }

    @Override
    public void click() {
        if (callback != null) {
            callback.reportClick();
        }
    }

    @Override
    public void complete() {
    }

    /**
     * Turns automatic start back on and resumes from the saved position. If there is no player,
     * startPlayback logs and returns, and the next available surface starts playback.
     */
    @Override
    public void onResume() {
        playWhenReady = true;
        resetState();
        start();
    }

    @Override
    public void onPause() {
        playWhenReady = false;
        pause();
    }
}
