/*
 * Plays a native ad's video: a TextureView supplies the surface for a MediaPlayer, and the file
 * comes from the disk cache or a download and is then prepared and started while a 90 ms polling
 * timer feeds the progress bar. State is split between playState for the current player and a
 * VideoInfo shared per ad id through a static map, which keeps the last position so a new view of
 * the same ad resumes there. The host calls onViewShown and onViewHidden, which set autoPlay;
 * surface, download and prepare callbacks only move playback on while it is true, and release()
 * ends the player with its surface.
 */
package com.fenreria.sdk.nativead;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenreria.sdk.CacheDirectory;
import com.fenreria.sdk.DownloadManager;
import com.fenreria.sdk.R;
import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdObject.AdLink;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class NativeVideoView extends BaseVideoView implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener {
    private final AdAsset.Video adInfo;
    private final AdAsset.Button callToAction;
    private final AdLink downloadInfo;
    private boolean autoPlay = true;
    private final VideoInfo videoInfo;
    private VideoCallback callback;

    private ProgressBar loadingBar;
    private ProgressBar playProgress;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private ProgressTimer progressTimer;
    private View completionView;
    private ImageView soundIcon;
    private boolean muted;
    private final String adId;
    /**
     * Holds one VideoInfo per ad id, shared by every view built for that ad, so the saved position
     * and downloaded path outlive a single view.
     */
    private static final Map<String, VideoInfo> cache = new HashMap<>();

    public NativeVideoView(Context context,
                           AdAsset.Video videoInfo,
                           AdAsset.Button btn,
                           AdLink downloadInfo,
                           String adId) {
        super(context);
        this.adInfo = videoInfo;
        this.callToAction = btn;
        this.downloadInfo = downloadInfo;
        this.adId = adId;
        muted = true;
        // adId has to be set before this lookup. A completed entry is rewound so the ad plays
        // again from the start.
        this.videoInfo = getCachedInfo(getAdId());
        if (this.videoInfo.isCompleted()) {
            this.videoInfo.setCompleted(false);
            this.videoInfo.setPosition(0);
        }
        playState = 0;
        // Here videoInfo is the constructor parameter, the AdAsset.Video, so its URL replaces the
        // one kept in the cached entry; requestAsset reads the same URL from adInfo.
        this.videoInfo.setUrl(videoInfo.getUrl());
        initViews();
    }

    public static VideoInfo getCachedInfo(String adId) {
        VideoInfo vi = cache.get(adId);
        if (vi == null) {
            vi = new VideoInfo();
            cache.put(adId, vi);
        }
        return vi;
    }

    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.fenreria_nativead_video_view, this);

        loadingBar = findViewById(R.id.progress);
        playProgress = findViewById(R.id.play_progress);
        textureView = findViewById(R.id.texture_view);
        completionView = findViewById(R.id.video_completion);
        TextView tvBottom = findViewById(R.id.tv_link);
        soundIcon = findViewById(R.id.soundswitch_icon);
        soundIcon.setVisibility(View.VISIBLE);

        // The call-to-action bar shows only with a non-empty label. Its icon is the download one
        // when the link carries a market URL, and the detail one otherwise.
        if (callToAction == null || TextUtils.isEmpty(callToAction.getText())) {
            tvBottom.setVisibility(View.GONE);
        } else {
            videoInfo.setLabel(callToAction.getText());
            tvBottom.setText(callToAction.getText());
            if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.getMarketUrl())) {
                tvBottom.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.fenreria_ic_nativead_video_download, 0, 0);
            } else {
                tvBottom.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.fenreria_ic_nativead_check_detail, 0, 0);
            }
            tvBottom.setVisibility(View.VISIBLE);
            // Swallows clicks on the video area
            NativeVideoView.this.setOnClickListener((v) -> {
            });
        }

        textureView.setSurfaceTextureListener(this);

        // Clicks go to whatever listener setActionClickListener holds at click time, and are
        // dropped while none is set.
        tvBottom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });

        progressTimer = new ProgressTimer();

        // If the texture already exists, the player is attached and the file loaded right away;
        // otherwise onSurfaceTextureAvailable does the same once the texture exists.
        if (textureView.isAvailable()) {
            attachSurface(textureView.getSurfaceTexture());
            loadVideoFile();
        }
    }

    // 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 7 completed, -1 error
    private int playState;

    /**
     * Shows the completion overlay and hides the progress bar once the shared info is completed.
     * Also recreates the progress timer that release() sets to null.
     */
    private void updateControls() {
        if (videoInfo.isCompleted()) {
            completionView.setVisibility(View.VISIBLE);
            playProgress.setVisibility(View.GONE);
        } else {
            completionView.setVisibility(View.GONE);
        }
        if (progressTimer == null) {
            progressTimer = new ProgressTimer();
        }
    }

    /**
     * Advances playback one step from the current state. The download callback, onPrepared and
     * onViewShown call it again to take the next step. Without a local file it downloads; in state
     * 0 it sets the data source and prepares asynchronously.
     */
    private void startPlayback() {
        if (mediaPlayer == null) {
            Log.e("AdVideoView", "media player is null");
            return;
        }

        if (TextUtils.isEmpty(videoInfo.getUrl())) {
            Log.e("AdVideoView", "url can not be null");
            return;
        }

        if (TextUtils.isEmpty(videoInfo.getLocalPath())) {
            requestAsset();
            return;
        }

        if (playState == 0) {
            try {
                playState = 1;
                mediaPlayer.setDataSource(videoInfo.getLocalPath());
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // States 2 and 4 resume playback. If the player sits within 1000 ms of the saved position
        // it plays at once; otherwise it seeks, and onSeekComplete plays. For example, a saved
        // 12500 ms against a fresh player at 0 seeks, while a saved 400 ms plays directly. A
        // completed entry in state 2 or 4 skips these checks and seeks, and so does state 7 with
        // the completion flag cleared. States 1, 3 and -1, and a completed state 7, do nothing.
        if (playState != 2 && playState != 4) {
            if (playState != 7 || videoInfo.isCompleted()) {
                return;
            }
        } else if (!videoInfo.isCompleted()) {
            if (mediaPlayer == null || mediaPlayer.isPlaying()) {
                return;
            }
            if (Math.abs(mediaPlayer.getCurrentPosition() - videoInfo.getPosition()) < 1000) {
                play();
                return;
            }
        }

        mediaPlayer.seekTo((int) videoInfo.getPosition());
    }

    /**
     * With no player this returns before touching muted, so attachSurface applies the stored value
     * to each new player. muted starts true, so video begins silent.
     */
    private void setMuted(boolean mute) {
        if (mediaPlayer == null) {
            return;
        } else if (mute) {
            soundIcon.setImageResource(R.mipmap.fenreria_ic_nativead_mute_on);
            mediaPlayer.setVolume(0, 0);
            muted = true;
        } else {
            soundIcon.setImageResource(R.mipmap.fenreria_ic_nativead_mute_off);
            mediaPlayer.setVolume(1, 1);
            muted = false;
        }
    }

    /**
     * Returns early while a player exists. release() nulls the player, so the next available
     * surface creates a fresh one wired to the same listeners.
     */
    private void attachSurface(SurfaceTexture surfaceTexture) {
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
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // The loading bar follows buffering and is hidden once the first frame
                    // renders.
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        loadingBar.setVisibility(View.VISIBLE);
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        loadingBar.setVisibility(View.GONE);
                    }
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        loadingBar.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.onRenderStart();
                        }
                    }
                    return true;
                }
            });
            // The state -1 set here is then replaced, because returning false makes MediaPlayer
            // call the completion listener, which sets state 7 and marks the shared info
            // completed.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("AdVideoView", "onError what = " + what);
                    playState = -1;
                    if (progressTimer != null) {
                        progressTimer.detach();
                    }
                    if (callback != null) {
                        callback.onError();
                    }
                    return false;
                }
            });
            // Every seek issued by startPlayback ends here and starts playback.
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    play();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Saves the end position and the completion flag in the shared info, so a view
                    // rebuilt for this ad rewinds in its constructor.
                    playState = 7;
                    videoInfo.setCompleted(true);
                    videoInfo.setPosition(mp.getCurrentPosition());

                    if (progressTimer != null) {
                        progressTimer.detach();
                    }
                    if (callback != null) {
                        callback.onComplete();
                    }
                    updateControls();
                }
            });
            soundIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (muted) {
                        soundIcon.setImageResource(R.mipmap.fenreria_ic_nativead_mute_on);
                        setMuted(false);
                    } else {
                        setMuted(true);
                    }
                }
            });
            setMuted(muted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets state 3 before start, so the progress listener and startPlayback see playback as
     * running.
     */
    private void play() {
        playState = 3;

        mediaPlayer.start();
        startProgressTimer();
    }

    private void loadVideoFile() {
        if (videoInfo.getUrl() == null) {
            return;
        }
        // Looks the URL up in the SDK's disk cache. A hit is used as a file URI string, and a miss
        // goes to the downloader.
        File cachedMedia = CacheDirectory.getInstance(getContext().getApplicationContext()).getCachedFile(videoInfo.getUrl());
        if (cachedMedia != null) {
            String localPath = Uri.fromFile(cachedMedia).toString();
            videoInfo.setLocalPath(localPath);
            startPlayback();
        } else {
            requestAsset();
        }
    }

    private void requestAsset() {
        loadingBar.setVisibility(View.VISIBLE);
        // Drops any earlier registration of this view's callback for the URL before downloading
        // again.
        DownloadManager.getInstance().removeCallback(adInfo.getUrl(), assetCallback);
        DownloadManager.getInstance().download(getContext(), adInfo.getUrl(), assetCallback);
    }

    private final DownloadManager.DownloadCallback assetCallback = new DownloadManager.DownloadCallback() {

        @Override
        public void onSuccess(String url, String filePath) {
            // The path is stored even when playback waits, so a later startPlayback skips the
            // download.
            String localPath = Uri.fromFile(new File(filePath)).toString();
            videoInfo.setLocalPath(localPath);
            // A paused view only records the path. onViewShown() starts playback later.
            if (autoPlay) {
                NativeVideoView.this.startPlayback();
            }
        }

        @Override
        public void onError(String url) {
            // Hides the loading bar and reports the failure. Playback stays waiting for a local
            // path.
            loadingBar.setVisibility(View.GONE);
            if (callback != null) {
                callback.onError();
            }
        }
    };

    /**
     * A bar maximum of 10000 gives hundredths of a percent. For example, 4500 ms of 30000 ms sets
     * progress 4500 * 10000 / 30000 = 1500.
     */
    private void startProgressTimer() {
        if (!videoInfo.isCompleted() && playProgress != null) {
            playProgress.setVisibility(View.VISIBLE);
            playProgress.setMax(10000);
        }
        if (progressTimer != null) {
            progressTimer.start(new ProgressTimer.ProgressListener() {
                @Override
                public long getCurrentPosition() {
                    // Returning -1 after completion, without a player, or when the player throws
                    // makes ProgressTimer skip the tick.
                    if (playState == 7) {
                        return -1;
                    }
                    try {
                        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
                    } catch (Exception e) {
                        return -1;
                    }
                }

                @Override
                public long getDuration() {
                    if (playState == 7) {
                        return -1;
                    }
                    try {
                        return mediaPlayer != null ? mediaPlayer.getDuration() : -1;
                    } catch (Exception e) {
                        return -1;
                    }
                }

                @Override
                public void onProgress(long position, long duration) {
                    // Each tick records the position in the shared info, which is where
                    // startPlayback seeks to on resume. Values under 1000 ms also reset its flags.
                    videoInfo.setPosition(position);
                    if (!videoInfo.isCompleted() && playProgress != null) {
                        playProgress.setVisibility(View.VISIBLE);
                        playProgress.setProgress((int) (position * 10000 / duration));
                    }
                }
            });
        }
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.detach();
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // The completion overlay always takes the same size as this view, in this frame's own params.
        completionView.setLayoutParams(new LayoutParams(params.width, params.height));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Fits the video by comparing its aspect ratio with the screen's. A 1920x1080 video (1.78)
        // on a 1080x2340 screen (0.46) takes this view's width, with width / 1.78 as height. A
        // narrower 480x1280 video (0.375) gets the full screen height 2340 and width 0.375 * 2340
        // = 877.
        float progress = mediaPlayer.getVideoWidth() * 1f / mediaPlayer.getVideoHeight();
        float screenProgress = getResources().getDisplayMetrics().widthPixels * 1.f / getResources().getDisplayMetrics().heightPixels;
        FrameLayout.LayoutParams lp = (LayoutParams) textureView.getLayoutParams();
        if (progress > screenProgress) {
            lp.width = getWidth();
            lp.height = (int) (lp.width / progress);
        } else {
            lp.width = (int) (progress * getResources().getDisplayMetrics().heightPixels);
            lp.height = getResources().getDisplayMetrics().heightPixels;
        }
        lp.gravity = Gravity.CENTER;
        textureView.setLayoutParams(lp);

        // Prepared state lets startPlayback either play directly or seek to the saved position. A
        // hidden view waits for onViewShown().
        playState = 2;
        updateControls();
        if (autoPlay) {
            startPlayback();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The player is created as soon as the surface exists, but the file is loaded only while
        // shown. onViewShown then goes through startPlayback, which downloads when no local path
        // is set.
        attachSurface(surface);

        if (autoPlay) {
            loadVideoFile();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Frees the player and surface and returns to state 0, so the next surface prepares from
     * scratch while the shared VideoInfo keeps its position and path for the resume. The download
     * callback is unregistered from the downloader. The timer is nulled until updateControls
     * builds another.
     */
    public void release() {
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
        DownloadManager.getInstance().removeCallback(adInfo.getUrl(), assetCallback);
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Allows automatic playback again and takes the next step. This resumes from state 4, or
     * continues a chain that waited while the view was hidden.
     */
    public void onViewShown() {
        autoPlay = true;
        updateControls();
        startPlayback();
    }

    /**
     * Only a playing player is paused into state 4. Clearing autoPlay also keeps download and
     * prepare callbacks from starting playback.
     */
    public void onViewHidden() {
        autoPlay = false;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            playState = 4;
            mediaPlayer.pause();
            stopProgressTimer();
        }
    }

    public String getAdId() {
        return adId;
    }

    private View.OnClickListener clickListener;

    public void setActionClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface VideoCallback {
        void onRenderStart();

        void onComplete();

        void onError();
    }

    /**
     * Polls a listener on an RxJava interval every 90 ms, with the first tick after 90 ms. start
     * replaces any running subscription, and detach also forgets the listener.
     */
    public static class ProgressTimer {
        public interface ProgressListener {
            void onProgress(long position, long duration);

            long getCurrentPosition();

            long getDuration();
        }

        private ProgressListener listener;
        private Disposable subscription;

        /**
         * Disposes the running subscription, if any, but keeps the listener, which start relies on
         * right after setting it.
         */
        public void cancel() {
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
                subscription = null;
            }
        }

        public void start(ProgressListener listener) {
            this.listener = listener;
            cancel();
            subscription =
                    Observable.interval(90, 90, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            // Read once: detach() may clear it on the main thread meanwhile.
                            ProgressListener listener = NativeVideoView.ProgressTimer.this.listener;
                            if (listener != null) {
                                long position = listener.getCurrentPosition();
                                long duration = listener.getDuration();

                                // A negative position or a zero duration skips the tick, which
                                // also keeps onProgress from dividing by zero.
                                if (position < 0 || duration <= 0) {
                                    return;
                                }
                                listener.onProgress(position, duration);
                            }
                        }
                    });
        }

        public void detach() {
            this.listener = null;
            cancel();
        }
    }
}
