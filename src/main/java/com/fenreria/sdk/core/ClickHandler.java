/*
 * Turns an ad click into an Android navigation. onAdvertClicked pulls the link from the ad data
 * and passes its url, market url and open type to handleLinkToShow. That method opens an http(s)
 * url in a Chrome custom tab for type 0, sends the market url to the com.android.vending package
 * for type 2, and otherwise goes through showLink. showLink builds its intent with
 * createShowLinkIntent, and errors from starting an activity are caught rather than thrown to the
 * caller.
 */
package com.fenreria.sdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.fenreria.sdk.R;
import com.fenreria.sdk.core.bean.AdvertData;
import com.fenreria.sdk.core.bean.asset.AdObject;
import com.fenreria.sdk.core.chrometabs.ChromeTabsManager;

import java.util.List;

public class ClickHandler {

    public static void onAdvertClicked(Activity activity, AdvertData adData) {
        if (activity == null) {
            return;
        }
        // Returns quietly when the ad has no link object, so nothing below runs without a link.
        if (adData.getAdObject() == null || adData.getAdObject().getLink() == null) {
            return;
        }

        AdObject.AdLink link = adData.getAdObject().getLink();
        handleLinkToShow(activity, link.getUrl(), link.getMarketUrl(), link.getOpenType());
    }

    public static void handleLinkToShow(Activity activity, String url, String marketUrl, int openUrlType) {
        if (openUrlType == 0) {
            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                ChromeTabsManager.getInstance(activity).launchUrl(activity, url);
                return;
            }
        } else if (openUrlType == 2) {
          // Type 2 uses only marketUrl; if it is empty, jumpToAppStore returns and no other route
          // is tried.
          jumpToAppStore(activity, "com.android.vending", marketUrl);
          return;
        }
        showLink(activity, url);
    }

    /**
     * 打开应用商店第三方应用详情页
     * @param context 上下文
     * @param packageName 商店包名，如果是正常第三方应用，传空
     * @param appPackageName 应用商店详情页链接
     */
    public static void jumpToAppStore(Context context, String packageName, String appPackageName) {
        if (context == null || TextUtils.isEmpty(appPackageName)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The third parameter holds the whole details link, which becomes the intent data.
        intent.setData(Uri.parse(appPackageName));
        if (!TextUtils.isEmpty(packageName)) {
            // 指定了应用市场包名时，由该应用市场打开
            intent.setPackage(packageName);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no activity accepts the intent, for example when the named store
            // package is missing.
            Toast.makeText(context, R.string.fenreria_app_no_install_tips, Toast.LENGTH_SHORT).show();
        }

    }

    public static void showLink(Activity activity, String urlString) {

        if(TextUtils.isEmpty(urlString)){
            return;
        }
        if (activity == null) {
            return;
        }

        Intent intent = createShowLinkIntent(activity, urlString);

        if (intent == null) {
            return;
        }

        // Any exception from startActivity is printed and not rethrown.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Intent createShowLinkIntent(Context context, String link) {
        if(TextUtils.isEmpty(link)){
            return null;
        }
        if (link.startsWith("intent://")) {
            try {
                Intent intent;
                intent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= 15) {
                    intent.setSelector(null);
                }

                // The intent is returned only if at least one activity resolves it; a parse error
                // or zero matches gives null, which showLink treats as nothing to open.
                List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(intent, 0);
                int size = resolves.size();
                if (size > 0) {
                    return intent;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return null;
        }

        // Any other non-empty string, even one without a scheme, becomes a plain ACTION_VIEW
        // intent.
        Uri uri = Uri.parse(link);
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
