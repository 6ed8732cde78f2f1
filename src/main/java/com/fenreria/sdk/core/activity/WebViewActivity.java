/*
 * Shows a web page configured entirely by intent extras: the link, an optional title, and flags
 * for trust, fullscreen, title bar, progress bar, status bar style, a pinned close button, offline
 * HTML and cache mode. onCreate reads the extras, styles the window, builds an AdWebView inside
 * the layout's frame, wires the buttons and page callbacks, and only then starts loading. Back
 * steps through the web history before it leaves, while the close button and a market open leave
 * directly. The activity's lifecycle callbacks are forwarded to the web view, which is removed and
 * destroyed in onDestroy.
 */
package com.fenreria.sdk.core.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenreria.sdk.AdWebView;
import com.fenreria.sdk.BaseAdWebView;
import com.fenreria.sdk.DisplayUtils;
import com.fenreria.sdk.NavigationBarUtils;
import com.fenreria.sdk.NetworkChecker;
import com.fenreria.sdk.R;
import com.fenreria.sdk.StatusBarUtils;
import com.fenreria.sdk.WebLevelManager;

public class WebViewActivity extends BaseActivity {
    private String link;
    private AdWebView webContainer;
    private View errorView;
    private View loadingView;
    private String title;
    private TextView titleView;
    private ImageButton closeButton;
    /**
     * When true the close button stays visible; otherwise it shows only while the page has history
     * to go back to.
     */
    private boolean pinClose = false;

