/*
 * Plays a full-screen interstitial video ad, or shows a cover image with a countdown when no local
 * video path is given, and reports show, click, completion, error and close events through
 * VideoAdLauncher broadcasts. onCreate reads the extras written by createIntent, wires click
 * listeners and adds a bottom popup banner. It then either starts the countdown at once (no video)
 * or waits for the TextureView surface, which leads to startPlayback; the first rendered frame
 * starts the countdown and fires impression trackers. The started, shown, completed, skippable and
 * paused flags are shared between player callbacks, lifecycle methods, the cover image callback
 * and onClick. showEndState tears down the player and reveals the close icon, and finish returns
 * completed and shown to the caller. ProgressTicker polls the player every 90 ms to drive the
 * progress bar.
 */
package com.fenreria.sdk.rewardedvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenreria.sdk.AdData;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.Callback;
import com.fenreria.sdk.CustomTabsHelper;
import com.fenreria.sdk.InterstitialAdObject;
import com.fenreria.sdk.ManagerFactory;
import com.fenreria.sdk.R;
import com.fenreria.sdk.RewardedVideoEvent;
import com.fenreria.sdk.config.InterstitialConfig;
import com.fenreria.sdk.core.AdClickHandler;
import com.fenreria.sdk.core.SdkConfig;
import com.fenreria.sdk.core.TrackerManager;
import com.fenreria.sdk.core.videoad.VideoAdLauncher;
import com.fenreria.sdk.core.widget.RoundImageView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own surface, prepare and click listener, so every tappable view is routed into
 * onClick, which dispatches on the view id.
 */
