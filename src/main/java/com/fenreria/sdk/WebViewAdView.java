/*
 * Shows a web ad in an AdWebView behind the same player interface as the video views, so callers
 * drive it with MediaPlayer-style listeners. Page events before the first commit or finish are
 * reported as info codes for buffering start, rendering start or buffering end, and errors as
 * error callbacks, always with a null player. After the page has loaded, the first touch or the
 * first navigation to a non-network URL records a click through trackers and a broadcast, once per
 * view. Most playback methods do nothing; stop destroys the web view.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenreria.sdk.core.TrackerManager;
import com.fenreria.sdk.core.videoad.VideoAdLauncher;

public class WebViewAdView extends BaseVideoPlayerView {

    private AdWebView webView;
    private AdData adObject;
    private View networkErrorView;

    /**
     * Set by the first page commit or finish; it gates the load callbacks and click handling.
     */
    private boolean loaded = false;
    /**
     * Set after the first click is reported, so openAd runs at most once.
     */
    private boolean interacted = false;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnCompletionListener completionListener;
    /**
     * Counts getCurrentPosition calls; it is not a time.
     */
    private int positionCounter;
    private String url;

    public WebViewAdView(Context context, AdData adData, String url) {
        super(context);
        this.adObject = adData;
        this.url = url;

        networkErrorView = LayoutInflater.from(context).inflate(
                R.layout.fenreria_webview_network_error, this, false);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(networkErrorView, lp);

        this.webView = new AdWebView(context);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 puts the web view first, so the error view, added earlier, is drawn above it.
        addView(this.webView, 0, params);


        networkErrorView.setVisibility(GONE);
        // The context must be an Activity, or this cast throws.
        this.webView.attach((Activity) context, networkErrorView, null);

        this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Color 0 is transparent.
        this.webView.setBackgroundColor(0);

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Only links that are not http or https count, and only after load and before any
                // click; returning the default lets the web view handle the URL.
                if (!URLUtil.isNetworkUrl(url) && loaded && !interacted) {
                    openAd();
                    interacted = true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }
        });
        this.webView.startLoad(url);
        bindListeners();
    }

    private void bindListeners() {
        networkErrorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads only when a network is available; otherwise the tap does nothing.
                if (NetworkChecker.isNetworkAvailable(view.getContext())) {
                    webView.reload();
                }
            }
        });

        networkErrorView.findViewById(R.id.btn_net_setting).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openNetworkSettings(v.getContext());
            }
        });

        this.webView.setOnActionListener(new AdWebView.WebEventListenerBase() {
            @Override
            public void onReceivedTitle(String title) {

            }

            @Override
            public boolean shouldOverrideUrl(WebView webView, String url) {
                return false;
            }

            @Override
            public void onPageStart(boolean isFilteredUrl) {
                // Only before load, so later navigations do not report buffering.
                if (!loaded && infoListener != null) {
                    infoListener.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                }
            }

            @Override
            public void onPageCommit(boolean isFilteredUrl) {
                // Commit and finish both set loaded, so only whichever arrives first reports:
                // commit sends rendering start, finish sends buffering end.
                if (!loaded) {
                    loaded = true;
                    if (infoListener != null) {
                        infoListener.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                }
            }

            @Override
            public void onPageFinish(boolean isFilteredUrl) {
                if (!loaded) {
                    loaded = true;
                    if (infoListener != null) {
                        infoListener.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                    }
                }

            }

            @Override
            public void onReceiveError(boolean isFilteredUrl, int errorCode, String description, String failingUrl) {
                // The web view's error code is passed as the what argument; errors after load are
                // ignored.
                if (!loaded && errorListener != null) {
                    errorListener.onError(null, errorCode, 0);
                }
            }

            @Override
            public void onMarketOpened() {

            }

            @Override
            public void onUrlOverridden() {
            }
        });

        this.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (loaded && !interacted) {
                    openAd();
                    interacted = true;
                }
                // Returning false lets the touch still reach the web view.
                return false;
            }
        });
    }

    /**
     * On API 14 and up this opens the general settings screen; below that, the wireless settings
     * activity by explicit class name. NEW_TASK allows starting from a context that is not an
     * Activity.
     */
    public static void openNetworkSettings(Context context) {
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= 14) {
            intent = new Intent("android.settings.SETTINGS");
        } else {
            intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void openAd() {
        // adObject must be an AdvertData, or this cast throws; trackers are optional, and the
        // broadcast always follows.
        String[] clickTrackers = ((AdvertData) adObject).getClickTrackers();
        if (clickTrackers != null) {
            TrackerManager.getInstance().track(clickTrackers);
        }
        VideoAdLauncher.broadcastClick(getContext(), this.adObject, this.url);
    }


    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void start() {

    }

    @Override
    public void pause() {

    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public void stop() {
        // Detaches, disables JavaScript and destroys the web view, then clears the field so a
        // second call does nothing.
        if (webView != null) {
            ViewParent viewParent = webView.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(webView);
            }
            webView.getSettings().setJavaScriptEnabled(false);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns the count and then increments it: 0, 1, 2 on successive calls.
        return positionCounter++;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {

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

    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void onProgress(long offset, long duration) {

    }

    @Override
    public void onClose() {

    }

    @Override
    public boolean usesMediaPlayer() {
        return false;
    }

    @Override
    public void onShow() {

    }

    @Override
    public void complete() {
        // Only complete() calls the completion listener; no page event does.
        if (this.completionListener != null) {
            this.completionListener.onCompletion(null);
        }
    }

    @Override
    public void mute() {

    }

    @Override
    public void unmute() {

    }

    @Override
    public void onHide() {

    }
}