    /**
     * Sets only link and trusted, so the remaining extras take the defaults read in onCreate and
     * both the title bar and the progress bar are shown.
     */
    public static Intent createIntent(Context context, String link, boolean trusted) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("link", link);
        intent.putExtra("trusted", trusted);
        return intent;
    }

    /**
     * With fullscreen false this builds the same intent as createIntent; true also hides the title
     * bar.
     */
    public static Intent createFullscreenIntent(Context context, String link, boolean trusted, boolean fullscreen) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("link", link);
        intent.putExtra("trusted", trusted);
        if (fullscreen) {
            intent.putExtra("fullscreen", true);
            intent.putExtra("show_titlebar", false);
        }
        return intent;
    }

    /**
     * Calls the base back handling, which skips this class's override that would step back through
     * the web history.
     */
    private void closeActivity() {
        super.onBackPressed();
    }

    private void bindListeners() {
        // The back button walks the web history first, unlike the close button, which leaves the
        // activity at once.
        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.super.onBackPressed();
            }
        });
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the error view reloads only when the network is available; otherwise it
                // does nothing.
                if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                    webContainer.reload();
                }
            }
        });
        errorView.findViewById(R.id.btn_net_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNetworkSettings(WebViewActivity.this);
            }
        });
        webContainer.setOnActionListener(new AdWebView.WebEventListenerBase() {
            @Override
            public boolean shouldOverrideUrl(WebView view, String url) {
                return false;
            }


            @Override
            public void onPageStart(boolean isMainFrame) {
                if (!pinClose) {
                    // Checked again at the start and finish of each page, because the history
                    // changes as the user navigates.
                    closeButton.setVisibility(webContainer.canGoBack() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onPageCommit(boolean isMainFrame) {
                // The loading view is hidden at whichever of commit, finish or error comes first;
                // later hides have no further effect.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinish(boolean isMainFrame) {
                if (!pinClose) {
                    closeButton.setVisibility(webContainer.canGoBack() ? View.VISIBLE : View.GONE);
                }

                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceiveError(boolean isMainFrame, int errorCode, String description, String failingUrl) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onMarketOpened() {
                // Closes the activity when the web view reports onMarketOpened.
                WebViewActivity.this.closeActivity();
            }

            @Override
            public void onReceivedTitle(String title) {
                // A title from the extras wins; the page title is used only when none was given,
                // and a null page title becomes an empty one.
                if (TextUtils.isEmpty(WebViewActivity.this.title)) {
                    setTitle(TextUtils.isEmpty(title) ? "" : title);
                }
            }

            @Override
            public void onUrlOverridden() {

            }
        });
    }


    /**
     * Opens system settings in a new task, because the context passed in need not be an activity.
     * API 14 and later get the general settings screen; older releases name the wireless settings
     * class directly.
     */
    public static void openNetworkSettings(Context context) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 14) {
            intent = new Intent(Settings.ACTION_SETTINGS);
        } else {
            intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenreria_activity_webview);
        Intent intent = getIntent();

        // Only link and title are strings. Missing flags mean not trusted, not fullscreen, title
        // bar and progress bar shown, no pinned close button and no offline HTML.
        link = intent.getStringExtra("link");
        title = intent.getStringExtra("title");
        boolean trusted = intent.getBooleanExtra("trusted", false);
        boolean fullscreen = intent.getBooleanExtra("fullscreen", false);

        boolean showTitlebar = intent.getBooleanExtra("show_titlebar", true);
        boolean showProgressbar = intent.getBooleanExtra("show_progressbar", true);
        boolean statusbarLight= intent.getBooleanExtra("statusbar_light", false);
        pinClose = intent.getBooleanExtra("pin_close", false);
        boolean isOfflineHtml = intent.getBooleanExtra("offline_html", false);

        // Fullscreen hides the status bar and, from API 28, lets the content extend into a
        // short-edge display cutout.
        if (fullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 28) {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }

        // The helper receives the inverse of statusbar_light. The bar colour below follows the
        // same flag: false gives a white bar on API 23 and later, true gives a black one.
        StatusBarUtils.setLightStatusBar(this, !statusbarLight);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (fullscreen) {
                // A transparent status bar in fullscreen lets the page draw behind it.
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                if (Build.VERSION.SDK_INT >= 23) {
                    getWindow().setStatusBarColor(statusbarLight ? Color.BLACK : Color.WHITE);
                }
            }
        }


        titleView = findViewById(R.id.tv_title);
        closeButton = findViewById(R.id.btn_close);
        ProgressBar progressBar = findViewById(R.id.progress);
        FrameLayout content = findViewById(R.id.framelayout);
        // The web view is built in code and inserted at index 0, so any views already in the frame
        // stay drawn above it.
        webContainer = new AdWebView(this);
        content.addView(webContainer, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (isOfflineHtml) {
            // Applied before attach and before any load, and only when offline_html is set.
            webContainer.setInitPending();
        }

        errorView = findViewById(R.id.webview_error);
        errorView.setVisibility(View.GONE);
        loadingView = findViewById(R.id.loading_progress);

        if (Build.VERSION.SDK_INT == 19) {
            findViewById(R.id.coordinator_layout).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // setTitle is overridden to write to titleView, so it can only run after titleView has
        // been found.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        } else {
            setTitle("");
        }
        if (pinClose) {
            closeButton.setVisibility(View.VISIBLE);
        }
        // A hidden progress bar is passed to attach as null.
        if (!showProgressbar) {
            progressBar.setVisibility(View.GONE);
            progressBar = null;
        }

        webContainer.attach(this, errorView, progressBar);

        // The extra changes caching only when present: a positive value uses LOAD_DEFAULT, 0
        // disables the cache, and a negative value leaves the mode unchanged.
        if (getIntent().hasExtra("cache")) {
            int cacheTime = getIntent().getIntExtra("cache", 0);
            if (cacheTime > 0) {
                webContainer.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else if (cacheTime == 0 ){
                webContainer.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
        }
        webContainer.setBackgroundColor(Color.TRANSPARENT);

        bindListeners();

        // Without a title bar the frame gets an explicit height: the screen height, minus the
        // navigation bar when one exists, plus the status bar height on Samsung devices with a
        // cutout in fullscreen. Example: a 2400 px screen with a 126 px navigation bar gives 2274
        // px.
        if (!showTitlebar) {
            findViewById(R.id.toobar).setVisibility(View.GONE);

            // layout size
            int[] screenSize = DisplayUtils.getScreenSize(this);
            int windowHeight = screenSize[1];
            if (NavigationBarUtils.hasNavigationBar(this)) {
                String barH = "navigation_bar_height";
                // Looks up the system dimension by its name in the android package.
                windowHeight -= getResources().getDimensionPixelSize(getResources().getIdentifier(barH, "dimen", "android"));
            }
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer != null) {
                // Lower-cased so the manufacturer check ignores case; a null manufacturer never
                // matches.
                manufacturer = manufacturer.toLowerCase();
            }

            if (TextUtils.equals(manufacturer, "samsung") && DisplayUtils.hasDisplayCutout(this) && fullscreen) {
                windowHeight += StatusBarUtils.getStatusBarHeight(this);
            }

            content.getLayoutParams().height = windowHeight;
        }

        if (fullscreen) {
            // Lets the content lay out behind the status bar while keeping insets stable.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        if (trusted) {
            // The link is registered before loading starts, so its level already applies to the
            // first load.
            WebLevelManager.getInstance().addUrlLevel(link, 1L);
        }

        webContainer.startLoad(link);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        titleView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        titleView.setText(title);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history and closes the activity only when there is nothing
        // left to go back to.
        if (webContainer.canGoBack()) {
            webContainer.goBack();
        } else {
            closeActivity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle callback is passed on to the web view after the base call.
        webContainer.notifyForeground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webContainer.notifyAppear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webContainer.notifyDisappear();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webContainer.notifyBackground();
    }



    @Override
    protected void onDestroy() {
        // The web view is removed from its parent, its JavaScript is turned off and its child
        // views are dropped before it is destroyed.
        ViewParent parent = webContainer.getParent();
        if ((parent instanceof ViewGroup)) {
            ((ViewGroup) parent).removeView(webContainer);
        }

        webContainer.getSettings().setJavaScriptEnabled(false);
        webContainer.removeAllViews();
        webContainer.destroy();
        webContainer = null;

        super.onDestroy();
    }
}
