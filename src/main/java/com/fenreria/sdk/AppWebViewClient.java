package com.fenreria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.List;

class AppWebViewClient extends WebViewClient {
  private static final String TAG = AppWebViewClient.class.getSimpleName();
  /**
   * Held weakly so this client does not keep the context alive; when it is null, each override
   * returns the super result.
   */
  private final WeakReference<Context> contextRef;

  /**
   * Passed straight to OfflineWebResources on every intercepted request; nothing here resets it to
   * false.
   */
  private boolean forceCache = false;
  /**
   * Set once, in the form UrlUtils.stripQuery returns; isCached compares stripped request URLs
   * against it.
   */
  private String startUrl;
  /**
   * While this is null, isCached returns false, so no request is served offline.
   */
  private String pageStartUrl;

  public AppWebViewClient(Context context, Listener listener) {
    this.contextRef = new WeakReference<>(context);
  }

  public void enableForceCache() {
    this.forceCache = true;
  }

  public void setStartUrl(String url) {
    // Only the first call has any effect, and later calls are ignored.
    if (this.startUrl == null) {
      String startUrl = UrlUtils.stripQuery(url);
      this.startUrl = startUrl;
      WebLevelManager.getInstance().getWebLevel(startUrl);
      this.pageStartUrl = url;
    }
  }

  @Nullable
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    Context context = contextRef.get();
    if (context == null) {
      return super.shouldInterceptRequest(view, url);
    }

    // If OfflineWebResources returns null for an accepted URL, the request still goes to the
    // network through super.
    if (isCached(url)) {
      WebResourceResponse response = OfflineWebResources.shouldInterceptRequest(view, url, this.pageStartUrl, forceCache);
      if (response != null) {
        return response;
      }
    }
    return super.shouldInterceptRequest(view, url);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    Log.i(TAG, "onPageStarted:" + url);
    // Keys later offline lookups to the page that is now loading rather than to the first start
    // URL.
    this.pageStartUrl = url;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    Context context = contextRef.get();
    if (context == null) {
      return super.shouldOverrideUrlLoading(view, url);
    }
    // Permission is judged by the level of the page on display, not by the target URL.
    String currentUrl = view.getUrl();

    long webLevel = WebLevelManager.getInstance().getWebLevel(currentUrl);
    boolean permission = WebLevelManager.getInstance().checkPermission(webLevel, url);
    if (!permission) {
      // Returning true consumes the navigation, so the WebView never loads a URL that fails the
      // check.
      return true;
    }

    return handleUrl(context, view, url);
  }

  /**
   * True means the URL was handled outside the WebView. Network URLs return false so the WebView
   * loads them itself. Other schemes that no intent handler takes are tried with ACTION_VIEW, and
   * a failure there is logged and yields false.
   */
  private boolean handleUrl(Context context, WebView view, String url) {
    if (handleAppScheme(context, view, url)) {
      return true;
    }
    if (URLUtil.isNetworkUrl(url)) {
      return false;
    }
    if (handleIntentUrl(context, view, url)) {
      return true;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      context.startActivity(intent);
      return true;
    } catch (Exception e) {
      Log.e("AppWebViewClient", "aycisowxd", e);
      return false;
    }
  }

  private boolean handleIntentUrl(Context context, WebView webView, String url) {
    if (!url.startsWith("intent://")) {
      return false;
    }
    try {
      Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
      String fallbackUrl = intent.getStringExtra("browser_fallback_url");
      // Only let browsable activities handle the intent, never an explicit component
      intent.addCategory("android.intent.category.BROWSABLE");
      intent.setComponent(null);
      // setSelector exists from API 15, so on those versions a selector cannot steer resolution
      // either.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        intent.setSelector(null);
      }
      PackageManager manager = context.getPackageManager();
      List<ResolveInfo> activities = manager.queryIntentActivities(intent, 0);
      // Starts the intent only when at least one activity resolves it; otherwise the
      // browser_fallback_url extra is tried.
      if (activities.size() > 0) {
        // An Activity uses startActivityIfNeeded with request code -1; a plain context uses
        // startActivity.
        if (context instanceof Activity) {
          ((Activity) context).startActivityIfNeeded(intent, -1);
        } else {
          context.startActivity(intent);
        }
        return true;
      }
      if (!TextUtils.isEmpty(fallbackUrl)) {
        // An http(s) fallback loads inside this WebView, while any other scheme is handed to the
        // system.
        if (URLUtil.isNetworkUrl(fallbackUrl)) {
          webView.loadUrl(fallbackUrl);
        } else {
          Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
          if (context instanceof Activity) {
            ((Activity) context).startActivityIfNeeded(fallbackIntent, -1);
          } else {
            context.startActivity(fallbackIntent);
          }
        }
        return true;
      }
      // No handler and no fallback, so handleUrl goes on to its generic ACTION_VIEW attempt.
      return false;
    } catch (Exception e) {
      Log.e(TAG, "Can't resolve intent://", e);
      return false;
    }
  }

  private boolean handleAppScheme(Context context, WebView webView, String url) {
    return false;
  }

  /**
   * The start URL counts as cached whatever the offline store holds, by its stripped form. Any
   * other URL is checked with OfflineManager using the full URL, query included.
   */
  private boolean isCached(String url) {
    if (pageStartUrl == null) {
      return false;
    }
    String strippedUrl = UrlUtils.stripQuery(url);
    if (UrlUtils.isSameUrl(startUrl, strippedUrl)) {
      return true;
    }
    Context context = contextRef.get();
    if (context != null) {
      OfflineManager manager = OfflineManager.getInstance(context);
      return manager.hasCached(url);
    }
    return false;
  }


  /**
   * After this call every callback defers to super, so no offline serving or permission check
   * happens.
   */
  public void releaseContext() {
    this.contextRef.clear();
  }


  public interface Listener {

  }
}
