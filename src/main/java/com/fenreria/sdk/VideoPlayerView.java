/*
 * Plays a local video file through MediaPlayer on a TextureView. When a surface texture becomes
 * available, initPlayer builds the player with the listeners stored so far, and startPlayback
 * drives a small state machine. From idle it sets the file as the data source and prepares
 * asynchronously; onPrepared marks the player ready and calls startPlayback again, which either
 * starts or seeks to the saved position. pause saves the position, and stop, also run when the
 * surface is destroyed, releases the player and surface and returns to idle, so the next surface
 * builds a new player.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.fenreria.sdk.rewardedvideo.VideoTextureView;

public class VideoPlayerView extends BaseVideoPlayerView implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener {

    private static final int PLAYBACK_STATE_IDLE = 0;
    private static final int PLAYBACK_STATE_INITIALIZED = 1;
    private static final int PLAYBACK_STATE_READY = 2;
    private static final int PLAYBACK_STATE_STARTED = 3;
    private static final int PLAYBACK_STATE_PAUSED = 4;

    private VideoTextureView textureView;
    private MediaPlayer mediaPlayer;

    private Surface surface;
    private SurfaceTexture surfaceTexture;
    /**
     * Holds the URLs, the saved position and the finished flag that startPlayback compares
     * against.
     */
    private final AdVideoPlayData videoController;
    /**
     * One of the PLAYBACK_STATE values; STARTED is set only by resumePlayer, and startPlayback
     * does nothing in that state.
     */
    private int playbackState;
    /**
     * Read only in onSurfaceTextureAvailable to decide whether to start after a new surface;
     * onPrepared starts regardless.
     */
    private boolean playWhenReady = true;

    /**
     * preparedListener is called from onPrepared when the event fires. The other four are handed
     * to the player in initPlayer, so setting them after the player exists affects only the next
     * player, though errorListener is still read directly by this class's own failure reports.
     */
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnCompletionListener completionListener;


    public VideoPlayerView(Context context, String url, String fileUrl) {
        super(context);

        // If the new play data reports finished, it is reset to unfinished at position 0 before
        // the URLs are stored.
        this.videoController = new AdVideoPlayData();
        if (this.videoController.isFinish()) {
            this.videoController.setFinish(false);
            this.videoController.setPosition(0);
        }
        this.playbackState = PLAYBACK_STATE_IDLE;
        videoController.setUrl(url);
        videoController.setFileUrl(fileUrl);

        initViews();
    }

    private void onReady() {

    }

    private void initViews() {
        inflate(getContext(), R.layout.fenreria_vast_video_view, this);

        textureView = this.findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(this);

        // If the texture is already available, the player is built and started now; otherwise
        // setup waits for onSurfaceTextureAvailable.
        if (textureView.isAvailable()) {
            initPlayer(textureView.getSurfaceTexture());
            startPlayback();
        }
    }

    /**
     * Both URLs must be non-empty, but only the file URL is given to the player; an empty file URL
     * returns without logging.
     */
    private void startPlayback() {
        if (mediaPlayer == null) {
            Log.e("AdVideoView", "media player is null");
            return;
        }
        // check url
        if (TextUtils.isEmpty(videoController.getUrl())) {
            Log.e("AdVideoView", "url can not be null");
            return;
        }

        if (TextUtils.isEmpty(videoController.getFileUrl())) {
            return;
        }

        switch (playbackState) {
            case PLAYBACK_STATE_IDLE:
                try {
                    // INITIALIZED is set before setDataSource, so a throw from setDataSource or
                    // prepareAsync leaves the state there and is reported to the error listener.
                    // Later calls then take no action.
                    playbackState = PLAYBACK_STATE_INITIALIZED;
                    mediaPlayer.setDataSource(videoController.getFileUrl());
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (errorListener != null) {
                        errorListener.onError(mediaPlayer, -1, 0);
                    }
                }
                break;
            // Example: a saved position of 5000 ms and a player at 5400 ms differ by 400, under
            // 1000, so playback starts; at 0 ms the gap is 5000, so it falls through to the seek
            // below. If the player is already playing, nothing happens.
            case PLAYBACK_STATE_PAUSED:
            case PLAYBACK_STATE_READY:
                if (!videoController.isFinish()) {
                    if (mediaPlayer == null) {
                        break;
                    }
                    if (mediaPlayer.isPlaying()) {
                        break;
                    }
                    if (Math.abs(mediaPlayer.getCurrentPosition() - videoController.getPosition()) < 1000) {
                        resumePlayer();
                        break;
                    }
                }
                // Also reached when finished. The seek does not start playback; its completion
                // goes to the seek-complete listener.
                mediaPlayer.seekTo((int) videoController.getPosition());
                break;
            case 7:
                // seek back to the saved position unless playback has finished
                if (videoController.isFinish()) {
                    break;
                }
                mediaPlayer.seekTo((int) videoController.getPosition());
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing if a player exists, so repeated surface callbacks keep one player.
     */
    private void initPlayer(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(VideoPlayerView.this);
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                // Hands the player's video width and height to the texture view.
                textureView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            }
        });
        // A state error from setSurface or setAudioStreamType is reported through errorListener as
        // what -1, extra 0, as startPlayback does.
        try {
            // Below API 18 the surface was already built from the callback texture in
            // onSurfaceTextureAvailable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && surface == null) {
                // the surface is built from the stored texture, not from the argument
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
     * Marks STARTED, after which startPlayback takes no action until pause or stop changes the
     * state.
     */
    private void resumePlayer() {
        playbackState = PLAYBACK_STATE_STARTED;
        mediaPlayer.start();
    }

    @Override
    public void onResume() {
        // playWhenReady lets a surface that appears later start playback.
        playWhenReady = true;
        onReady();
        start();
    }

    @Override
    public void onPause() {
        // Cleared so a surface recreated while paused does not restart playback.
        playWhenReady = false;
        pause();
    }

    @Override
    public void start() {
        startPlayback();
    }

    @Override
    public void pause() {
        // Only a playing player is paused; the position saved here is what startPlayback later
        // resumes from or seeks to.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            videoController.setPosition(getCurrentPosition());
            playbackState = PLAYBACK_STATE_PAUSED;
            mediaPlayer.pause();
        }
    }


    @Override
    public int getDuration() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    @Override
    public void stop() {
        // Releases the player and surface but keeps surfaceTexture, which
        // onSurfaceTextureAvailable hands back to the view.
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
        // Back to idle, so the next startPlayback sets the data source and prepares again.
        playbackState = PLAYBACK_STATE_IDLE;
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
        preparedListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
    }

    @Override
    public void onProgress(long offset, long duration) {

    }

    @Override
    public void onClose() {

    }

    @Override
    public boolean usesMediaPlayer() {
        return true;
    }

    @Override
    public void onShow() {

    }

    @Override
    public void complete() {

    }

    @Override
    public void mute() {
        // Without a player nothing happens, and the setting is not kept for a later one.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0f, 0f);
        }
    }

    @Override
    public void unmute() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1f, 1f);
        }
    }


    @Override
    public void onHide() {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // READY makes the startPlayback call below start or seek; for example, a saved position of
        // 0 and a player at 0 give a gap of 0, so playback starts.
        playbackState = PLAYBACK_STATE_READY;
        onReady();
        startPlayback();
        // The outside listener is told only after playback has been started or seeked.
        if (preparedListener != null) {
            preparedListener.onPrepared(mediaPlayer);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, int width, int height) {
        // On API 18 and up the first texture is kept. Later callbacks hand the stored texture back
        // to the view and build a new player on it, as stop() released the old one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (this.surfaceTexture == null) {
                this.surfaceTexture = surfaceTexture;
                initPlayer(surfaceTexture);
            } else {
                textureView.setSurfaceTexture(this.surfaceTexture);
                initPlayer(this.surfaceTexture);
            }
        } else {
            if (surface == null) {
                surface = new Surface(surfaceTexture);
                initPlayer(this.surfaceTexture);
            } else {
                surface = new Surface(surfaceTexture);
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(surface);
                } else {
                    initPlayer(this.surfaceTexture);
                }
            }
        }
        // The player state decides what happens: idle prepares, ready or paused resumes or seeks.
        if (playWhenReady) {
            startPlayback();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells the TextureView not to release the texture, which this class keeps
        // and reuses when the view becomes available again.
        stop();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
