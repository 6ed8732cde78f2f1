/*
 * A WebView that installs its own page and chrome clients, tracks the state of the page it shows
 * (current URL, failed URL, loading, first visible commit) and reports it to an OnActionListener
 * with a flag saying whether the URL matches the one given to startLoad. Clients passed to
 * setWebViewClient or setWebChromeClient are only stored, then consulted by the internal clients,
 * the page client first on each call. attach must come before startLoad or loadUrl, because it
 * builds the internal client and the settings. Script calls arrive through registerJsBridge and
 * are dispatched on the UI thread, and file chooser results come back through onActivityResult
 * with request code 101. After destroy, the destroyed flag silences the forwarding and the
 * listeners are dropped.
 */
package com.fenreria.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenreria.sdk.core.AdClickHandler;
import com.fenreria.sdk.core.activity.ActivityResultHost;
import com.fenreria.sdk.core.activity.ActivityResultListener;
import com.fenreria.sdk.core.webview.jsbridge.JsBridgeHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 广告视图 (Ad WebView)
 * <p>
 * 此类继承自原生 {@link WebView}，负责网页渲染、加载状态回调、JS 桥接以及文件选择。
 * <p>
 * <b>调用方法：</b>
 * <ul>
 * <li><b>挂载:</b> 调用 {@link #attach} 绑定 Activity、错误视图和进度条，并初始化 WebView。</li>
 * <li><b>设置监听:</b> 调用 {@link #setOnActionListener} 监听页面加载和交互事件。</li>
 * <li><b>加载内容:</b> 调用 {@link #startLoad(String)}。</li>
 * </ul>
 */
public class BaseAdWebView extends WebView implements AppWebViewClient.Listener, ActivityResultListener {

    /**
     * In every callback, isNewsUrl is UrlUtils.isSameUrl(url, newsUrl), where newsUrl is the URL
     * given to startLoad. If shouldOverrideUrl returns true, no later step of the override chain
     * runs.
     */
    public interface OnActionListener {
        boolean shouldOverrideUrl(WebView webView, String newUrl);
        void onPageStart(boolean isNewsUrl);
        void onPageCommit(boolean isNewsUrl);
        void onPageFinish(boolean isNewsUrl);
        void onReceiveError(boolean isNewsUrl, int errorCode, String description, String failingUrl);
        void onMarketOpened();
        void onReceivedTitle(String title);
        void onUrlOverridden();
    }

    /**
     * This is the client actually installed, through super.setWebChromeClient; the one given to
     * setWebChromeClient is called after it and only while not destroyed.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (progressBar != null){
                progressBar.setProgress(newProgress);
                // At 100 the bar becomes INVISIBLE, so it keeps its space, whereas onPageFinished
                // and errors set it GONE.
                if (newProgress == 100){
                    progressBar.setVisibility(INVISIBLE);
                }else {
                    progressBar.setVisibility(VISIBLE);
                }
            }
            if (!destroyed && webChromeClient != null) {
                webChromeClient.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            final String url = view.getUrl();
            // A title that contains the page URL, as a page with no title of its own may report,
            // is ignored, and neither listener hears of it.
            if (url != null && title != null && !title.contains(url)) {
                if (!destroyed) {
                    // If the failed URL still gets a title, its content is blanked and the view
                    // hidden, so the error view stays the only thing shown.
                    if (UrlUtils.isSameUrl(url, errorUrl)) {
                        view.loadUrl("javascript:document.body.innerHTML=''");
                        view.setVisibility(GONE);
                    }
                    if (actionListener != null) {
                        actionListener.onReceivedTitle(title);
                    }
                }
                if (!destroyed && webChromeClient != null) {
                    webChromeClient.onReceivedTitle(view, title);
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            filesUploadCallback = filePathCallback;
            String acceptType = "*/*";
            if (fileChooserParams.getAcceptTypes().length > 0){
                acceptType = fileChooserParams.getAcceptTypes()[0];
            }
            BaseAdWebView.this.openFileChooser(acceptType, fileChooserParams.isCaptureEnabled());
            // Returning true makes the page wait for the callback, so openFileChooser answers it
            // on every path, with no file if nothing can be started.
            return true;
        }

    };

    private final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are not done in the view. The URL is handed to an ACTION_VIEW intent; with
            // no activity the download is dropped, and a failure to start one is ignored.
            Activity activity = activityRef != null ? activityRef.get() : null;
            if (activity == null) {
                return;
            }
            if (!destroyed) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        }
    };

    private static final String TAG = BaseAdWebView.class.getSimpleName();

    protected String startOriginUrl;
    protected OnActionListener actionListener;

    private ProgressBar progressBar;
    private View errorView;
    private boolean visibleCommitted = false;
    private boolean destroyed = false;

    private String currentUrl;
    private String newsUrl;
    private String errorUrl;
    private boolean loading = false;
    private boolean newsLoaded = false;

    /**
     * Set only by setInitPending and read only in initWebView, so it has effect only if called
     * before the first attach.
     */
    private boolean initPending = false;

    /**
     * Taken from WebLevelManager for the startLoad URL and only returned by getStartWebLevel.
     */
    private long startWebLevel;

    /**
     * Stays null until attach; startLoad checks it, and loadUrl needs it.
     */
    private AppWebViewClient client;
    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;

    private ValueCallback<Uri> fileUploadCallback;
    private ValueCallback<Uri[]> filesUploadCallback;

    private WeakReference<Activity> activityRef;

    private final com.fenreria.sdk.core.webview.jsbridge.JsBridgeContext jsBridge = new com.fenreria.sdk.core.webview.jsbridge.JsBridgeContext();
    /**
     * Names of the registered bridge objects, kept so destroy can remove each one from the page.
     */
    private final Map<String, JsBridgeInterface> javascriptInterfaces = new HashMap<>();

    /**
     * Only holds the view weakly, so the object exposed to the page does not keep the view alive.
     */
    private static class JsBridgeInterface {
        private final com.fenreria.sdk.core.webview.jsbridge.JsBridgeDispatcher bridge;
        private final WeakReference<BaseAdWebView> webViewRef;

        public JsBridgeInterface(com.fenreria.sdk.core.webview.jsbridge.JsBridgeDispatcher bridge, BaseAdWebView webView) {
            this.bridge = bridge;
            webViewRef = new WeakReference<>(webView);
        }

        @JavascriptInterface
        public void jsbridge(final String data) {
            // Methods marked @JavascriptInterface run on a thread that is not the UI thread, so
            // the call is posted to the activity's UI thread; with no view or no activity left, it
            // is dropped.
            final BaseAdWebView webView = webViewRef.get();
            if (webView == null){
                return;
            }
            final Activity activity = webView.activityRef != null ? webView.activityRef.get() : null;
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // destroyed is checked again on the UI thread because destroy can run between
                    // posting and running.
                    if (!webView.destroyed && bridge != null) {
                        String url = webView.getUrl();
                        bridge.dispatch(activity, webView, url, data);
                    }
                }
            });
        }

    }

    public BaseAdWebView(Context context) {
        super(createCompatContext(context));
    }

    /**
     * Only on API 21 and 22 is the view built on a context derived with a new, empty
     * Configuration; other levels use the given context unchanged.
     */
    private static Context createCompatContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Configuration configuration = new Configuration();
            return context.createConfigurationContext(configuration);
        }
        return context;
    }

    /**
     * Needs activityRef, which attach sets just before calling this. It builds the client that all
     * page events go through and applies the settings.
     */
    private void initWebView(){
        Activity activity = activityRef.get();
        client = new AppWebViewClient(activity, this){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Order of decision: the stored page client, then the action listener, then store
                // links, then the base client. The first one that claims the URL ends the chain.
                if (!destroyed && webViewClient != null && webViewClient.shouldOverrideUrlLoading(view, url)){
                    return true;
                }
                if (actionListener != null && actionListener.shouldOverrideUrl(view, url)){
                    return true;
                }
                Pattern LINK_PATTERN = Pattern.compile("^market://details?\\S+$");
                if (LINK_PATTERN.matcher(url).find()) {
                    String packageName = "com.android.vending";
                    Activity activity = activityRef != null ? activityRef.get() : null;
                    AdClickHandler.openWithPackage(activity, packageName, url);
                    if (actionListener != null) {
                        actionListener.onMarketOpened();
                    }
                    return true;
                }
                boolean ret = super.shouldOverrideUrlLoading(view, url);
                // A URL the base client takes over before the start page has finished is reported
                // through onUrlOverridden.
                if(ret && !newsLoaded){
                    if(actionListener != null){
                        actionListener.onUrlOverridden();
                    }
                }
                // URLs that are not http or https, such as tel: links, are never loaded in the
                // view, whatever the base client returned.
                if(!URLUtil.isNetworkUrl(url)){
                    return true;
                }
                return ret;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!destroyed && webViewClient != null) {
                    webViewClient.onPageStarted(view, url, favicon);
                }
                // Each page start clears the failed URL, hides the error view and shows the page,
                // and resets visibleCommitted so the next commit is reported once.
                if (!destroyed) {
                    currentUrl = url;
                    errorUrl = null;
                    if (errorView != null) {
                        errorView.setVisibility(View.GONE);
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    view.setVisibility(View.VISIBLE);
                    visibleCommitted = false;
                    loading = true;
                    boolean isNewsUrl = UrlUtils.isSameUrl(url, newsUrl);
                    if (actionListener != null) {
                        actionListener.onPageStart(isNewsUrl);
                    }
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                if (!destroyed && webViewClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    webViewClient.onPageCommitVisible(view, url);
                }
                if (!destroyed) {
                    boolean isNewsUrl = UrlUtils.isSameUrl(url, newsUrl);
                    // onPageCommit fires at most once per page start; invalidate can fire it first
                    // and sets the same flag.
                    if (!visibleCommitted && actionListener != null) {
                        actionListener.onPageCommit(isNewsUrl);
                    }
                    visibleCommitted = true;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                if (!destroyed && webViewClient != null) {
                    webViewClient.onLoadResource(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!destroyed && webViewClient != null) {
                    webViewClient.onPageFinished(view, url);
                }
                if (!destroyed) {
                    loading = false;
                    boolean isNewsUrl = UrlUtils.isSameUrl(url, newsUrl);
                    if (actionListener != null) {
                        actionListener.onPageFinish(isNewsUrl);
                    }
                    // Once the start page has finished, URLs the base client overrides no longer
                    // trigger onUrlOverridden.
                    if (isNewsUrl){
                        newsLoaded = true;
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (!destroyed && webViewClient != null) {
                    webViewClient.onReceivedError(view, errorCode, description, failingUrl);
                }
                // This older callback counts any error with a URL. The page is blanked and hidden
                // so only the error view shows, and errorUrl stops invalidate from reporting a
                // commit.
                if (!destroyed && failingUrl != null) {
                    if (actionListener != null) {
                        boolean isNewsUrl = UrlUtils.isSameUrl(failingUrl, newsUrl);
                        actionListener.onReceiveError(isNewsUrl, errorCode, description, failingUrl);
                    }
                    errorUrl = failingUrl;
                    if (errorView != null) {
                        errorView.setVisibility(View.VISIBLE);
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    view.loadUrl("javascript:document.body.innerHTML=''");
                    view.setVisibility(View.GONE);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!destroyed && webViewClient != null) {
                    webViewClient.onReceivedError(view, request, error);
                }
                String failingUrl = request.getUrl().toString();
                // Only a failure of the URL being shown counts; for example, an image that fails
                // on a working page has a different URL and changes nothing.
                if (!destroyed && UrlUtils.isSameUrl(failingUrl, currentUrl)) {
                    boolean isNewsUrl = UrlUtils.isSameUrl(failingUrl, newsUrl);
                    if (actionListener != null) {
                        actionListener.onReceiveError(isNewsUrl, error.getErrorCode(), error.getDescription().toString(), failingUrl);
                    }
                    errorUrl = failingUrl;
                    if (errorView != null) {
                        errorView.setVisibility(View.VISIBLE);
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    view.loadUrl("javascript:document.body.innerHTML=''");
                    view.setVisibility(View.GONE);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // HTTP error responses are only forwarded; they change no state and show no error
                // view.
                if (!destroyed && webViewClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    webViewClient.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse response;
                // A non-null response from the stored client is used; otherwise the base client
                // decides.
                if (!destroyed && webViewClient != null) {
                    response = webViewClient.shouldInterceptRequest(view, request);
                    if (response != null) {
                        return response;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response;
                if (!destroyed && webViewClient != null) {
                    response = webViewClient.shouldInterceptRequest(view, url);
                    if (response != null) {
                        return response;
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }
        };

        WebSettings webSettings = getSettings();
        // Scripts, DOM storage and databases are on for ad pages. Text zoom 100 keeps text at the
        // page's own size whatever the system font scale, and from API 17 media can play without a
        // tap.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(10);
        webSettings.setTextZoom(100);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // The super setters are used because this class's own setters only store the clients.
        super.setWebViewClient(client);
        super.setWebChromeClient(chromeClient);
        super.setDownloadListener(downloadListener);
        if (initPending){
            // Only a setInitPending call made before this point switches on the client's forced
            // cache.
            client.enableForceCache();
        }
        setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * A chooser that cannot start answers the page with no file, so its file input works again.
     */
    private void openFileChooser(String acceptType, boolean capture){
        // Request code 101 ties this request to onActivityResult. Every way out either starts a
        // picker whose result comes back there, or answers at once with a cancel.
        Activity activity = activityRef.get();
        if (activity == null){
            onActivityResult(101, Activity.RESULT_CANCELED, null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Picks from the shared image collection, filtered by the accept type from
        // onShowFileChooser.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, acceptType);
        if(activity instanceof ActivityResultHost){
            try {
                ((ActivityResultHost) activity).startActivityForResult(intent, 101, this);
                return;
            }catch (Exception ignored){
            }
        }
        onActivityResult(101, Activity.RESULT_CANCELED, null);
    }

    /**
     * Nested arrays go through toJsValue again; for example, new int[]{1, 2} becomes "[1,2]", and
     * new Object[]{"a", new int[]{3}} becomes "['a',[3]]".
     */
    private static String arrayToString(Object array) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < Array.getLength(array); i++) {
            if (i > 0) {
                sb.append(",");
            }
            Object ele = Array.get(array, i);
            sb.append(toJsValue(ele));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Strings get single quotes, arrays become bracket lists, and anything else uses
     * String.valueOf: "x" gives 'x', true gives true, and null gives null.
     */
    private static String toJsValue(Object ob) {
        if (ob instanceof String) {
            return "'" + ob + "'";
        } else if (ob instanceof Object[]
                || ob instanceof boolean[]
                || ob instanceof byte[]
                || ob instanceof char[]
                || ob instanceof short[]
                || ob instanceof int[]
                || ob instanceof long[]
                || ob instanceof float[]
                || ob instanceof double[]) {
            return arrayToString(ob);
        } else {
            return String.valueOf(ob);
        }

    }

    /**
     * Can be called again to swap views, but the client is built only the first time; both views
     * are hidden until a page starts or fails.
     */
    public void attach(Activity activity, View errorView, ProgressBar progressBar) {
        this.activityRef = new WeakReference<>(activity);
        this.errorView = errorView;
        this.progressBar = progressBar;
        if (this.errorView != null) {
            this.errorView.setVisibility(View.GONE);
        }
        if (this.progressBar != null){
            this.progressBar.setVisibility(View.GONE);
        }
        if (client == null){
            initWebView();
        }
    }

    public void setInitPending(){
        initPending = true;
    }

    @Override
    public void destroy() {
        // The flag is set first, so callbacks that fire during the teardown below are ignored;
        // super.destroy runs last.
        destroyed = true;
        if (activityRef != null) {
            activityRef.clear();
        }
        if (client != null){
            client.releaseContext();
        }
        progressBar = null;
        errorView = null;
        actionListener = null;
        for(String name : javascriptInterfaces.keySet()){
            removeJavascriptInterface(name);
        }
        javascriptInterfaces.clear();
        webViewClient = null;
        super.destroy();
    }

    /**
     * A second way to detect that the page became visible: a redraw of the current URL with
     * content taller than 20 and no error counts as the commit. This covers engines that never
     * call onPageCommitVisible, which exists only from API 23.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (destroyed) {
            return;
        }
        String url = getUrl();
        if (url != null && getContentHeight() > 20 && UrlUtils.isSameUrl(url, currentUrl) && errorUrl == null) {
            // Clearing loading here lets the notify methods reach the page even if onPageFinished
            // has not arrived.
            if (!visibleCommitted) {
                loading = false;
                boolean isNewsUrl = UrlUtils.isSameUrl(url, newsUrl);
                if (actionListener != null) {
                    actionListener.onPageCommit(isNewsUrl);
                }
            }
            if (UrlUtils.isSameUrl(url, errorUrl) && getVisibility() == View.VISIBLE) {
                loadUrl("javascript:document.body.innerHTML=''");
                setVisibility(View.GONE);
            }
            if (progressBar != null && getVisibility() == VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            visibleCommitted = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A file is passed on only with RESULT_OK and data; otherwise null. Each callback is
        // answered once and then cleared, so the page's file input can be used again.
        if (requestCode == 101){
            Uri result = data != null && resultCode == Activity.RESULT_OK ? data.getData() : null;
            if (fileUploadCallback != null){
                fileUploadCallback.onReceiveValue(result);
                fileUploadCallback = null;
            }
            if (filesUploadCallback != null){
                filesUploadCallback.onReceiveValue(result != null ? new Uri[]{result} : null);
                filesUploadCallback = null;
            }
        }
    }

    /**
     * Builds a call from the function name and its arguments, using toJsValue for each; for
     * example, ("f", "a", 1, new int[]{2, 3}) becomes f('a',1,[2,3]). From API 19 it runs through
     * evaluateJavascript, and before that as a javascript: URL.
     */
    public void callJavascript(String function, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(function).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            Object ele = args[i];
            sb.append(toJsValue(ele));
        }
        sb.append(")");
        final String code = sb.toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(code, null);
        } else {
            loadUrl("javascript:" + code);
        }
    }

    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public String getStartOriginUrl(){
        return startOriginUrl;
    }

    /**
     * Needs attach first; without a client it only logs. The URL becomes both the start URL and
     * newsUrl, so later callbacks can tell whether they are about it.
     */
    public void startLoad(String url) {
        if (client == null){
            Log.e(TAG, "startLoad, WebViewClient not initialized.");
            return;
        }
        this.startOriginUrl = url;
        this.newsUrl = url;
        this.startWebLevel = WebLevelManager.getInstance().getWebLevel(url);
        loadUrl(this.newsUrl);
    }

    public void registerJsBridge(String name, JsBridgeHandler handler){
        com.fenreria.sdk.core.webview.jsbridge.JsBridgeDispatcher bridge = new com.fenreria.sdk.core.webview.jsbridge.JsBridgeDispatcher(handler, jsBridge);
        JsBridgeInterface bridgeInterface = new JsBridgeInterface(bridge, this);
        javascriptInterfaces.put(name, bridgeInterface);
        addJavascriptInterface(bridgeInterface, name);
    }

    /**
     * Every load, javascript: ones included, is first recorded with the client, so the client must
     * already exist.
     */
    @Override
    public void loadUrl(String url) {
        // 记录客户端侧即将加载的url。
        client.setStartUrl(url);
        super.loadUrl(url);
    }

    public long getStartWebLevel() {
        return startWebLevel;
    }

    public boolean isLoading(){
        return loading;
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Skipped while loading, that is from a page start until onPageFinished or invalidate's
     * commit, so the page is only called once its script can be there; the same holds for the
     * three calls below.
     */
    public void notifyAppear() {
        if (!isLoading()) {
            callJavascript("vnnative.onappear");
        }
    }

    public void notifyDisappear() {
        if (!isLoading()) {
            callJavascript("vnnative.ondisappear");
        }
    }

    public void notifyForeground() {
        if (!isLoading()) {
            callJavascript("vnnative.onforeground");
        }
    }

    public void notifyBackground() {
        if (!isLoading()) {
            callJavascript("vnnative.onbackground");
        }
    }

    /**
     * Only stored; the internal chrome client calls it after its own handling.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        this.webChromeClient = client;
    }

    /**
     * Only stored; the internal client consults it first for overrides and intercepted requests,
     * and forwards the page events to it.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        this.webViewClient = client;
    }

}
