package com.fenreria.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.fenreria.sdk.AdObject.AdLink;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.CustomTabsHelper;
import com.fenreria.sdk.R;
import com.fenreria.sdk.core.activity.WebViewActivity;

import java.util.List;

public class AdClickHandler {

    public static void openAdClick(Context context, AdvertData advertData) {
        advertData.toString();
        // Returns silently when there is nothing to open; advertData itself must be non-null,
        // since it is dereferenced in this check.
        if (context == null || advertData.getAdObject() == null || advertData.getAdObject().getLink() == null) {
            return;
        }

        AdLink link = advertData.getAdObject().getLink();
        open(context, link.getUrl(), link.getMarketUrl(), link.getOpenType());
    }

    /**
     * openType: 0 浏览器/链接, 2 应用市场, 1 应用内webview
     */
    public static boolean open(Context context, String url, String marketUrl, int openType) {
        if (openType == 0) {
            if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
                return openUrl(context, url);
            }
            CustomTabsHelper.getInstance(context).launchUrl(context, url);
            return true;
        }
        if (openType == 2) {
            // Type 2 ignores url and opens marketUrl limited to the com.android.vending package.
            return openWithPackage(context, "com.android.vending", marketUrl);
        }
        if (openType == 1) {
            Intent intent = WebViewActivity.createIntent(context, url, false);
            return ActivityLauncher.startActivity(context, intent);
        }
        // Any other openType, e.g. 3, is opened as a plain intent without trying CustomTabs.
        return openUrl(context, url);
    }

    /**
     * Always passes offlineType false, so only the progress-bar flag varies.
     */
    public static void openUrlInWebView(Context context, String url, boolean shouldShowLoadingProgress) {
        openWebViewPage(context, url, shouldShowLoadingProgress, false);
    }

    /**
     * offlineType为true时, 用于展示预加载的html
     */
    public static void openWebViewPage(Context context, String url, boolean shouldShowLoadingProgress, boolean offlineType) {
        Intent intent = WebViewActivity.createIntent(context, url, false);
        intent.putExtra("show_progressbar", shouldShowLoadingProgress);
        intent.putExtra("offline_html", offlineType);
        ActivityLauncher.startActivity(context, intent);
    }

    /**
     * Returns false without launching or toasting when context is null or url is empty; an empty
     * packageName leaves the intent unrestricted, so any matching handler may take it.
     */
    public static boolean openWithPackage(Context context, String packageName, String url) {
        if (context != null && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));

            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }

            boolean open = ActivityLauncher.startActivity(context, intent);
            // When the launcher reports false, the user sees the fenreria_app_no_install_tips
            // toast before false is returned.
            if (!open) {
                Toast.makeText(context, R.string.fenreria_app_no_install_tips, Toast.LENGTH_SHORT)
                        .show();
            }
            return open;
        }

        return false;
    }

    public static boolean openUrl(Context context, String url) {
        // openUrl never takes the CustomTabs branch, because startTwa is false.
        return open(context, url, false);
    }

    /**
     * 用intent打开链接;
     * startTwa为true、链接为http(s)且有多个应用可以处理时, 用CustomTabs打开
     */
    public static boolean open(Context context, String url, boolean startTwa) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (context == null) {
            return false;
        }

        Intent intent = buildIntent(context, url);
        if (intent == null) {
            return false;
        }

        // CustomTabs is chosen only when startTwa is true, the url is http(s) and more than one
        // activity matches the VIEW intent; with exactly one match the intent is started directly.
        if (startTwa && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))) {
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            //浏览器或者chrome支持, 否则走intent
            if (resolveInfos.size() > 1) {
                CustomTabsHelper.getInstance(context).launchUrl(context, url);
                return true;
            }
        }
        return ActivityLauncher.startActivity(context, intent);
    }

    public static Intent buildIntent(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (url.startsWith("intent://")) {
            //支持intent scheme
            try {
                Intent outIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // BROWSABLE plus a cleared component and selector make the parsed intent resolve
                // only through intent filters that accept browsable links, not to a component
                // named in the URI.
                outIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                outIntent.setComponent(null);
                // setSelector exists only from API 15, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    outIntent.setSelector(null);
                }
                List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(outIntent, 0);
                if (resolveInfos.size() > 0) {
                    return outIntent;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 没有可处理的应用
            return null;
        }

        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

}
