/*
 * Plays one rewarded or interstitial video ad full-screen, then switches to an end state that
 * shows a cover image and a closing popup. createIntent packs the launch extras. onCreate reads
 * them, picks a player view from the ad object's type, binds the player listeners and loads
 * per-style play rules from SdkConfig. When rendering starts, MediaInfoListener starts a
 * CountdownTimer and shows a start popup. When the player is prepared, a ProgressTracker polls the
 * player every 90 ms to drive the progress bar, the delayed close button and the mid-play popups.
 * Completion, player errors, skipping, a non-progressive info code and a 20-second no-start
 * timeout all lead to showEndState, and finish returns the completed and shown flags to the caller
 * and reports partial-play events.
 */
package com.fenreria.sdk.rewardedvideo;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdData;
import com.fenreria.sdk.AdDataSource;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdSerializer;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.AnalyticsEvent;
import com.fenreria.sdk.DisplayUtils;
import com.fenreria.sdk.AdVideoView;
import com.fenreria.sdk.Callback;
import com.fenreria.sdk.LoadCallback;
import com.fenreria.sdk.ManagerFactory;
import com.fenreria.sdk.MediaSourceRegistry;
import com.fenreria.sdk.PrefsUtils;
import com.fenreria.sdk.R;
import com.fenreria.sdk.RewardChoiceEvent;
import com.fenreria.sdk.RewardedVideo1AdObject;
import com.fenreria.sdk.RewardedVideo201AdObject;
import com.fenreria.sdk.RewardedVideo2AdObject;
import com.fenreria.sdk.RewardedVideo3AdObject;
import com.fenreria.sdk.RewardedVideo4AdObject;
import com.fenreria.sdk.RewardedVideoClickEvent;
import com.fenreria.sdk.RewardedVideoEvent;
import com.fenreria.sdk.RewardedVideoFinishEvent;
import com.fenreria.sdk.RewardVideoPlayBeginEvent;
import com.fenreria.sdk.StatsManager;
import com.fenreria.sdk.VideoPlayerView;
import com.fenreria.sdk.BaseVideoPlayerView;
import com.fenreria.sdk.WebViewAdView;
import com.fenreria.sdk.VastVideoAdObject;
import com.fenreria.sdk.WebVideoAdObject;
import com.fenreria.sdk.CustomTabsHelper;
import com.fenreria.sdk.config.InterstitialConfig;
import com.fenreria.sdk.core.AdClickHandler;
import com.fenreria.sdk.core.SdkConfig;
import com.fenreria.sdk.core.SettingsProvider;
import com.fenreria.sdk.core.TrackerManager;
import com.fenreria.sdk.core.videoad.VideoAdLauncher;
import com.fenreria.sdk.core.widget.RoundImageView;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the prepared listener for the player view and as the single click handler for every
 * tappable view, including popup views, telling them apart by view id or by reference.
 */
public class SspRewardVideoShowActivity extends Activity implements MediaPlayer.OnPreparedListener, View.OnClickListener {
    public static final String TAG = SspRewardVideoShowActivity.class.getSimpleName();

    /**
     * createIntent never sets this key or KEY_INTERSTITIAL, so onCreate reads null and false for
     * them unless the caller adds them to the intent itself.
     */
    private static final String KEY_UNITID = "extra.unitid";
    private static final String KEY_VIDEO_URL = "extra.video.url";
    private static final String KEY_VIDEO_PATH = "extra.video.path";
    private static final String KEY_COVERIMG = "extra.coverimg.url";
    private static final String KEY_TIMECOUNT = "extra.timecount";
    private static final String KEY_ADDATA = "extra.ad.data";
    private static final String KEY_INTERSTITIAL = "extra.interstitial";
    /**
     * Holds the show scene that createIntent receives; it is passed into the play-begin, finish
     * and area-click analytics events.
     */
    private static final String KEY_FROM_WHERE = "extra.from";

    /**
     * Compared with popLocation from the play rule; on a match, the type 3 and type 4 end popups
     * move their content to the bottom with a 32 dp margin.
     */
    private static final String POPUP_FORM_BOTTOM = "bottom";

    /**
     * Assigned once in onCreate to one of three BaseVideoPlayerView subclasses; the rest of the
     * activity uses only the shared base-class API.
     */
    BaseVideoPlayerView videoPlayer;

    ProgressBar loadProgress;

    /**
     * Created lazily by showWebPage and only for RewardedVideo201AdObject content; onDestroy
     * detaches and destroys it.
     */
    private WebPagePopup webView;

    /**
     * Selects the interstitial play rule and the interstitial countdown text, and when true it
     * suppresses every StatsManager analytics event this activity sends.
     */
    boolean interstitial = false;
    private String unitId;
    String videoUrl;
    private String videoPath;
    private String coverImgUrl;

    /**
     * Passed to CountdownTimer as its length; the on-screen label shows that timer's total seconds
     * minus the ticks elapsed.
     */
    int timeCount;
    AdData adData;
    AdObject adContent;
    /**
     * Player position seen at the previous countdown tick; an equal reading on the next tick is
     * treated as a stall and shows the loading spinner.
     */
    int lastPosition = 0;

    /**
     * Set only by the completion listener; when true, the progress source returns -1, the back key
     * is allowed, and finish skips the partial-play reports.
     */
    boolean completed; // 是否已看完整个视频。
    private boolean muted = false;
    /**
     * Makes sure the RewardVideoPlayBeginEvent is uploaded at most once, even if rendering start
     * is reported again.
     */
    boolean reported;
    /**
     * Makes sure the RewardedVideoFinishEvent is uploaded at most once, although showEndState can
     * be reached by several paths.
     */
    private boolean exposureReported;
    /**
     * Set by handleAdClick; finish reads it to decide whether to report no_click_exit, and onStart
     * reads it to close a type 201 ad.
     */
    private boolean clicked = false;

    private ProgressTracker progressTracker;

    String from;
    /**
     * Last progress in milliseconds delivered by the tracker; finish uses it to choose the 5 s, 10
     * s or 15 s partial-play report.
     */
    long playPosition;
    /**
     * Wall-clock milliseconds at the first rendering start; it stays 0 if the video never
     * rendered, so every play-seconds value computed from it is then 0.
     */
    long startTime;
    ProgressBar playProgress;
    /**
     * Milliseconds of playback before the close button is revealed; -1 means no rule applied, and
     * then progress never reveals it. A rule delay of 5 seconds gives 5000, so the button appears
     * on the first tick whose progress is at least 5000.
     */
    long showDelay = -1L;
    /**
     * Null until the first rendering start and again after completion or showEndState, which is
     * why every use of it is null-checked.
     */
    CountdownTimer countdown;
    /**
     * Defaults to true; a rule can set it to false so that tapping the end-popup background only
     * reports the click and does not open the ad.
     */
    private boolean closable = true;
    /**
     * Set when the countdown finishes; it gates the jump icon's skip action and the back key.
     */
    boolean canSkip;
    private String popLocation = null;

    /**
     * Set by the start popups so that a repeated rendering-start event does not rebuild the start
     * banner.
     */
    boolean bannerShown;
    /**
     * Set by the mid-play popups; once true, the progress listener stops posting new mid-play
     * popups.
     */
    boolean endPopupShown;
    View containerView;
    ImageView coverImage;
    TextView timerText;
    ImageView closeButton;
    ImageView jumpIcon;
    ImageView muteIcon;
    ImageView closeIcon;
    View feedbackView;

    /**
     * Becomes true at the first rendering start and is returned to the caller from finish as
     * extra.isshow.
     */
    boolean shown;
    /**
     * Tracks whether the activity is between onPause and onResume, so a rendering start that
     * arrives while in the background pauses the player instead of starting the countdown.
     */
    boolean paused;
    /**
     * Set in onDestroy so that the delayed timeout and the asynchronous cover-image callback do
     * nothing after teardown.
     */
    private boolean destroyed;

    /**
     * Only one popup is shown at a time; every show method dismisses and clears this before
     * building its own.
     */
    private PopupWindow popupWindow;
    /**
     * These pulse the end popup's action button; they are cancelled by the popup's close icon and
     * in onDestroy.
     */
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;
    /**
     * Filled asynchronously by loadRewardChoices; it stays null if the request fails or has not
     * returned, and then the feedback tap does nothing.
     */
    private RewardChoice[] rewardChoices;
    /**
     * List from the play rule; null when no rule applies. For the video area, null counts as an ad
     * area, and for the end-popup content, null also allows opening the ad.
     */
    private List<String> nonAdAreas;

