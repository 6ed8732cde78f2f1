/*
 * Plays one muted splash video on a TextureView. When the surface becomes available a MediaPlayer
 * is created, and the video is taken from the cache or downloaded. startPlayback then walks the
 * player through a small state machine: an idle player is prepared asynchronously, and onPrepared
 * sizes the texture and calls startPlayback again, which either starts directly or seeks first and
 * starts from onSeekComplete. resume and pause from the container toggle autoPlay, which also
 * decides whether a finished download starts playback. When the surface is destroyed, release
 * frees the player and surface and returns the state to IDLE.
 */
package com.fenreria.sdk.splash;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.CacheDirectory;
import com.fenreria.sdk.DownloadManager;
import com.fenreria.sdk.R;
import com.fenreria.sdk.nativead.VideoInfo;

import java.io.File;

class SplashVideoView extends FrameLayout implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = "SplashVideoView";

    /**
     * The video asset. Its url is the key for the download and its callback registration.
     */
    private final AdAsset.Video videoInfo;
    /**
     * Keeps the url, the playable local path, the saved position and the completion flag across
     * player restarts.
     */
    private final VideoInfo playState;

    /**
     * Start as the display size and then follow this view's own size from onLayout.
     * adjustVideoSize compares against them.
     */
    private int screenWidth;
    private int screenHeight;

    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private ProgressBar progressBar;
    private Surface surface;
    private int state;

    /**
     * Cleared by pause so a download that finishes while hidden does not start playback. resume
     * sets it again.
     */
    private boolean autoPlay = true;

    public SplashVideoView(Context context, AdAsset.Video video) {
        super(context);
        this.videoInfo = video;
        this.playState = new VideoInfo();

        if (this.playState.isCompleted()) {
            this.playState.setCompleted(false);
            this.playState.setPosition(0);
        }
        state = IDLE;
        this.playState.setUrl(video.getUrl());

        initView();
    }

    /**
     * Fits the video inside the view, keeping its ratio and centering it. For a 1080 by 1920 area
     * (ratio 0.5625), a 1920 by 1080 video (1.78) is wider, giving width 1080 and height 607. A
     * 720 by 1280 video (0.5625) is not wider, giving height 1920 and width 1080.
     */
    private void adjustVideoSize() {

        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        float videoRatio = videoWidth / (float) videoHeight;

        float screenRatio = screenWidth / (float)screenHeight;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();

        if (videoRatio > screenRatio) {
            params.width = getWidth();
            params.height = (int)(params.width / videoRatio);
        } else {
            params.height = screenHeight;
            params.width = (int)(params.height * videoRatio);
        }

        params.gravity = Gravity.CENTER;
        textureView.setLayoutParams(params);
    }

    private void initView() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        FrameLayout.inflate(getContext(), R.layout.fenreria_nativead_video_view, this);

        progressBar = findViewById(R.id.progress);
        textureView = findViewById(R.id.texture_view);
        findViewById(R.id.video_completion).setVisibility(View.GONE);
        findViewById(R.id.soundswitch_icon).setVisibility(View.GONE);

        textureView.setSurfaceTextureListener(this);
        // When the texture already has a surface, the player is created and loading begins here
        // instead of waiting for onSurfaceTextureAvailable.
        if (textureView.isAvailable()) {
            createPlayer(textureView.getSurfaceTexture());
            loadVideoFile();
        }
    }

    /**
     * Without a player or url it logs and stops. Without a local path it downloads first, and the
     * download callback calls back into this method.
     */
    private void startPlayback() {
        if (mediaPlayer == null) {
            Log.e(TAG, "media player is null");
            return;
        }

        if (TextUtils.isEmpty(playState.getUrl())) {
            Log.e(TAG, "url can not be null");
            return;
        }

        if (TextUtils.isEmpty(playState.getLocalPath())) {
            loadVideo();
            return;
        }

        // IDLE moves to PREPARING before prepareAsync. onPrepared later sets PREPARED and
        // re-enters this method.
        if (state == IDLE) {
            try {
                state = PREPARING;
                mediaPlayer.setDataSource(playState.getLocalPath());
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (state == PREPARED || state == PAUSE) {
            // A finished video is always sought to its saved position. An unfinished one starts
            // directly when the player is within 1000 ms of that position, such as 400 ms against
            // a saved 0. Otherwise it is sought, and play is called from onSeekComplete.
            if (!playState.isCompleted()) {
                if (mediaPlayer == null || mediaPlayer.isPlaying()) {
                    return;
                }
                // Close enough to the saved position: start without seeking
                if (Math.abs(mediaPlayer.getCurrentPosition() - playState.getPosition()) < 1000) {
                    play();
                    return;
                }
            }
            mediaPlayer.seekTo((int) playState.getPosition());
        } else if (state == COMPLETION) {
            if (playState.isCompleted()) {
                return;
            }
            mediaPlayer.seekTo((int) playState.getPosition());
        }
    }

    private void createPlayer(SurfaceTexture surfaceTexture) {
        // Returns at once when a player exists, so repeated surface callbacks keep the first
        // player.
        if (mediaPlayer != null) {
            return;
        }

        surface = new Surface(surfaceTexture);

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setSurface(surface);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    // The spinner shows while buffering and hides when buffering ends or the first
                    // frame renders.
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
                        progressBar.setVisibility(View.VISIBLE);
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
                        progressBar.setVisibility(View.GONE);
                    }
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        progressBar.setVisibility(View.GONE);
                    }
                    return true;
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.e(TAG, "onError what = " + what);
                    state = ERROR;

                    // Returning false makes MediaPlayer call the completion listener. The state
                    // then becomes COMPLETION, not ERROR.
                    return false;
                }
            });


            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    play();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    state = COMPLETION;
                    playState.setCompleted(true);
                    playState.setPosition(mediaPlayer.getCurrentPosition());
                }
            });

            // Playback is muted on both channels.
            mediaPlayer.setVolume(0f, 0f);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Marks PLAYING before start. Both direct starts and completed seeks come through here.
     */
    private void play() {
        state = PLAYING;
        mediaPlayer.start();
    }

    private void loadVideoFile() {
        if (playState.getUrl() == null) {
            return;
        }

        // A cached file is played at once. Otherwise the video is downloaded, and playback waits
        // for the callback.
        File file = CacheDirectory.getInstance(getContext().getApplicationContext()).getCachedFile(playState.getUrl());
        if (file != null) {
            String localPath = Uri.fromFile(file).toString();
            playState.setLocalPath(localPath);
            startPlayback();
        } else {
            loadVideo();
        }
    }

    /**
     * Shows the spinner, then removes this callback for the url before registering it again with
     * the download request.
     */
    private void loadVideo() {
        progressBar.setVisibility(View.VISIBLE);

        DownloadManager.getInstance().removeCallback(videoInfo.getUrl(), loadCallback);
        DownloadManager.getInstance().download(getContext(), videoInfo.getUrl(), loadCallback);
    }

    /**
     * On success, the file becomes the local path, and playback starts only if autoPlay is still
     * set. On failure, only the spinner is hidden.
     */
    private final DownloadManager.DownloadCallback loadCallback = new DownloadManager.DownloadCallback() {
        @Override
        public void onSuccess(String url, String localPath) {
            String localVideoPath = Uri.fromFile(new File(localPath)).toString();
            playState.setLocalPath(localVideoPath);
            if (autoPlay) {
                startPlayback();
            }
        }

        @Override
        public void onError(String url) {
            progressBar.setVisibility(View.GONE);
        }
    };

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int newWidth = right - left;
        int newHeight = bottom - top;
        if (screenWidth != newWidth || screenHeight != newHeight) {
            screenWidth = newWidth;
            screenHeight = newHeight;
            // Only states from PREPARED upward have prepared video dimensions to fit. IDLE,
            // PREPARING and ERROR are skipped.
            if (state >= PREPARED) {
                adjustVideoSize();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Sizes the texture before the state becomes PREPARED and startPlayback runs the prepared
        // branch.
        adjustVideoSize();
        state = PREPARED;
        startPlayback();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Creates the player, then loads only if autoPlay is set. A paused view loads later, when
        // resume calls startPlayback.
        createPlayer(surfaceTexture);
        if (autoPlay) {
            loadVideoFile();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        release();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

    /**
     * Frees the player and surface and resets to IDLE, so a new surface gets a freshly prepared
     * player. It also drops this view's download callback for the url.
     */
    public void release() {
        if (mediaPlayer != null ){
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
        state = IDLE;
        DownloadManager.getInstance().removeCallback(videoInfo.getUrl(), loadCallback);
    }

    public void resume() {
        autoPlay = true;
        startPlayback();
    }

    /**
     * Only a playing player is paused and moved to PAUSE. In other states only autoPlay changes.
     */
    public void pause() {
        autoPlay = false;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                state = PAUSE;
                mediaPlayer.pause();
            }
        }
    }

    /**
     * The numeric order matters. PLAYING, PAUSE and COMPLETION all count as prepared, and ERROR
     * does not.
     */
    private static final int IDLE = 0;
    private static final int PREPARING = 1;
    private static final int PREPARED = 2;
    private static final int PLAYING = 3;
    private static final int PAUSE = 4;
    private static final int COMPLETION = 7;
    private static final int ERROR = -1;
}