public class InterstitialShowActivity extends Activity implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
        View.OnClickListener{
    public static final String TAG = InterstitialShowActivity.class.getSimpleName();

    private FrameLayout adContainer;
    private VideoTextureView textureView;
    MediaPlayer mediaPlayer;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private ProgressBar playProgress;
    ImageView coverImage;
    ImageView closeIcon,jumpIcon, muteIcon;
    TextView timerText;
    View feedbackView;
    ProgressBar loadProgress;

    /**
     * Player position in ms sampled on the previous countdown tick; the next tick compares against
     * it to detect a stall.
     */
    int lastPosition = 0;

    /**
     * Guards the impression trackers so the first-frame path and the cover-image path send them at
     * most once between them.
     */
    boolean started;
    private boolean ended;
    /**
     * Set by onCompletion; it makes the progress listener report -1, stops onResume from seeking
     * back, and allows the back button to close.
     */
    private boolean completed;
    /**
     * Set when the countdown finishes; it enables the jump icon and the back button.
     */
    boolean skippable;
    /**
     * Set when the first frame renders or the no-video path starts, and returned to the caller as
     * extra.isshow.
     */
    boolean shown;
    private boolean muted = false;

    /**
     * Countdown length handed to CountdownTimer, read from extra.timecount with a default of 0.
     */
    int timeCount;
    /**
     * Created lazily, either in onCreate (no video) or on the first rendered frame, and set to
     * null by showEndState and onCompletion so onResume cannot restart it.
     */
    CountdownTimer countdown;
    String videoUrl;
    private String videoPath;
    private String coverUrl;

    /**
     * Always cast to AdvertData where trackers, links or the style id are read.
     */
    AdData adData;
    /**
     * Popups are added only when this is an InterstitialAdObject.
     */
    private AdObject adInfo;

    /**
     * Area tags for the ad's style; when null, both the video and the type11or12_pop_c area accept
     * clicks, otherwise the video needs "v2_non_ad_area" and the pop content needs "v2_ad_area".
     */
    private List<String> areaTags;

    /**
     * Decides whether a tap on type11or12_pop_bg counts as an ad click; it stays true when no play
     * rule applies.
     */
    private boolean popupClickable = true;

    /**
     * True between onPause and onResume; a first frame that arrives while paused pauses the player
     * instead of starting the countdown.
     */
    boolean paused;
    /**
     * Position in ms captured on pause; onResume seeks back to it only when it is above 1 and
     * playback has not completed.
     */
    int savedPosition;
    private ProgressTicker progressTicker;
    /**
     * Wall-clock time of the first rendered frame; later render events see a non-zero value and
     * leave it unchanged.
     */
    long startTime;
    /**
     * Set in onDestroy so the delayed 20-second check and a late cover-image callback do nothing
     * afterwards.
     */
    private boolean destroyed;

    /**
     * The extra keys here must match those onCreate reads; a null videoPath makes the activity
     * show the cover image and countdown instead of playing a video.
     */
    public static Intent createIntent(Context context, String videoUrl, String videoPath, String coverUrl,
                                      int timeCount, AdData adData, String from) {
        Intent intent = new Intent(context, InterstitialShowActivity.class);
        intent.putExtra("extra.video.url", videoUrl);
        intent.putExtra("extra.video.path", videoPath);
        intent.putExtra("extra.coverimg.url", coverUrl);
        intent.putExtra("extra.timecount", timeCount);
        intent.putExtra("extra.ad.data", adData);
        intent.putExtra("extra.from", from);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenreria_layout_interstitial);
        getIntent().getStringExtra("extra.unitid");
        videoUrl = getIntent().getStringExtra("extra.video.url");
        videoPath = getIntent().getStringExtra("extra.video.path");
        coverUrl = getIntent().getStringExtra("extra.coverimg.url");

        // Without the extra, timeCount is 0 and that value is passed to CountdownTimer.
        timeCount = getIntent().getIntExtra("extra.timecount", 0);

        adData = getIntent().getParcelableExtra("extra.ad.data");
        getIntent().getStringExtra("extra.from");

        adContainer = findViewById(R.id.container);
        adContainer.setTag(RewardedVideoEvent.ClickArea.ALL);
        adContainer.setOnClickListener(this);

        textureView = findViewById(R.id.texture_view);
        textureView.setOnClickListener(this);
        playProgress = findViewById(R.id.play_progress);
        loadProgress = findViewById(R.id.load_progress);
        // Playback begins only once the texture view reports an available surface, through
        // onSurfaceTextureAvailable.
        textureView.setSurfaceTextureListener(this);
        coverImage = findViewById(R.id.cover_img);
        coverImage.setOnClickListener(this);
        feedbackView = findViewById(R.id.feedback);
        feedbackView.setOnClickListener(this);
        timerText = findViewById(R.id.timer_tv);
        closeIcon = findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(this);
        jumpIcon = findViewById(R.id.jump_icon);
        muteIcon = findViewById(R.id.mute_icon);
        muteIcon.setOnClickListener(this);
        // Show the end state if playback has not started within 20 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                   return;
                }
                // With no player, or with a player still at position 0 that has not completed, the
                // ad is treated as not started and switched to the end state; the && binds
                // tighter, so a null player alone is enough.
                if (mediaPlayer == null || mediaPlayer.getCurrentPosition() < 1 && !completed) {
                    showEndState();
                }
            }
        }, 20000);

            adInfo = ((AdvertData) adData).getAdObject();

            // Only a link with open type 0 and an http or https URL is passed to
            // CustomTabsHelper.prepareUrl, ahead of any click.
            if (adData != null && ((AdvertData) adData).getAdObject() != null && ((AdvertData) adData).getAdObject().getLink() != null) {
                String link = ((AdvertData) adData).getAdObject().getLink().getUrl();
                int type = ((AdvertData) adData).getAdObject().getLink().getOpenType();
                if (!TextUtils.isEmpty(link) && type == 0 && (URLUtil.isHttpUrl(link) || URLUtil.isHttpsUrl(link))) {
                    CustomTabsHelper.getInstance(this).prepareUrl(this, ((AdvertData) adData).getAdObject().getLink().getUrl());
                }
            }

            // The play rule comes from the global SdkConfig; when it or its rules are missing,
            // areaTags stays null and popupClickable stays true.
            InterstitialConfig.AdPlayRule adPlayRulePopup = null;
            if (SdkConfig.getInstance().interstitialConfig != null) {
                adPlayRulePopup = SdkConfig.getInstance().interstitialConfig.getAdPlayRule();
            }

            if (adPlayRulePopup != null && adPlayRulePopup.getRules() != null) {
                String styleId = ((AdvertData) adData).getStyleId();
                // Tags and clickability are looked up by the ad's style id.
                String[] areaTag = adPlayRulePopup.getAreaTags(styleId);
                if (areaTag != null) {
                    areaTags = Arrays.asList(areaTag);
                }
                popupClickable = adPlayRulePopup.isPopupClickable(styleId);
            }

        // With no local video path no rendering event will ever arrive, so the cover, the shown
        // flag, the broadcast and the countdown are all started here; startPlayback also returns
        // early in this case.
        if (videoPath == null) {
            loadCoverImage();
            shown = true;
            VideoAdLauncher.broadcastShowed(getApplicationContext(), adData, videoUrl);
            //start the countdown timer in case of no video
            if (countdown == null) {
                // Each tick keeps the close and jump icons hidden and shows the remaining time as
                // getTotalSeconds() minus the tick value.
                countdown = new CountdownTimer(timeCount, new CountdownTimer.CountdownCallback() {
                    @Override
                    public void onTick(int second) {
                        closeIcon.setVisibility(View.GONE);
                        jumpIcon.setVisibility(View.GONE);
                        timerText.setVisibility(View.VISIBLE);
                        timerText.setText(getResources().getString(R.string.fenreria_interstitial_time_tips, countdown.getTotalSeconds() - second));
                    }

                    @Override
                    public void onFinished() {
                        // The jump icon gets its click listener only here, so it cannot be used
                        // before the countdown ends.
                        skippable = true;
                        feedbackView.setVisibility(View.GONE);
                        timerText.setVisibility(View.GONE);
                        jumpIcon.setVisibility(View.VISIBLE);
                        jumpIcon.setOnClickListener(InterstitialShowActivity.this);
                    }
                });
            }
            countdown.start();
        }

            // An avatar with a non-empty image gets the full popup with icon, title and
            // description; otherwise the button-only link popup is used.
            if (adInfo instanceof InterstitialAdObject) {
                if (((InterstitialAdObject) adInfo).getAdAvatar() != null && !TextUtils.isEmpty(((InterstitialAdObject) adInfo).getAdAvatar().getImage())) {
                    addPopup((InterstitialAdObject) adInfo);

                } else {

                    addLinkPopup((InterstitialAdObject) adInfo);
                }
        }

    }

    /**
     * On API 18 and above the first SurfaceTexture is kept, and any later one is replaced by it
     * through setSurfaceTexture, so the player keeps drawing into the same texture. Below that,
     * each new texture is wrapped in a new Surface and handed to the existing player, or it starts
     * playback if there is none.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (surfaceTexture == null) {
                surfaceTexture = surface;
                startPlayback();
            } else {
                textureView.setSurfaceTexture(surfaceTexture);
            }
        } else {
            if (this.surface == null) {
                this.surface = new Surface(surface);
                startPlayback();
            } else {
                this.surface = new Surface(surface);
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(this.surface);
                } else {
                    startPlayback();
                }
            }
        }

    }

    /**
     * The player is created only once because of the null check. The method registers all
     * listeners, binds the player to the surface and prepares it asynchronously. It needs
     * surfaceTexture (API 18+) or surface to be set first, which is why only
     * onSurfaceTextureAvailable calls it.
     */
    private void startPlayback() {
        if (videoPath == null) {
            //No video is loaded
            return;
        }
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    // On the first frame the spinner and cover are hidden, the mute icon appears,
                    // and the ad is marked shown and broadcast.
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        loadProgress.setVisibility(View.GONE);
                        muteIcon.setVisibility(View.VISIBLE);
                        coverImage.setVisibility(View.GONE);
                        // Kept from the first render only, because later renders see a value above
                        // 0.
                        if (startTime < 1) {
                            startTime = System.currentTimeMillis();
                        }
                        shown = true;
                        VideoAdLauncher.broadcastShowed(getApplicationContext(), adData, videoUrl);
                        // The countdown is created here for the video path, so skipping is timed
                        // from the first visible frame, not from launch.
                        if (countdown == null) {
                            countdown = new CountdownTimer(timeCount, new CountdownTimer.CountdownCallback() {
                                @Override
                                public void onTick(int second) {
                                    if(mediaPlayer == null) {
                                        return;
                                    }
                                    // An unchanged position means playback is stalled
                                    if(lastPosition == mediaPlayer.getCurrentPosition()) {
                                        loadProgress.setVisibility(View.VISIBLE);
                                    }else {
                                        loadProgress.setVisibility(View.GONE);
                                    }
                                    // Stored for the next tick, e.g. 3000 then 3000 shows the
                                    // spinner, while 3000 then 4000 hides it.
                                    lastPosition = mediaPlayer.getCurrentPosition();
                                    closeIcon.setVisibility(View.GONE);
                                    jumpIcon.setVisibility(View.GONE);
                                    timerText.setVisibility(View.VISIBLE);
                                    timerText.setText(getResources().getString(R.string.fenreria_interstitial_time_tips, countdown.getTotalSeconds() - second));
                                }

                                @Override
                                public void onFinished() {
                                    skippable = true;
                                    feedbackView.setVisibility(View.GONE);
                                    timerText.setVisibility(View.GONE);
                                    jumpIcon.setVisibility(View.VISIBLE);
                                    jumpIcon.setOnClickListener(InterstitialShowActivity.this);
                                }
                            });
                        }
                        // If the activity was paused when the frame arrived, the position is saved
                        // for onResume to seek back to, and the countdown is left to onResume to
                        // start.
                        if (paused) {
                            savedPosition = mediaPlayer.getCurrentPosition();
                            mediaPlayer.pause();
                        } else {
                            countdown.start();
                        }
                        AdvertData.AdImpTracker[] imp = ((AdvertData) adData).getImpTrackers();
                        // Skipped once started is true, so re-rendering or an earlier cover image
                        // does not resend impressions.
                        if (imp != null && !started) {
                            String[] impels;
                            for (AdvertData.AdImpTracker tracker : imp) {
                                if ((impels = tracker.getUrls()) != null) {
                                    TrackerManager.getInstance().track(impels);
                                }
                            }
                        }
                        if (!started) {
                            started = true;
                        }
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        loadProgress.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        coverImage.setVisibility(View.GONE);
                        loadProgress.setVisibility(View.GONE);
                        break;
                    // Info code 200 hides the spinner and moves straight to the end state.
                    case 200:
                        loadProgress.setVisibility(View.GONE);
                        showEndState();
                        break;
                }
                // Every info event is reported as handled.
                return true;
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "onError what = " + what);
                if (progressTicker != null) {
                    progressTicker.release();
                }
                VideoAdLauncher.broadcastShowError(getApplicationContext(), adData, videoUrl, RewardAdError.VIDEO_PLAYBACK_ERROR, "show error: " + what);
                // Returning false means MediaPlayer then calls the completion listener, so an
                // error also marks completion and reaches the end state.
                return false;
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                textureView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Restarts playback after any seek, including the one onResume performs before its
                // own start call.
                mediaPlayer.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion stops the countdown and broadcasts it, and clearing countdown stops
                // onResume from restarting it before the end state is shown.
                completed = true;
                if (countdown != null) {
                    countdown.pause();
                }
                VideoAdLauncher.broadcastShowCompleted(getApplicationContext(), adData, videoUrl);
                countdown = null;
                showEndState();
            }
        });
        try {
            // On API 18+ the kept SurfaceTexture is wrapped in a Surface only once; on older
            // versions surface was already built in onSurfaceTextureAvailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (surface == null) {
                    surface = new Surface(surfaceTexture);
                }
            }
            mediaPlayer.setSurface(surface);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(videoPath);
            // This returns at once; playback starts later in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            if (progressTicker != null) {
                progressTicker.release();
            }
            e.printStackTrace();
            showEndState();

        }
    }


    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false leaves the SurfaceTexture alive, so it can be reattached when the view
        // becomes available again.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }


    /**
     * The ticker is created on the first prepare; after releasePlayer has disposed it, a new
     * prepare creates a fresh one.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (progressTicker == null) {
            progressTicker = new ProgressTicker();
        }
        mp.start();
        startProgressTracking();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The close icon becomes visible only in the end state.
        if (id == R.id.close_icon) {
            finish();
        } else if (id == R.id.cover_img) {
            handleAdClick();
        } else if (id == R.id.texture_view) {
            // A video tap counts as an ad click only after playback has moved past 1 ms and, when
            // area tags exist, only if they include "v2_non_ad_area".
            if(mediaPlayer == null || mediaPlayer.getCurrentPosition() <= 1 || areaTags != null && !areaTags.contains("v2_non_ad_area")) {
                return;
            }


            handleAdClick();
        } else if (id == R.id.jump_icon) {
            if (skippable) {
                showEndState();
            }
        } else if(id == R.id.mute_icon) { //mute
            // The muted flag toggles the state even without a player, so the icon always reflects
            // the choice; volume is applied only to an existing player.
            if(muted) {//unmute
                if(mediaPlayer != null) {
                    mediaPlayer.setVolume(1, 1);
                }
                muteIcon.setImageResource(R.mipmap.fenreria_ic_mute_on);
                muted = false;
            } else { //mute
                if(mediaPlayer != null) {
                    mediaPlayer.setVolume(0,0);
                }

                muteIcon.setImageResource(R.mipmap.fenreria_ic_mute_off);
                muted = true;
            }
        } else if (id == R.id.down_btn || id == R.id.down_btn_lin_start || (!(id==R.id.container || id == R.id.pop_c) && (id==R.id.type11or12_pop_bg ? popupClickable
                : (id==R.id.type11or12_pop_c && (areaTags == null || areaTags.contains("v2_ad_area")))))) {
            handleAdClick();
        }
    }

    /**
     * Builds the full bottom banner. Each clickable part is tagged with a ClickArea value and
     * routed to onClick. Title and description are hidden when missing, and the button keeps its
     * layout text when the ad has no button.
     */
    private void addPopup(InterstitialAdObject adInfo) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.fenreria_interstitial_pop, null);
        popupView.setTag(RewardedVideoEvent.ClickArea.FBBANNER);
        popupView.setOnClickListener(this);
        LinearLayout layStart = popupView.findViewById(R.id.down_btn_lin_start);
        layStart.setTag(RewardedVideoEvent.ClickArea.BBANNERBUTTON);
        layStart.setOnClickListener(this);
        RoundImageView appIcon = popupView.findViewById(R.id.app_icon);
        TextView titleTv = popupView.findViewById(R.id.title_tv);
        TextView descTv = popupView.findViewById(R.id.desc_tv);
        TextView downBtn = popupView.findViewById(R.id.down_btn);
        downBtn.setTag(RewardedVideoEvent.ClickArea.FBBANNERBUTTON);
        downBtn.setOnClickListener(this);

        // An 8 dp radius converted to pixels, e.g. 24 px at a display density of 3.0.
        appIcon.setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        if (adInfo.getAdAvatar() != null) {
            ManagerFactory.createManager(getApplicationContext()).load(adInfo.getAdAvatar().getImage()).into(appIcon);
        }
        if (adInfo.getTitle() != null) {
            titleTv.setText(adInfo.getTitle().getText());
        } else {
            titleTv.setVisibility(View.GONE);
        }
        if (adInfo.getDesc() != null) {
            descTv.setText(adInfo.getDesc().getText());

        } else {
            descTv.setVisibility(View.GONE);
        }
        if (adInfo.getButton() != null) {
            downBtn.setText(adInfo.getButton().getText());

        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        adContainer.addView(popupView, lp);
    }

        /**
         * Builds the button-only banner, centred horizontally and raised 30 dp above the bottom,
         * which is 90 px at a density of 3.0.
         */
        private void addLinkPopup(InterstitialAdObject adInfo) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.fenreria_interstitial_pop_link, null);
        popupView.setTag(RewardedVideoEvent.ClickArea.FBBANNER);
        popupView.setOnClickListener(this);
        LinearLayout layStart = popupView.findViewById(R.id.down_btn_lin_start);
        layStart.setTag(RewardedVideoEvent.ClickArea.BBANNERBUTTON);
        layStart.setOnClickListener(this);
        TextView downBtn = popupView.findViewById(R.id.down_btn);
        downBtn.setTag(RewardedVideoEvent.ClickArea.FBBANNERBUTTON);
        downBtn.setOnClickListener(this);
        if (adInfo.getButton() != null) {
            downBtn.setText(adInfo.getButton().getText());

        }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        adContainer.addView(popupView, lp);
        }

    /**
     * Every tap on the video, cover or popups ends here. It opens the ad's destination, sends the
     * click trackers and broadcasts the click, and does nothing when adData is null.
     */
    private void handleAdClick() {
        if (adData != null) {
            AdClickHandler.openAdClick(this, adData);
            String[] trackers = ((AdvertData) adData).getClickTrackers();
            if (trackers != null) {
                TrackerManager.getInstance().track(trackers);
            }
            VideoAdLauncher.broadcastClick(getApplicationContext(), adData, videoUrl);
        }
    }

    /**
     * Reached from the 20-second check, completion, the jump icon, info code 200 and setup
     * failure. It stops the player and countdown, leaves only the close icon visible, and shows
     * the cover image.
     */
    final void showEndState() {
        releasePlayer();
        if (countdown != null) {
            countdown.pause();
        }
        // With countdown null, onResume and onPause leave the timer alone.
        countdown = null;
        closeIcon.setVisibility(View.VISIBLE);
        feedbackView.setVisibility(View.GONE);
        timerText.setVisibility(View.GONE);
        jumpIcon.setVisibility(View.GONE);
        muteIcon.setVisibility(View.GONE);
        closeIcon.setOnClickListener(this);
        releasePlayer();
        loadCoverImage();
        if (!ended) {
            ended = true;
        }
    }

    /**
     * Makes the cover view visible at once; the bitmap arrives later through coverCallback.
     */
    private void loadCoverImage() {
        coverImage.setVisibility(View.VISIBLE);
        ManagerFactory.createManager(getApplicationContext()).asBitmap().load(coverUrl).listener(coverCallback).submit();

    }

    /**
     * Handles the loaded cover. It sends impressions if no earlier path has, hides the video view
     * and sizes the cover to the screen.
     */
    private final Callback<Bitmap> coverCallback = new Callback<Bitmap>() {

        @Override
        public void onSuccess(Bitmap bitmap) {
                if (bitmap != null) {
                    if(adData == null) {
                        return;
                    }
                    if(destroyed) {
                        return;
                    }
                    // Impression trackers fire here when the cover is shown, unless the first
                    // video frame or an earlier cover already sent them.
                    AdvertData.AdImpTracker[] imp = ((AdvertData) adData).getImpTrackers();
                    if (imp != null && !started) {
                        started = true;
                        String[] impels;
                        for (AdvertData.AdImpTracker tracker : imp) {
                            if ((impels = tracker.getUrls()) != null) {
                                TrackerManager.getInstance().track(impels);
                            }
                        }
                    }
                    if (textureView != null) {
                        textureView.setVisibility(View.GONE);
                    }
                    if (coverImage != null) {


                        // Example: a 1280x720 bitmap on a 1080x1920 screen gives a ratio of
                        // 0.5625, a width of 1080 and a height of 607. A 720x2560 bitmap gives a
                        // height of 3840, which is capped to 1920.
                        if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) coverImage.getLayoutParams();

                            // Fit the screen width, keeping the aspect ratio, capped at the screen height
                            float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
                            lp.width = getResources().getDisplayMetrics().widthPixels;
                            int height = (int) (lp.width * ratio);

                            if (height > getResources().getDisplayMetrics().heightPixels) {
                                height = getResources().getDisplayMetrics().heightPixels;
                            }
                            lp.height = height;
                            coverImage.setImageBitmap(bitmap);
                        }
                    }
                }
        }

        @Override
        public void onFailure() {
        }
    };

    /**
     * The bar uses a 0 to 10000 scale for finer steps than a percentage. The ticker reads
     * positions on its timer thread and posts updates to the UI thread.
     */
    private void startProgressTracking() {
        if (playProgress != null) {
            playProgress.setVisibility(View.VISIBLE);
            playProgress.setMax(10000);
        }
        if (progressTicker != null) {

            progressTicker.start(new ProgressTicker.ProgressListener() {
                @Override
                public long getCurrentPosition() {
                    // After completion both readings are -1, so the ticker skips every tick and
                    // the bar keeps its last value.
                    if(completed) {
                        return -1;
                    }
                    // These calls run on the interval's background thread while the main thread
                    // may release the player, so any exception becomes -1, which the ticker
                    // ignores.
                    try {
                        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
                    } catch (Exception e) {
                    }

                    return -1;
                }

                @Override
                public long getDuration() {
                    if(completed) {
                        return -1;
                    }
                    try {
                        return mediaPlayer != null ? mediaPlayer.getDuration() : -1;
                    } catch (Exception e) {
                    }

                    return -1;
                }

                @Override
                public void onProgress(final long current, final long total) {
                    if (playProgress != null) {
                        InterstitialShowActivity.this.runOnUiThread(() -> {
                            playProgress.setVisibility(View.VISIBLE);
                            // Long arithmetic, e.g. 15000 ms of 30000 gives 15000 * 10000 / 30000
                            // = 5000, the midpoint of the bar.
                            playProgress.setProgress((int) (current * 10000 / total));
                        });
                    }
                }
            });
        }

    }


    @Override
    public void onBackPressed() {
        // Back presses are ignored until the video completes or the countdown makes the ad
        // skippable.
        if (completed || skippable) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Every exit reports completed and shown with RESULT_OK and broadcasts the close, whether
        // it comes from the close icon or the back button.
        Intent data = new Intent();
        data.putExtra("extra.iscompleted", completed);
        data.putExtra("extra.isshow", shown);
        setResult(RESULT_OK, data);
        VideoAdLauncher.broadcastClose(getApplicationContext(), adData, videoUrl);
        super.finish();
    }

    /**
     * Each resource is set to null after release, so repeated calls do nothing. Disposing the
     * ticker also means the next prepare creates a new one.
     */
    public void releasePlayer() {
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
        if (progressTicker != null) {
            progressTicker.dispose();
            progressTicker = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (mediaPlayer != null) {
            if (savedPosition > 1 && !completed) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26+ SEEK_CLOSEST lands on the exact saved frame; older versions use
                    // the default seek.
                    mediaPlayer.seekTo(savedPosition, MediaPlayer.SEEK_CLOSEST);
                    mediaPlayer.start();
                } else {
                    mediaPlayer.seekTo(savedPosition);
                    mediaPlayer.start();
                }

            }
        }
        if (countdown != null) {
            // Resumes a countdown that onPause stopped, or starts the one deferred when the first
            // frame arrived while paused.
            countdown.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // The position is saved only if the player was actually playing, so a not-yet-started
        // player is not seeked on resume.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            savedPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
        }

        if (countdown != null) {
            countdown.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set before releasing so pending callbacks see it.
        destroyed = true;
        releasePlayer();
    }

    /**
     * Polls a ProgressListener every 90 ms through an RxJava interval and forwards only readings
     * with current at least 0 and total above 0.
     */
    public static class ProgressTicker {
        private ProgressTicker.ProgressListener listener;
        private Disposable timer;

        public void dispose() {
            // Clears the timer but keeps the listener; release also clears the listener.
            if (timer != null && !timer.isDisposed()) {
                timer.dispose();
                timer = null;
            }
        }

        public void start(ProgressListener listener) {
            this.listener = listener;
            // Disposing any previous timer ensures only one interval runs; the first tick comes
            // after 90 ms.
            dispose();
            timer = Observable.interval(90, 90, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            // Read once: release() may clear it on the main thread meanwhile.
                            ProgressListener listener = ProgressTicker.this.listener;
                            if (listener != null) {
                                long current = listener.getCurrentPosition();
                                long total = listener.getDuration();
                                // Skips -1 readings after completion or release, and a zero
                                // duration, which would otherwise divide by zero in onProgress.
                                if(current < 0 || total <= 0 ) {
                                    return;
                                }
                                listener.onProgress(current, total);
                            }

                        }
                    });
        }

        /**
         * Used by the error paths; the player itself is left to releasePlayer.
         */
        public void release() {
            this.listener = null;
            dispose();
        }

        /**
         * Implemented by the activity to read the player and update the bar; onProgress is called
         * off the main thread.
         */
        public interface ProgressListener {
            long getCurrentPosition();

            long getDuration();

            void onProgress(long current, long total);
        }
    }

}