    /**
     * Packs the launch extras read by onCreate; adData must be Parcelable for putExtra, and
     * onCreate later casts it to AdvertData.
     */
    public static Intent createIntent(Context context, String videoUrl, String videoPath, String coverImgUrl, int timeCount, AdData adData, String showScene) {
        Intent intent = new Intent(context, SspRewardVideoShowActivity.class);
        intent.putExtra(KEY_VIDEO_URL, videoUrl);
        intent.putExtra(KEY_VIDEO_PATH, videoPath);
        intent.putExtra(KEY_COVERIMG, coverImgUrl);
        intent.putExtra(KEY_TIMECOUNT, timeCount);
        intent.putExtra(KEY_ADDATA, adData);
        intent.putExtra(KEY_FROM_WHERE, showScene);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenreria_layout_ssprewardvideo);
        unitId = getIntent().getStringExtra(KEY_UNITID);
        videoUrl = getIntent().getStringExtra(KEY_VIDEO_URL);
        videoPath = getIntent().getStringExtra(KEY_VIDEO_PATH);
        coverImgUrl = getIntent().getStringExtra(KEY_COVERIMG);
        timeCount = getIntent().getIntExtra(KEY_TIMECOUNT, 0);
        adData = getIntent().getParcelableExtra(KEY_ADDATA);
        from = getIntent().getStringExtra(KEY_FROM_WHERE);
        interstitial = getIntent().getBooleanExtra(KEY_INTERSTITIAL, false);

        // An activity launched without a local video path is asked to close right away.
        if (TextUtils.isEmpty(videoPath)) {
            finish();
        }

        containerView = findViewById(R.id.container);
        // The tag is read back in onClick and reported as the click area when the plain background
        // is tapped.
        containerView.setTag(RewardedVideoEvent.ClickArea.ALL);
        containerView.setOnClickListener(this);
        playProgress = findViewById(R.id.play_progress);
        loadProgress = findViewById(R.id.load_progress);
        coverImage = findViewById(R.id.cover_img);
        coverImage.setOnClickListener(this);

        feedbackView = findViewById(R.id.feedback);
        feedbackView.setOnClickListener(this);

        timerText = findViewById(R.id.timer_tv);

        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        closeIcon = findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(this);
        jumpIcon = findViewById(R.id.jump_icon);
        muteIcon = findViewById(R.id.mute_icon);
        muteIcon.setOnClickListener(this);

        // Fall back to the end state if playback has not started after 20 seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                // Because && binds tighter than ||, this reads as "no player, or (position below 1
                // and not completed)"; with a null player the end state is shown whether or not
                // completed is set.
                if (videoPlayer == null || videoPlayer.getCurrentPosition() < 1 && !completed) {
                    showEndState();
                }
            }
        }, 20000);

        // The ad object's runtime type decides the player view, the start, mid and end popups, and
        // which clicks also send RewardedVideoClickEvent.
        adContent = ((AdvertData) adData).getAdObject();

        FrameLayout videoContainer = findViewById(R.id.video_view_container);
        videoContainer.setOnClickListener(this);

        // VAST content resolves its media source from the registry by tag, web video content gets
        // a WebView-based player, and any other type uses the plain VideoPlayerView.
        if (adContent instanceof VastVideoAdObject) {
            AdAsset.Vast vast = ((VastVideoAdObject) adContent).getVast();
            AdDataSource dataSource = MediaSourceRegistry.getInstance().resolve(vast.getVastTag());
            videoPlayer = new AdVideoView(this, videoUrl, videoPath, dataSource);
        } else if (adContent instanceof WebVideoAdObject) {
            videoPlayer = new WebViewAdView(this, adData, videoUrl);
        } else {
            videoPlayer = new VideoPlayerView(this, videoUrl, videoPath);
        }
        videoContainer.addView(videoPlayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Must run after videoPlayer is assigned, because it registers this activity and the
        // listeners on that instance.
        bindPlayerListeners();

        // For an http or https link with open type 0, the custom tab is warmed up early so that a
        // later click opens faster.
        AdvertData ad = (AdvertData) adData;
        if (ad != null && ad.getAdObject() != null && ad.getAdObject().getLink() != null) {
            String url = ad.getAdObject().getLink().getUrl();
            int openType = ad.getAdObject().getLink().getOpenType();
            if (!TextUtils.isEmpty(url) && openType == 0) {
                if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                    CustomTabsHelper.getInstance(this).prepareUrl(this, ad.getAdObject().getLink().getUrl());
                }
            }
        }

        // The interstitial or rewarded rule is chosen by the launch flag; if the config is
        // missing, rule stays null and the field defaults (no non-ad areas, no close delay,
        // closable, default popup location) remain.
        InterstitialConfig.AdPlayRule rule = null;
        if (interstitial) {
            if (SdkConfig.getInstance().interstitialConfig != null) {
                rule = SdkConfig.getInstance().interstitialConfig.getInterstitialRule();
            }
        } else {
            if (SdkConfig.getInstance().interstitialConfig != null) {
                rule = SdkConfig.getInstance().interstitialConfig.getRewardedRule();
            }
        }

        // Every value below is looked up per style id, so the same rule can behave differently for
        // different creative styles.
        if (rule != null && rule.getPlayConfig() != null) {
            String playStyle = ((AdvertData) adData).getStyleId();

            String[] areas = rule.getNonAdAreas(playStyle);
            if (areas != null) {
                nonAdAreas = Arrays.asList(areas);
            }
            // Converts the configured seconds to milliseconds so it can be compared directly with
            // the tracker's progress.
            showDelay = rule.getDelaySeconds(playStyle) * 1000L;
            closable = rule.isClosable(playStyle);
            popLocation = rule.getPopLocation(playStyle);
        }

        // The feedback button is shown only when the user has closed enough videos early and the
        // feedback has been shown fewer times than the cap. With a minimum of 3 and a maximum of
        // 2, it appears once the close count reaches 3, and only on the first two such launches. A
        // null limit rule gives 0 and 0, and the count check 0 < 0 is never true.
        if (rule != null && rule.getLimitConfig() != null) {
            InterstitialConfig.AdPlayRule.AdLimitConfig.LimitRule limitRule = rule.getLimitConfig().getLimitRule();
            int playCount = getClosePlayCount();
            int feedbackShowCount = getFeedbackShowCount();

            int minPlayLimit = limitRule != null ? limitRule.getMinValue() : 0;
            int maxFeedbackLimit = limitRule != null ? limitRule.getMaxValue() : 0;
            if (playCount >= minPlayLimit && feedbackShowCount < maxFeedbackLimit) {
                feedbackView.setVisibility(View.VISIBLE);
                // The count goes up when the button is displayed, not when it is tapped, so the
                // cap limits how often it is shown.
                incrementFeedbackShowCount();
                loadRewardChoices();
            }
        }
    }

    /**
     * Wires rendering info, errors, seek completion and playback completion to the activity; all
     * of these lead into the shared end-state and reporting paths.
     */
    private void bindPlayerListeners() {
        videoPlayer.setOnPreparedListener(this);
        videoPlayer.setOnInfoListener(new MediaInfoListener(this));

        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "onError what = " + what);
                // The tracker is released before the end state so that polling stops reading a
                // player that has failed.
                if (progressTracker != null) {
                    progressTracker.release();
                }
                showEndState();
                // The host app is told about the failure with a playback-error code and the
                // player's what value.
                VideoAdLauncher.broadcastShowError(getApplicationContext(), adData, videoUrl, RewardAdError.VIDEO_PLAYBACK_ERROR, "show error: " + what);
                return false;
            }
        });
        videoPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Playback resumes automatically after any seek finishes.
                videoPlayer.start();
            }
        });
        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The flag is set first so the progress source starts returning -1 and finish
                // skips the partial-play reports.
                completed = true;
                if (countdown != null) {
                    countdown.pause();
                }
                VideoAdLauncher.broadcastShowCompleted(getApplicationContext(), adData, videoUrl);
                reportVideoEvent("video_play_finish");
                // The countdown is cleared before showEndState so that a later onResume cannot
                // restart it.
                countdown = null;
                showEndState();
            }
        });
    }

    /**
     * Holds an explicit activity reference and reaches its package-level fields directly; one
     * instance is created per player in bindPlayerListeners.
     */
    static class MediaInfoListener implements MediaPlayer.OnInfoListener {
        private SspRewardVideoShowActivity activity;

        public MediaInfoListener(SspRewardVideoShowActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                // The start time, the countdown, the start banner and the begin event are guarded
                // against a repeated rendering start; the impression trackers, the showed
                // broadcast and the video_play_begin report are not.
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                    activity.loadProgress.setVisibility(View.GONE);
                    // The mute icon is offered only for players backed by MediaPlayer.
                    if (activity.videoPlayer.usesMediaPlayer()) {
                        activity.muteIcon.setVisibility(View.VISIBLE);
                    }
                    activity.coverImage.setVisibility(View.GONE);
                    // Only the first rendering start sets startTime, so every play-seconds value
                    // is measured from when the first frame appeared.
                    if (activity.startTime < 1) {
                        activity.startTime = System.currentTimeMillis();
                    }
                    activity.shown = true;
                    VideoAdLauncher.broadcastShowed(activity.getApplicationContext(), activity.adData, activity.videoUrl);
                    activity.reportVideoEvent("video_play_begin");
                    if (activity.countdown == null) {
                        activity.countdown = new CountdownTimer(activity.timeCount, new CountdownListener(activity));
                    }
                    // If rendering starts while the activity is paused, the player is paused and
                    // the countdown is left for onResume to start.
                    if (activity.paused) {
                        activity.videoPlayer.pause();
                    } else {
                        activity.countdown.start();
                    }

                    AdvertData.AdImpTracker[] imps = ((AdvertData) activity.adData).getImpTrackers();
                    if (imps != null) {
                        for (AdvertData.AdImpTracker imp : imps) {
                            if (imp.getUrls() != null) {
                                TrackerManager.getInstance().track(imp.getUrls());
                            }
                        }
                    }

                    // Types 1 and 2 get their own start banners, while types 3 and 4 both get the
                    // text bar built from title text and button text; any type already showing a
                    // start banner is skipped.
                    if (activity.adContent instanceof RewardedVideo1AdObject && !activity.bannerShown) {
                        activity.showBannerPopup((RewardedVideo1AdObject) activity.adContent);
                    }
                    if (activity.adContent instanceof RewardedVideo2AdObject && !activity.bannerShown) {
                        activity.showFbBannerPopup((RewardedVideo2AdObject) activity.adContent);
                    }
                    if (activity.adContent instanceof RewardedVideo3AdObject && !activity.bannerShown) {
                        RewardedVideo3AdObject item = (RewardedVideo3AdObject) activity.adContent;
                        String title = item.getTitle() != null ? item.getTitle().getText() : "";
                        String button = item.getButton() != null ? item.getButton().getText() : "";
                        activity.showTextPopup(title, button);
                    }
                    if (activity.adContent instanceof RewardedVideo4AdObject && !activity.bannerShown) {
                        RewardedVideo4AdObject item = (RewardedVideo4AdObject) activity.adContent;
                        String title = item.getTitle() != null ? item.getTitle().getText() : "";
                        String button = item.getButton() != null ? item.getButton().getText() : "";
                        activity.showTextPopup(title, button);
                    }
                    // A type 201 ad loads its popup link in the web page overlay; showWebPage
                    // builds that overlay only on its first call.
                    if (activity.adContent instanceof RewardedVideo201AdObject) {
                        RewardedVideo201AdObject item = (RewardedVideo201AdObject) activity.adContent;
                        activity.showWebPage(item.getPopupLink());
                    }

                    // Sent once per activity, and only for rewarded ads.
                    if (!activity.reported) {
                        activity.reported = true;
                        if (!activity.interstitial) {
                            RewardVideoPlayBeginEvent event = new RewardVideoPlayBeginEvent("ssp",
                                    ((AdvertData) activity.adData).getCrid(),
                                    activity.from,
                                    ((AdvertData) activity.adData).getSid());
                            StatsManager.uploadEvents(new AnalyticsEvent[]{event});
                        }
                    }
                    break;
                }
                // This error code arriving as an info event is treated as fatal, so playback jumps
                // straight to the end state.
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: {
                    activity.loadProgress.setVisibility(View.GONE);
                    activity.showEndState();
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                    activity.loadProgress.setVisibility(View.VISIBLE);
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                    activity.coverImage.setVisibility(View.GONE);
                    activity.loadProgress.setVisibility(View.GONE);
                    break;
                }
                default: {
                    break;
                }
            }
            // Reports every info code as handled, including the ones that fall into the default
            // branch.
            return true;
        }
    }

    /**
     * onTick keeps the remaining-time label current; onFinished unlocks skipping.
     */
    static class CountdownListener implements CountdownTimer.CountdownCallback {
        private SspRewardVideoShowActivity activity;

        public CountdownListener(SspRewardVideoShowActivity activity) {
            this.activity = activity;
        }

        /**
         * Called once per countdown tick; it hides the close and jump icons and shows the
         * remaining time, for example 18 when the total is 30 and 12 ticks have elapsed.
         */
        @Override
        public void onTick(int elapsed) {
            if (activity.videoPlayer == null) {
                return;
            }
            // An unchanged position since the last tick means playback is stalled.
            if (activity.lastPosition == activity.videoPlayer.getCurrentPosition()) {
                activity.loadProgress.setVisibility(View.VISIBLE);
            } else {
                activity.loadProgress.setVisibility(View.GONE);
            }
            // Updated after the comparison so that the next tick compares against this tick's
            // reading.
            activity.lastPosition = activity.videoPlayer.getCurrentPosition();
            activity.closeIcon.setVisibility(View.GONE);
            activity.jumpIcon.setVisibility(View.GONE);
            activity.timerText.setVisibility(View.VISIBLE);
            // Interstitial and rewarded ads use different string resources for the same
            // remaining-seconds value.
            if (activity.interstitial) {
                activity.timerText.setText(activity.getResources().getString(R.string.fenreria_interstitial_time_tips,
                        activity.countdown.getTotalSeconds() - elapsed));
            } else {
                activity.timerText.setText(activity.getResources().getString(R.string.fenreria_rewardedvideo_time_tips,
                        activity.countdown.getTotalSeconds() - elapsed));
            }
        }

        @Override
        public void onFinished() {
            // After this, the jump icon and the back key can end playback early.
            activity.canSkip = true;
            activity.feedbackView.setVisibility(View.GONE);
            activity.timerText.setVisibility(View.GONE);
            activity.closeButton.setVisibility(View.GONE);
            activity.jumpIcon.setVisibility(View.VISIBLE);
            activity.jumpIcon.setOnClickListener(activity);
            if (activity.videoPlayer != null) {
                // The player is notified that the required watch time has been reached.
                activity.videoPlayer.complete();
            }
        }
    }

    /**
     * Does nothing without ad data. Otherwise it marks the session clicked, opens the ad, fires
     * click trackers, reports the click to the player and broadcasts. clicked suppresses the no_click_exit report and
     * makes a type 201 ad finish on return in onStart.
     */
    private void handleAdClick() {
        if (adData != null) {
            clicked = true;
            // WebViewAdView players do not open the link through AdClickHandler; the trackers, the
            // player click and the broadcast still run.
            if (!(videoPlayer instanceof WebViewAdView)) {
                AdClickHandler.openAdClick(this, adData);
            }
            String[] clicks = ((AdvertData) adData).getClickTrackers();
            if (clicks != null) {
                TrackerManager.getInstance().track(clicks);
            }

            // The player is told about every click so it can forward it.
            videoPlayer.click();
            VideoAdLauncher.broadcastClick(getApplicationContext(), adData, videoUrl);
        }
    }

    /**
     * Shared end path for completion, errors, skipping, the 20-second timeout and the
     * non-progressive info code. It can run more than once, because each popup dismisses the
     * previous one, the finish event is guarded, and the countdown is cleared on the first call.
     */
    final void showEndState() {
        if (countdown != null) {
            countdown.pause();
        }
        countdown = null;
        closeIcon.setVisibility(View.VISIBLE);

        feedbackView.setVisibility(View.GONE);
        timerText.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        jumpIcon.setVisibility(View.GONE);
        muteIcon.setVisibility(View.GONE);
        // The listener is attached again here so the close icon works whichever path led to the
        // end state.
        closeIcon.setOnClickListener(this);

        // For players other than WebViewAdView, the player is stopped and the cover image is shown
        // in its place; WebViewAdView keeps its view on screen.
        if (!(videoPlayer instanceof WebViewAdView)) {
            releasePlayer();
            loadCoverImage();
        }

        // Type 1 shows the title, the description and a download icon; type 2 puts its title in
        // the description slot with no title and no icon; types 3 and 4 use their own full-height
        // popups; other types get no end popup.
        if (adContent instanceof RewardedVideo1AdObject) {
            RewardedVideo1AdObject item = (RewardedVideo1AdObject) adContent;
            showFinishPopup(item.getAdAvatar(), item.getTitle(), item.getDesc(), item.getButton(), true);

        } else if (adContent instanceof RewardedVideo2AdObject) {
            RewardedVideo2AdObject item = (RewardedVideo2AdObject) adContent;
            showFinishPopup(item.getAdAvatar(), null, item.getTitle(), item.getButton(), false);

        } else if (adContent instanceof RewardedVideo3AdObject) {
            RewardedVideo3AdObject item = (RewardedVideo3AdObject) adContent;
            showEndPopup2(item);

        } else if (adContent instanceof RewardedVideo4AdObject) {
            RewardedVideo4AdObject item = (RewardedVideo4AdObject) adContent;
            showEndPopup3(item);
        }

        // Play seconds use integer division, so a startTime of 1000 and a current time of 31500
        // report 30; a video that never rendered reports 0.
        if (!exposureReported) {
            exposureReported = true;
            if (!interstitial) {
                long playSeconds = 0;
                if (startTime > 0) {
                    playSeconds = (System.currentTimeMillis() - startTime) / 1000;
                }
                RewardedVideoFinishEvent event = new RewardedVideoFinishEvent("ssp",
                        ((AdvertData) adData).getCrid(),
                        playSeconds,
                        from,
                        ((AdvertData) adData).getSid());
                StatsManager.uploadEvents(new AnalyticsEvent[]{event});
            }
        }
    }


    /**
     * The cover view becomes visible even when the URL is invalid; only a valid URL starts the
     * asynchronous bitmap load.
     */
    private void loadCoverImage() {
        coverImage.setVisibility(View.VISIBLE);
        if (URLUtil.isValidUrl(coverImgUrl)) {
            ManagerFactory.createManager(getApplicationContext()).asBitmap().load(coverImgUrl).into(imageCallback).start();
        }
    }

    /**
     * On a loaded bitmap, fires the impression trackers, hides the player and sizes the cover to
     * the screen width at the bitmap's aspect ratio, capped at the screen height. A 1280×720
     * bitmap on a 1080×2340 screen gives a height of 607; a 720×1600 bitmap on a 1080×1920 screen
     * computes 2400, which is clamped to 1920.
     */
    private final Callback<Bitmap> imageCallback = new Callback<Bitmap>() {
        @Override
        public void onSuccess(Bitmap result) {
            if (result != null) {
                if (adData == null) {
                    return;
                }

                // The load can finish after onDestroy, when the views and the ad must not be
                // touched.
                if (destroyed) {
                    return;
                }

                // Tracks: imp trackers
                AdvertData.AdImpTracker[] imps = ((AdvertData) adData).getImpTrackers();
                if (imps != null) {
                    for (AdvertData.AdImpTracker imp : imps) {
                        if (imp.getUrls() != null) {
                            TrackerManager.getInstance().track(imp.getUrls());
                        }
                    }
                }

                if (videoPlayer != null) {
                    videoPlayer.setVisibility(View.GONE);
                }

                if (coverImage != null && result.getWidth() > 0 && result.getHeight() > 0) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
                    float placeRatio = (float) result.getHeight() / result.getWidth();
                    params.width = getResources().getDisplayMetrics().widthPixels;
                    int height = (int) (placeRatio * params.width);
                    if (height > getResources().getDisplayMetrics().heightPixels) {
                        height = getResources().getDisplayMetrics().heightPixels;
                    }
                    params.height = height;
                    coverImage.setImageBitmap(result);
                }
            }
        }

        @Override
        public void onFailure() {
        }
    };

    /**
     * A maximum of 10000 lets the bar show progress in hundredths of a percent; the tracker exists
     * only once onPrepared has created it.
     */
    private void startProgressTracking() {
        if (playProgress != null) {
            playProgress.setVisibility(View.VISIBLE);
            playProgress.setMax(10000);
        }
        if (progressTracker != null) {
            progressTracker.startTimer(new PlaybackProgressListener(this));
        }
    }

    /**
     * Bridges the tracker to the activity; returning -1 from either getter makes the tracker skip
     * that tick.
     */
    static class PlaybackProgressListener implements ProgressTracker.ProgressSource {
        private SspRewardVideoShowActivity activity;

        public PlaybackProgressListener(SspRewardVideoShowActivity activity) {
            this.activity = activity;
        }

        @Override
        public long getCurrentPosition() {
            // After completion, polling stops producing progress, so the bar, the close button and
            // the mid-play popups stay as they were.
            if (activity.completed) {
                return -1;
            }
            // Any exception from the player, for example after it has been stopped, becomes -1 so
            // that the tick is simply skipped.
            try {
                return activity.videoPlayer != null ? activity.videoPlayer.getCurrentPosition() : -1;
            } catch (Exception e) {
                return -1;
            }
        }

        @Override
        public long getDuration() {
            if (activity.completed) {
                return -1;
            }
            try {
                return activity.videoPlayer != null ? activity.videoPlayer.getDuration() : -1;
            } catch (Exception e) {
                return -1;
            }
        }

        @Override
        public void onProgress(long progress, long total) {
            if (activity.playProgress != null) {
                activity.runOnUiThread(() -> {
                    activity.playProgress.setVisibility(View.VISIBLE);
                    activity.playProgress.setProgress((int) (progress * 10000L / total));
                });
            }
            // Reveals the close button once progress reaches the configured delay; the visibility
            // check avoids posting on every later tick.
            if (activity.showDelay >= 0 && progress >= activity.showDelay
                    && activity.closeButton != null && activity.closeButton.getVisibility() != View.VISIBLE) {
                activity.runOnUiThread(() -> activity.closeButton.setVisibility(View.VISIBLE));
            }
            // This player call and the playPosition update run on the timer thread, not on the UI
            // thread.
            activity.videoPlayer.onProgress(progress, total);
            activity.playPosition = progress;
            if (activity.endPopupShown) {
                return;
            }
            // Mid-play popups: after 2s for type 1, after 5s for types 3 and 4.
            if (progress > 2000) {
                if (activity.adContent instanceof RewardedVideo1AdObject) {
                    activity.containerView.post(() -> activity.showMidBannerPopup((RewardedVideo1AdObject) activity.adContent));
                }
                if (progress > 5000) {
                    if (activity.adContent instanceof RewardedVideo3AdObject) {
                        activity.containerView.post(() -> activity.showMidPopup2((RewardedVideo3AdObject) activity.adContent));
                    } else if (activity.adContent instanceof RewardedVideo4AdObject) {
                        activity.containerView.post(() -> activity.showMidPopup3((RewardedVideo4AdObject) activity.adContent));
                    }
                }
            }
        }
    }

    /**
     * Only builds the window; callers must call showAtLocation. The margin in dp is subtracted
     * once from the screen width, so 32 dp at density 3 turns 1080 px into 984 px. The window is
     * not focusable, so key events such as back still reach the activity.
     */
    private void showPopupWindow(View popView, int margin, int height) {
        int width = DisplayUtils.getScreenWidth(this);
        if (margin > 0) {
            width = DisplayUtils.getScreenWidth(this) - DisplayUtils.dpToPx(this, margin);
        }
        popupWindow = new PopupWindow(popView, width, height);
        popupWindow.setAnimationStyle(R.style.fenreria_pop_form_bottom_animation);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setTouchInterceptor(touchInterceptor);
    }

    /**
     * Consumes touches outside the popup so they do not reach it, and lets every other touch
     * through.
     */
    private View.OnTouchListener touchInterceptor = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                return true;
            }
            return false;
        }
    };

    /**
     * Start banner for type 1 content; its tags let onClick report the banner and its button as
     * separate click areas.
     */
    private void showBannerPopup(RewardedVideo1AdObject item) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        View popView = LayoutInflater.from(this).inflate(R.layout.fenreria_rewardvideo_start_pop1, null);
        popView.setTag(RewardedVideoEvent.ClickArea.BBANNER);
        popView.setOnClickListener(this);
        LinearLayout downBtnLin = (LinearLayout) popView.findViewById(R.id.down_btn_lin_start);
        downBtnLin.setTag(RewardedVideoEvent.ClickArea.BBANNERBUTTON);
        downBtnLin.setOnClickListener(this);

        RoundImageView appIcon = (RoundImageView) popView.findViewById(R.id.app_icon);
        TextView titleTv = (TextView) popView.findViewById(R.id.title_tv);
        TextView descTv = (TextView) popView.findViewById(R.id.desc_tv);
        TextView downBtnTv = (TextView) popView.findViewById(R.id.down_btn);
        downBtnTv.setTag(RewardedVideoEvent.ClickArea.BBANNERBUTTON);
        downBtnTv.setOnClickListener(this);
        appIcon.setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        if (item.getAdAvatar() != null) {
            ManagerFactory.createManager(getApplicationContext()).load(item.getAdAvatar().getImage()).into(appIcon);
        }
        if (item.getTitle() != null) {
            titleTv.setText(item.getTitle().getText());
        } else {
            titleTv.setVisibility(View.GONE);
        }
        if (item.getDesc() != null) {
            descTv.setText(item.getDesc().getText());
        }

        if (item.getButton() != null) {
            downBtnTv.setText(item.getButton().getText());
        }

        showPopupWindow(popView, 32, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAtLocation(containerView, Gravity.BOTTOM, 0, 0);
        bannerShown = true;
    }

    /**
     * Start banner for type 2 content; unlike the type 1 banner, only the text button is wired as
     * a button area.
     */
    private void showFbBannerPopup(RewardedVideo2AdObject item) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        View popView = LayoutInflater.from(this).inflate(R.layout.fenreria_rewardvideo_start_pop2, null);
        popView.setTag(RewardedVideoEvent.ClickArea.FBBANNER);
        popView.setOnClickListener(this);

        RoundImageView appIcon = (RoundImageView) popView.findViewById(R.id.app_icon);
        TextView titleTv = (TextView) popView.findViewById(R.id.title_tv);
        TextView descTv = (TextView) popView.findViewById(R.id.desc_tv);
        TextView downBtnTv = (TextView) popView.findViewById(R.id.down_btn);
        downBtnTv.setTag(RewardedVideoEvent.ClickArea.FBBANNERBUTTON);
        downBtnTv.setOnClickListener(this);
        appIcon.setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        if (item.getAdAvatar() != null) {
            ManagerFactory.createManager(getApplicationContext()).load(item.getAdAvatar().getImage()).into(appIcon);
        }
        if (item.getTitle() != null) {
            titleTv.setText(item.getTitle().getText());
        } else {
            titleTv.setVisibility(View.GONE);
        }
        if (item.getDesc() != null) {
            descTv.setText(item.getDesc().getText());
        }

        if (item.getButton() != null) {
            downBtnTv.setText(item.getButton().getText());
        }

        showPopupWindow(popView, 32, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAtLocation(containerView, Gravity.BOTTOM, 0, 0);
        bannerShown = true;
    }

    /**
     * Mid-play banner for type 1 content, shown after 2 seconds of progress; a missing description
     * hides its row, and endPopupShown stops further reposting.
     */
    private void showMidBannerPopup(RewardedVideo1AdObject item) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        View popView = LayoutInflater.from(this).inflate(R.layout.fenreria_rewardvideo_mid_pop, null);
        popView.setTag(RewardedVideoEvent.ClickArea.FBBANNER);
        popView.setOnClickListener(this);
        LinearLayout contentLayout = (LinearLayout) popView.findViewById(R.id.pop_c);
        contentLayout.setBackgroundResource(R.drawable.fenreria_bg_rewardvideo_pop2);

        LinearLayout downBtnLin = (LinearLayout) popView.findViewById(R.id.down_btn_lin_start);
        downBtnLin.setTag(RewardedVideoEvent.ClickArea.BBANNERBUTTON);
        downBtnLin.setOnClickListener(this);

        RoundImageView appIcon = (RoundImageView) popView.findViewById(R.id.app_icon);
        TextView titleTv = (TextView) popView.findViewById(R.id.title_tv);
        TextView descTv = (TextView) popView.findViewById(R.id.desc_tv);
        TextView downBtnTv = (TextView) popView.findViewById(R.id.down_btn);
        downBtnTv.setTag(RewardedVideoEvent.ClickArea.FBBANNERBUTTON);
        downBtnTv.setOnClickListener(this);
        appIcon.setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        if (item.getAdAvatar() != null) {
            ManagerFactory.createManager(getApplicationContext()).load(item.getAdAvatar().getImage()).into(appIcon);
        }
        if (item.getTitle() != null) {
            titleTv.setText(item.getTitle().getText());
        } else {
            titleTv.setVisibility(View.GONE);
        }
        if (item.getDesc() != null) {
            descTv.setText(item.getDesc().getText());
        } else {
            descTv.setVisibility(View.GONE);
        }

        if (item.getButton() != null) {
            downBtnTv.setText(item.getButton().getText());
        }

        showPopupWindow(popView, 32, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAtLocation(containerView, Gravity.BOTTOM, 0, 0);
        endPopupShown = true;
    }

    /**
     * Shows a slim bottom bar whose second argument becomes the button label. It is used as the
     * start popup for types 3 and 4 and as the collapsed form of their mid-play popups.
     */
    final void showTextPopup(String title, String desc) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        View popView = LayoutInflater.from(this).inflate(R.layout.fenreria_rewardvideo_start_pop3, null);
        popView.setOnClickListener(this);

        TextView titleTv = (TextView) popView.findViewById(R.id.title_tv);
        TextView downBtnTv = (TextView) popView.findViewById(R.id.down_btn);
        downBtnTv.setTag(RewardedVideoEvent.ClickArea.FBBANNERBUTTON);
        downBtnTv.setOnClickListener(this);

        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
        }

        if (!TextUtils.isEmpty(desc)) {
            downBtnTv.setText(desc);
        }

        showPopupWindow(popView, 0, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAtLocation(containerView, Gravity.BOTTOM, 0, 0);
        bannerShown = true;

    }

    /**
     * Mid-play popup for type 3 content; its close icon collapses it into the text bar, and
     * because endPopupShown is already true, the progress listener does not reopen it.
     */
    private void showMidPopup2(RewardedVideo3AdObject item) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        View popView = LayoutInflater.from(this).inflate(R.layout.fenreria_rewardvideo_mid_pop2, null);
        popView.setOnClickListener(this);

        RoundImageView appIcon = (RoundImageView) popView.findViewById(R.id.app_icon);
        TextView titleTv = (TextView) popView.findViewById(R.id.title_tv);
        TextView downBtnTv = (TextView) popView.findViewById(R.id.down_btn);
        downBtnTv.setTag(RewardedVideoEvent.ClickArea.FBBANNERBUTTON);
        downBtnTv.setOnClickListener(this);
        popView.findViewById(R.id.type11_mid_close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = null, desc = null;
                if (item.getTitle() != null) {
                    title = item.getTitle().getText();
                }
                if (item.getButton() != null) {
                    desc = item.getButton().getText();
                }
                showTextPopup(title, desc);
            }
        });
        appIcon.setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        if (item.getAdAvatar() != null) {
            ManagerFactory.createManager(getApplicationContext()).load(item.getAdAvatar().getImage()).into(appIcon);
        }
        if (item.getTitle() != null) {
            titleTv.setText(item.getTitle().getText());
        } else {
            titleTv.setVisibility(View.GONE);
        }


        if (item.getButton() != null) {
            downBtnTv.setText(item.getButton().getText());
        }

        showPopupWindow(popView, 32, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAtLocation(containerView, Gravity.BOTTOM, 0, 0);
        endPopupShown = true;
    }

    /**
     * Mid-play popup for type 4 content, shown at full screen width without a margin; its close
     * icon collapses it into the same text bar.
     */
    private void showMidPopup3(RewardedVideo4AdObject item) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        View popView = LayoutInflater.from(this).inflate(R.layout.fenreria_rewardvideo_mid_pop3, null);
        popView.setOnClickListener(this);

        RoundImageView appIcon = (RoundImageView) popView.findViewById(R.id.app_icon);
        TextView titleTv = (TextView) popView.findViewById(R.id.title_tv);
        TextView descTv = (TextView) popView.findViewById(R.id.dec_tv);
        TextView downBtnTv = (TextView) popView.findViewById(R.id.down_btn);
        downBtnTv.setTag(RewardedVideoEvent.ClickArea.FBBANNERBUTTON);
        downBtnTv.setOnClickListener(this);
        popView.findViewById(R.id.type12_mid_close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = null, desc = null;
                if (item.getTitle() != null) {
                    title = item.getTitle().getText();
                }
                if (item.getButton() != null) {
                    desc = item.getButton().getText();
                }
                showTextPopup(title, desc);
            }
        });
        appIcon.setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        if (item.getAdAvatar() != null) {
            ManagerFactory.createManager(getApplicationContext()).load(item.getAdAvatar().getImage()).into(appIcon);
        }
        if (item.getTitle() != null) {
            titleTv.setText(item.getTitle().getText());
        } else {
            titleTv.setVisibility(View.GONE);
        }

        if (item.getDesc() != null) {
            descTv.setText(item.getDesc().getText());
        } else {
            descTv.setVisibility(View.GONE);
        }

        if (item.getButton() != null) {
            downBtnTv.setText(item.getButton().getText());
        }

        showPopupWindow(popView, 0, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAtLocation(containerView, Gravity.BOTTOM, 0, 0);
        endPopupShown = true;
    }

    /**
     * Full-height end popup for type 3 content; the activity's close icon is hidden because the
     * popup's own close icon cancels the pulse and finishes the activity.
     */
    private void showEndPopup2(RewardedVideo3AdObject item) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        closeIcon.setVisibility(View.GONE);

        View popView = LayoutInflater.from(this).inflate(R.layout.fenreria_rewardvideo_end_pop2, null);
        View popContentView = popView.findViewById(R.id.type11or12_pop_c);
        popView.findViewById(R.id.type11or12_pop_bg).setOnClickListener(this);
        popView.findViewById(R.id.type11or12_pop_c).setOnClickListener(this);

        RoundImageView appIcon = (RoundImageView) popView.findViewById(R.id.app_icon);
        TextView titleTv = (TextView) popView.findViewById(R.id.title_tv);
        TextView descTv = (TextView) popView.findViewById(R.id.desc_tv);
        TextView downBtnTv = (TextView) popView.findViewById(R.id.down_btn);
        downBtnTv.setTag(RewardedVideoEvent.ClickArea.FBBANNERBUTTON);
        downBtnTv.setOnClickListener(this);
        // With a bottom location, the content sits at the bottom center, 32 dp above the edge,
        // instead of at its layout position.
        if (POPUP_FORM_BOTTOM.equals(popLocation)) {
            ((FrameLayout.LayoutParams) popContentView.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.CENTER;
            ((FrameLayout.LayoutParams) popContentView.getLayoutParams()).bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        }

        // The animators are cancelled before dismissing so they stop driving the button of a view
        // that is being removed.
        popView.findViewById(R.id.type12_mid_close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scaleXAnimator != null) {
                    scaleXAnimator.cancel();
                    scaleXAnimator = null;
                }

                if (scaleYAnimator != null) {
                    scaleYAnimator.cancel();
                    scaleYAnimator = null;
                }
                popupWindow.dismiss();
                popupWindow = null;
                finish();
            }
        });

        appIcon.setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        if (item.getAdAvatar() != null) {
            ManagerFactory.createManager(getApplicationContext()).load(item.getAdAvatar().getImage()).into(appIcon);
        }
        if (item.getTitle() != null) {
            titleTv.setText(item.getTitle().getText());
        } else {
            titleTv.setVisibility(View.GONE);
        }

        if (item.getDesc() != null) {
            descTv.setText(item.getDesc().getText());
        }

        if (item.getButton() != null) {
            downBtnTv.setText(item.getButton().getText());
        }

        // The button shrinks to 70 % and back once per second; a repeat count of -1 means the
        // pulse runs until cancelled.
        scaleXAnimator = ObjectAnimator.ofFloat(downBtnTv, "scaleX", 1, 0.7f, 1);
        scaleYAnimator = ObjectAnimator.ofFloat(downBtnTv, "scaleY", 1, 0.7f, 1);
        scaleXAnimator.setInterpolator(new LinearInterpolator());
        scaleXAnimator.setRepeatCount(-1);
        scaleXAnimator.setDuration(1000);

        scaleYAnimator.setRepeatCount(-1);
        scaleYAnimator.setDuration(1000);
        scaleYAnimator.setInterpolator(new LinearInterpolator());
        scaleXAnimator.start();
        scaleYAnimator.start();

        showPopupWindow(popView, 0, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(containerView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Type 4 counterpart of showEndPopup2, with the same close, pulse and bottom-location
     * handling, except that the window is anchored at the center.
     */
    private void showEndPopup3(RewardedVideo4AdObject item) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        closeIcon.setVisibility(View.GONE);

        View popView = LayoutInflater.from(this).inflate(R.layout.fenreria_rewardvideo_end_pop3, null);
        View popContentView = popView.findViewById(R.id.type11or12_pop_c);

        popView.findViewById(R.id.type11or12_pop_bg).setOnClickListener(this);
        popView.findViewById(R.id.type11or12_pop_c).setOnClickListener(this);

        RoundImageView appIcon = (RoundImageView) popView.findViewById(R.id.app_icon);
        TextView titleTv = (TextView) popView.findViewById(R.id.title_tv);
        TextView descTv = (TextView) popView.findViewById(R.id.desc_tv);
        TextView downBtnTv = (TextView) popView.findViewById(R.id.down_btn);
        downBtnTv.setTag(RewardedVideoEvent.ClickArea.FBBANNERBUTTON);
        downBtnTv.setOnClickListener(this);

        if (POPUP_FORM_BOTTOM.equals(popLocation)) {
            ((FrameLayout.LayoutParams) popContentView.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.CENTER;
            ((FrameLayout.LayoutParams) popContentView.getLayoutParams()).bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        }

        popView.findViewById(R.id.type12_mid_close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scaleXAnimator != null) {
                    scaleXAnimator.cancel();
                    scaleXAnimator = null;
                }

                if (scaleYAnimator != null) {
                    scaleYAnimator.cancel();
                    scaleYAnimator = null;
                }
                popupWindow.dismiss();
                popupWindow = null;
                finish();
            }
        });

        appIcon.setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        if (item.getAdAvatar() != null) {
            ManagerFactory.createManager(getApplicationContext()).load(item.getAdAvatar().getImage()).into(appIcon);
        }
        if (item.getTitle() != null) {
            titleTv.setText(item.getTitle().getText());
        } else {
            titleTv.setVisibility(View.GONE);
        }

        if (item.getDesc() != null) {
            descTv.setText(item.getDesc().getText());
        }

        if (item.getButton() != null) {
            downBtnTv.setText(item.getButton().getText());
        }

        scaleXAnimator = ObjectAnimator.ofFloat(downBtnTv, "scaleX", 1, 0.7f, 1);
        scaleYAnimator = ObjectAnimator.ofFloat(downBtnTv, "scaleY", 1, 0.7f, 1);
        scaleXAnimator.setInterpolator(new LinearInterpolator());
        scaleXAnimator.setRepeatCount(-1);
        scaleXAnimator.setDuration(1000);

        scaleYAnimator.setRepeatCount(-1);
        scaleYAnimator.setDuration(1000);
        scaleYAnimator.setInterpolator(new LinearInterpolator());
        scaleXAnimator.start();
        scaleYAnimator.start();

        showPopupWindow(popView, 0, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(containerView, Gravity.CENTER, 0, 0);
    }


    /**
     * Builds the end popup for types 1 and 2; any null asset leaves its default text, except a
     * null title, which hides the title row.
     */
    private void showFinishPopup(AdAsset.Icon icon, AdAsset.Text title, AdAsset.Text desc, AdAsset.Button button, boolean isShowDownIcon) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        View popView = LayoutInflater.from(this).inflate(R.layout.fenreria_rewardvideo_end_pop, null);
        popView.setTag(RewardedVideoEvent.ClickArea.FINISHBANNER);
        popView.setOnClickListener(this);

        LinearLayout downBtnLin = (LinearLayout) popView.findViewById(R.id.down_btn_lin_start);
        downBtnLin.setTag(RewardedVideoEvent.ClickArea.BBANNERBUTTON);
        downBtnLin.setOnClickListener(this);

        RoundImageView appIcon = (RoundImageView) popView.findViewById(R.id.app_icon);
        TextView titleTv = (TextView) popView.findViewById(R.id.title_tv);
        TextView descTv = (TextView) popView.findViewById(R.id.desc_tv);
        TextView downBtnTv = (TextView) popView.findViewById(R.id.down_btn);
        downBtnTv.setTag(RewardedVideoEvent.ClickArea.FINISHBANNERBUTTON);
        downBtnTv.setOnClickListener(this);

        appIcon.setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        if (icon != null) {
            ManagerFactory.createManager(getApplicationContext()).load(icon.getImage()).into(appIcon);
        }
        if (title != null) {
            titleTv.setText(title.getText());
        } else {
            titleTv.setVisibility(View.GONE);
        }


        if (desc != null) {
            descTv.setText(desc.getText());
        }

        if (button != null) {
            downBtnTv.setText(button.getText());
        }

        // Only type 1 passes true, adding the download icon to the left of the button text.
        if (isShowDownIcon) {
            downBtnTv.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.fenreria_down_icon, 0, 0, 0);
        } else {
            downBtnTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The whole button row pulses here, while the type 3 and type 4 end popups pulse only the
        // text button.
        scaleXAnimator = ObjectAnimator.ofFloat(downBtnLin, "scaleX", 1, 0.7f, 1);
        scaleYAnimator = ObjectAnimator.ofFloat(downBtnLin, "scaleY", 1, 0.7f, 1);
        scaleXAnimator.setInterpolator(new LinearInterpolator());
        scaleXAnimator.setRepeatCount(-1);
        scaleXAnimator.setDuration(1000);

        scaleYAnimator.setRepeatCount(-1);
        scaleYAnimator.setDuration(1000);
        scaleYAnimator.setInterpolator(new LinearInterpolator());
        scaleXAnimator.start();
        scaleYAnimator.start();

        showPopupWindow(popView, 32, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAtLocation(containerView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Callbacks from the type 201 web overlay; only the action and the result hook do any work,
     * and returning false from shouldOverrideUrl lets the page handle navigation itself.
     */
    WebPagePopup.ActionListener listener = new WebPagePopup.ActionListener() {
        @Override
        public void onAction() {
            // An action from the page counts as an expected click, and it is reported before the
            // ad is opened.
            if (!interstitial) {
                long playSeconds = 0;
                if (startTime > 0) {
                    playSeconds = (System.currentTimeMillis() - startTime) / 1000;
                }
                RewardedVideoClickEvent event = new RewardedVideoClickEvent(RewardedVideoClickEvent.ExpectationType.EXPECTED,
                        "ssp",
                        playSeconds,
                        ((AdvertData) adData).getCrid(),
                        ((AdvertData) adData).getSid());
                StatsManager.uploadEvents(new AnalyticsEvent[]{event});
            }
            handleAdClick();
        }

        @Override
        public JsonObject createResult() {
            // Serializes the ad data for the page; any serialization failure returns null instead
            // of throwing into the web layer.
            try {
                return AdSerializer.gson.toJsonTree(adData).getAsJsonObject();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onUrlOverridden() {

        }

        @Override
        public void onMarketOpened() {

        }

        @Override
        public void onPageStart(boolean mainPage) {

        }

        @Override
        public void onPageCommit(boolean mainPage) {

        }

        @Override
        public void onPageFinish(boolean mainPage) {

        }

        @Override
        public void onReceivedTitle(String title) {

        }

        @Override
        public boolean shouldOverrideUrl(WebView view, String url) {
            return false;
        }

        @Override
        public void onReceiveError(boolean mainPage, int errorCode, String description, String failingUrl) {

        }
    };

    /**
     * Builds the web overlay only on the first call, with a transparent background and default
     * caching; later calls only make the container visible again.
     */
    private void showWebPage(AdAsset.Link link) {
        FrameLayout webViewContainer = (FrameLayout) findViewById(R.id.webview_container);
        webViewContainer.setVisibility(View.VISIBLE);

        if (webView == null) {
            webView = new WebPagePopup(this);
            webViewContainer.addView(webView);
            webView.setActionListener(listener);
            webView.setVisibility(View.VISIBLE);
            webView.setInitPending();

            webView.setBackgroundColor(Color.TRANSPARENT);
            {
                android.webkit.WebSettings settings = webView.getSettings();
                settings.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
            }
            webView.attach(this, null, null);
            this.webView.startLoad(link.getLink());
        }
    }

    /**
     * Asks the user to confirm an early close. The width is the screen width minus 45 dp on each
     * side, capped at 320 dp; at density 3 on a 1080 px screen that gives min(810, 960) = 810. The
     * size is applied after show because the dialog window's attributes are copied from the window
     * that show produced.
     */
    private void showCloseDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.fenreria_dialog_close_rewards, null);

        final Dialog dialog = new Dialog(SspRewardVideoShowActivity.this);
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());
        int x_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
        int max_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
        lp.width = Math.min(dialog.getContext().getResources().getDisplayMetrics().widthPixels - x_margin * 2, max_width);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        view.findViewById(R.id.close).setOnClickListener(closeView -> {
            // Counts an early close; the feedback gate in onCreate compares this count with the
            // rule's minimum on later launches.
            incrementClosePlayCount();
            videoPlayer.onHide();
            dialog.cancel();
            finish();
        });

        // Continuing only dismisses the dialog; this code does not pause or resume the player.
        view.findViewById(R.id.btn_continue).setOnClickListener(cancelView -> dialog.dismiss());
    }

    /**
     * Shows a list dialog with the loaded choices, and does nothing if none have arrived yet; a
     * tap uploads the chosen identifier and its title.
     */
    private void showRewardChoices() {
        if (rewardChoices == null || rewardChoices.length == 0) {
            return;
        }

        final String[] titles = new String[rewardChoices.length];
        for (int i = 0, len = rewardChoices.length; i < len; i++) {
            titles[i] = rewardChoices[i].getTitle();
        }

        new AlertDialog.Builder(this).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RewardChoiceEvent event = new RewardChoiceEvent(
                        unitId,
                        ((AdvertData) adData).getCrid(),
                        ((AdvertData) adData).getSid(),
                        rewardChoices[which].getIdentify(),
                        titles[which]);
                StatsManager.uploadEvents(new AnalyticsEvent[]{event});
            }
        }).show();

    }

    /**
     * Failures are ignored, which leaves rewardChoices null so that the feedback tap shows
     * nothing.
     */
    private void loadRewardChoices() {
        RewardedVideoApi.requestFeedbackList(new LoadCallback<RewardChoice[]>() {
            @Override
            public void onSuccess(RewardChoice[] result) {
                rewardChoices = result;
            }

            @Override
            public void onError(int code, String error, String msg) {

            }
        });
    }

    /**
     * The tracker is created only once; starting playback here and then polling it is what drives
     * progress, the close delay and the mid-play popups.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (progressTracker == null) {
            progressTracker = new ProgressTracker();
        }
        mp.start();
        startProgressTracking();
    }

    /**
     * Dispatches by view id for the layout and popup views, and by reference for the close button
     * and the feedback view.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.close_icon) {
            videoPlayer.onClose();
            finish();
        } else if (id == R.id.cover_img) {
            handleAdClick();
            if (adContent instanceof RewardedVideo3AdObject || adContent instanceof RewardedVideo4AdObject) {
                if (!interstitial) {
                    long playSeconds = 0;
                    if (startTime > 0) {
                        playSeconds = (System.currentTimeMillis() - startTime) / 1000;
                    }
                    RewardedVideoClickEvent event = new RewardedVideoClickEvent(RewardedVideoClickEvent.ExpectationType.NON_EXPECTED,
                            "ssp",
                            playSeconds,
                            ((AdvertData) adData).getCrid(),
                            ((AdvertData) adData).getSid());
                    StatsManager.uploadEvents(new AnalyticsEvent[]{event});
                }
            }
        } else if (id == R.id.video_view_container) {
            // Taps are ignored until playback has passed position 1. They open the ad when no area
            // list is set or when the list contains v2_non_ad_area, and types 3 and 4 report the
            // tap either way.
            if (videoPlayer != null && videoPlayer.getCurrentPosition() > 1) {
                if (nonAdAreas == null || nonAdAreas.contains("v2_non_ad_area")) {
                    handleAdClick();
                }
                if (adContent instanceof RewardedVideo3AdObject || adContent instanceof RewardedVideo4AdObject) {
                    if (!interstitial) {
                        long playSeconds = 0;
                        if (startTime > 0) {
                            playSeconds = (System.currentTimeMillis() - startTime) / 1000;
                        }
                        RewardedVideoClickEvent event = new RewardedVideoClickEvent(RewardedVideoClickEvent.ExpectationType.NON_EXPECTED,
                                "ssp",
                                playSeconds,
                                ((AdvertData) adData).getCrid(),
                                ((AdvertData) adData).getSid());
                        StatsManager.uploadEvents(new AnalyticsEvent[]{event});
                    }
                }
            }
        } else if (id == R.id.jump_icon) {
            // Skipping works only after the countdown has finished; the player is told it is
            // hidden before the end state releases it.
            if (canSkip) {
                videoPlayer.onHide();
                showEndState();
            }
        } else if (id == R.id.mute_icon) {
            // Toggles the player's mute state and swaps the icon; the flag mirrors what the
            // activity last requested.
            if (muted) {
                if (videoPlayer != null) {
                    videoPlayer.unmute();
                }
                muteIcon.setImageResource(R.mipmap.fenreria_ic_mute_on);
                muted = false;
            } else {
                if (videoPlayer != null) {
                    videoPlayer.mute();
                }
                muteIcon.setImageResource(R.mipmap.fenreria_ic_mute_off);
                muted = true;
            }
        } else if (id == R.id.down_btn || id == R.id.down_btn_lin_start) {
            handleAdClick();
            if (!interstitial) {
                long playSeconds = 0;
                if (startTime > 0) {
                    playSeconds = (System.currentTimeMillis() - startTime) / 1000;
                }
                RewardedVideoEvent.ClickArea area = (RewardedVideoEvent.ClickArea) v.getTag();
                RewardedVideoEvent event = new RewardedVideoEvent(area,
                        "ssp",
                        playSeconds,
                        ((AdvertData) adData).getCrid(),
                        from,
                        ((AdvertData) adData).getSid());
                StatsManager.uploadEvents(new AnalyticsEvent[]{event});
            }
        } else if (id == R.id.container || id == R.id.pop_c) {
            if (!interstitial) {
                long playSeconds = 0;
                if (startTime > 0) {
                    playSeconds = (System.currentTimeMillis() - startTime) / 1000;
                }
                RewardedVideoEvent.ClickArea area = (RewardedVideoEvent.ClickArea) v.getTag();
                RewardedVideoEvent event = new RewardedVideoEvent(area,
                        "ssp",
                        playSeconds,
                        ((AdvertData) adData).getCrid(),
                        from,
                        ((AdvertData) adData).getSid());
                StatsManager.uploadEvents(new AnalyticsEvent[]{event});
            }
        } else if (id == R.id.type11or12_pop_bg) {
            if (!interstitial) {
                long playSeconds = 0;
                if (startTime > 0) {
                    playSeconds = (System.currentTimeMillis() - startTime) / 1000;
                }
                RewardedVideoClickEvent event = new RewardedVideoClickEvent(RewardedVideoClickEvent.ExpectationType.EXPECTED,
                        "ssp",
                        playSeconds,
                        ((AdvertData) adData).getCrid(),
                        ((AdvertData) adData).getSid());
                StatsManager.uploadEvents(new AnalyticsEvent[]{event});
            }
            if (!closable) {
                return;
            }
            handleAdClick();
        } else if (id == R.id.type11or12_pop_c) {
            if (!interstitial) {
                long playSeconds = 0;
                if (startTime > 0) {
                    playSeconds = (System.currentTimeMillis() - startTime) / 1000;
                }
                RewardedVideoClickEvent event = new RewardedVideoClickEvent(RewardedVideoClickEvent.ExpectationType.EXPECTED,
                        "ssp",
                        playSeconds,
                        ((AdvertData) adData).getCrid(),
                        ((AdvertData) adData).getSid());
                StatsManager.uploadEvents(new AnalyticsEvent[]{event});
            }
            if (nonAdAreas != null && !nonAdAreas.contains("v2_ad_area")) {
                return;
            }
            handleAdClick();
        } else if (v == closeButton) {
            showCloseDialog();
            return;
        } else if (v == feedbackView) {
            showRewardChoices();
        }
    }

    /**
     * Back is swallowed until the video has completed or the countdown has finished.
     */
    @Override
    public void onBackPressed() {
        if (completed || canSkip) {
            finish();
        }
    }

    /**
     * Returns extra.iscompleted and extra.isshow to the caller, broadcasts the close, and reports
     * only the highest partial-play bucket reached: a playPosition of 12000 sends video_play_10s
     * and nothing else.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("extra.iscompleted", completed);
        data.putExtra("extra.isshow", shown);
        setResult(RESULT_OK, data);
        if (adData != null) {
            VideoAdLauncher.broadcastClose(getApplicationContext(), adData, videoUrl);
        }
        if (!completed) {
            if (playPosition >= 15000) {
                reportVideoEvent("video_play_15s");
            } else if (playPosition >= 10000) {
                reportVideoEvent("video_play_10s");
            } else if (playPosition >= 5000) {
                reportVideoEvent("video_play_5s");
            }
        }

        // Every exit without an ad click is reported, whether or not the video completed.
        if (!clicked) {
            reportVideoEvent("no_click_exit");
        }
        super.finish();
    }

    /**
     * Sends a tracking GET for the ad's click id and the event name; the built-in host is used
     * unless SettingsProvider resolves a replacement for it.
     */
    private void reportVideoEvent(String eventName) {
        String host = "report.adserver.example";
        String resolved = SettingsProvider.getInstance().resolveHost("https://" + host);
        if (resolved != null) {
            host = resolved;
        }
        String url = String.format("https://%s/advert/report?click_id=%s&event=%s", host, ((AdvertData) adData).getClickId(), eventName);
        TrackerManager.getInstance().track(new String[]{url});
    }

    /**
     * Called from showEndState and onDestroy, so it can run twice; clearing the tracker makes the
     * second call stop only the player.
     */
    public void releasePlayer() {
        videoPlayer.stop();
        if (progressTracker != null) {
            progressTracker.stopTimer();
            progressTracker = null;
        }
    }

    /**
     * A type 201 ad closes when the user returns to it after clicking.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (adContent instanceof RewardedVideo201AdObject && clicked) {
            finish();
        }
    }

    /**
     * Restarts the countdown after a pause; if the countdown is still null, the rendering-start
     * handler starts it later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        videoPlayer.onResume();
        if (countdown != null) {
            countdown.start();
        }
    }

    /**
     * Stops the countdown while the activity is in the background so the required watch time does
     * not run out unseen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        videoPlayer.onPause();
        if (countdown != null) {
            countdown.stop();
        }
    }

    /**
     * Teardown order: mark the activity destroyed, release the player and tracker, cancel the
     * animators, dismiss the popup, then detach and destroy the web overlay.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        releasePlayer();
        if (scaleXAnimator != null) {
            scaleXAnimator.cancel();
            scaleXAnimator = null;
        }

        if (scaleYAnimator != null) {
            scaleYAnimator.cancel();
            scaleYAnimator = null;
        }

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        if (webView != null) {
            // The web view is removed from its parent and has JavaScript turned off before it is
            // destroyed.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.getSettings().setJavaScriptEnabled(false);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Polls a ProgressSource on an RxJava interval timer and forwards only ticks with a
     * non-negative position and a positive duration.
     */
    public static class ProgressTracker {

        public interface ProgressSource {
            long getCurrentPosition();

            long getDuration();

            void onProgress(long progress, long total);
        }

        private Disposable timer;
        private ProgressSource progressSource;

        public void stopTimer() {
            // Disposing the subscription ends the interval; the null assignment lets startTimer
            // begin a fresh one.
            if (timer != null && !timer.isDisposed()) {
                timer.dispose();
                timer = null;
            }
        }

        /**
         * The source is stored before the old timer is stopped, so one tracker never runs two
         * subscriptions at once.
         */
        public void startTimer(ProgressSource progressSource) {
            this.progressSource = progressSource;
            stopTimer();
            // The first tick comes 90 ms after start and then one every 90 ms, on the scheduler
            // that Observable.interval uses by default, not on the UI thread.
            timer = Observable.interval(90, 90, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            if (ProgressTracker.this.progressSource != null) {
                                long progress = ProgressTracker.this.progressSource.getCurrentPosition();
                                long total = ProgressTracker.this.progressSource.getDuration();
                                if (progress < 0 || total <= 0) {
                                    return;
                                }
                                ProgressTracker.this.progressSource.onProgress(progress, total);
                            }
                        }
                    });
        }

        /**
         * Clearing the source makes any later tick a no-op even before the subscription is
         * disposed.
         */
        public void release() {
            this.progressSource = null;
            stopTimer();
        }
    }

    /**
     * Stored in preferences so the count survives across activity launches; it is read only by the
     * feedback gate in onCreate.
     */
    private int getClosePlayCount() {
        return PrefsUtils.getInt(this, "rewards_close_playing_count", 0);
    }

    private void incrementClosePlayCount() {
        int count = getClosePlayCount();
        count++;
        PrefsUtils.putInt(this, "rewards_close_playing_count", count);
    }

    /**
     * Preference-backed count of how many times the feedback button has been displayed, compared
     * with the rule's maximum.
     */
    private int getFeedbackShowCount() {
        return PrefsUtils.getInt(this, "rewards_feedback_show_count", 0);
    }

    private void incrementFeedbackShowCount() {
        int count = getFeedbackShowCount();
        count++;
        PrefsUtils.putInt(this, "rewards_feedback_show_count", count);
    }
}
