/*
 * Four static queries build the same parameter set on different endpoints: app key, 6-character
 * nonce, millisecond timestamp, advertising id, network name, SDK version and an optional numeric
 * widgetId. Each hands that set to SignedRequestHelper.sendSignedRequest together with the app
 * secret and an AdSerializer for its own bean class, so the parsed type matches the LoadCallback's
 * type. Credentials come from the FenreRiaSdk singleton's configuration and the advertising id
 * comes from SdkConfig, so both are read at call time. The returned Cancelable lets the caller
 * stop the request.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.SdkConfig;
import com.fenreria.sdk.interactive.bean.InteractiveAdBean;
import com.fenreria.sdk.interactive.bean.LandingPageBean;
import com.fenreria.sdk.interactive.bean.PopupBannerBean;
import com.fenreria.sdk.interactive.bean.RandomInteractiveAdBean;

/**
 * 负责互动广告（互动广告、随机互动广告、弹窗、落地页）的请求
 */
public class InteractiveAdApi {
    /**
     * 请求互动广告素材
     * @param context   context
     * @param widgetId  ID
     * @param callback  回调
     */
    public static Cancelable queryInteractiveAds(Context context, String widgetId, LoadCallback<InteractiveAdBean> callback) {
        // Read on every call, so a configuration change takes effect on the next query.
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        // Empty credentials are only logged; execution continues and the request is still built
        // and sent with those values.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("MediaSdk", "error: appKey or appSecret is empty");
        }
        UrlBuilder urlBuilder = new UrlBuilder("https://api.mediasdk.example/api/ig/sdk/query");
        urlBuilder.addParam("appKey", appKey);
        // Each request gets a fresh random nonce and the current time, so two otherwise identical
        // queries carry different parameters.
        urlBuilder.addParam("nonce", NetworkUtils.randomString(6));
        urlBuilder.addParam("timestamp", System.currentTimeMillis());
        // deviceId and advertiserId below both carry the advertising id.
        urlBuilder.addParam("deviceId", SdkConfig.getInstance().advertisingId);
        urlBuilder.addParam("network", NetworkUtils.getNetworkName(context));
        urlBuilder.addParam("sdkVersion", "2.1");
        urlBuilder.addParam("advertiserId", SdkConfig.getInstance().advertisingId);
        // widgetId is sent only if it parses as a plain int: "42" becomes 42. Inputs such as "
        // 42", "w42" or "3000000000" throw NumberFormatException, and the parameter is simply left
        // out; a null or empty value skips parsing.
        if (!TextUtils.isEmpty(widgetId)) {
            try {
                urlBuilder.addParam("widgetId", Integer.parseInt(widgetId));
            } catch (Exception e) {
                // 忽略非数字的 widgetId
            }
        }
        // build() and getParams() are read from the same builder after every parameter has been
        // added, so the URL and the parameter map passed alongside appSecret hold the same values.
        return SignedRequestHelper.sendSignedRequest(urlBuilder.build(), urlBuilder.getParams(),
                appSecret, new AdSerializer(InteractiveAdBean.class), callback);
    }

    /**
     * 请求随机互动广告素材
     * @param context       context
     * @param callback      回调
     */
    public static Cancelable queryRandomAds(Context context, String widgetId, LoadCallback<RandomInteractiveAdBean> callback) {
        // Same parameters and flow as queryInteractiveAds, sent to the v2 query endpoint and
        // parsed as RandomInteractiveAdBean.
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("MediaSdk", "error: appKey or appSecret is empty");
        }
        UrlBuilder urlBuilder = new UrlBuilder("https://api.mediasdk.example/api/ig/sdk/query/v2");
        urlBuilder.addParam("appKey", appKey);
        urlBuilder.addParam("nonce", NetworkUtils.randomString(6));
        urlBuilder.addParam("timestamp", System.currentTimeMillis());
        urlBuilder.addParam("deviceId", SdkConfig.getInstance().advertisingId);
        urlBuilder.addParam("network", NetworkUtils.getNetworkName(context));
        urlBuilder.addParam("sdkVersion", "2.1");
        urlBuilder.addParam("advertiserId", SdkConfig.getInstance().advertisingId);
        if (!TextUtils.isEmpty(widgetId)) {
            try {
                urlBuilder.addParam("widgetId", Integer.parseInt(widgetId));
            } catch (Exception e) {
                // 忽略非数字的 widgetId
            }
        }
        return SignedRequestHelper.sendSignedRequest(urlBuilder.build(), urlBuilder.getParams(),
                appSecret, new AdSerializer(RandomInteractiveAdBean.class), callback);
    }

    /**
     * 请求弹窗素材
     */
    public static Cancelable queryPopupBanners(Context context, String widgetId, LoadCallback<PopupBannerBean> callback) {
        // Same parameters and flow as queryInteractiveAds, sent to the popup-banner endpoint and
        // parsed as PopupBannerBean.
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("MediaSdk", "error: appKey or appSecret is empty");
        }
        UrlBuilder urlBuilder = new UrlBuilder("https://api.mediasdk.example/api/ig/sdk/popupbanner/query");
        urlBuilder.addParam("appKey", appKey);
        urlBuilder.addParam("nonce", NetworkUtils.randomString(6));
        urlBuilder.addParam("timestamp", System.currentTimeMillis());
        urlBuilder.addParam("deviceId", SdkConfig.getInstance().advertisingId);
        urlBuilder.addParam("network", NetworkUtils.getNetworkName(context));
        urlBuilder.addParam("sdkVersion", "2.1");
        urlBuilder.addParam("advertiserId", SdkConfig.getInstance().advertisingId);
        if (!TextUtils.isEmpty(widgetId)) {
            try {
                urlBuilder.addParam("widgetId", Integer.parseInt(widgetId));
            } catch (Exception e) {
                // 忽略非数字的 widgetId
            }
        }
        return SignedRequestHelper.sendSignedRequest(urlBuilder.build(), urlBuilder.getParams(),
                appSecret, new AdSerializer(PopupBannerBean.class), callback);
    }

    /**
     * 请求广告落地页
     */
    public static Cancelable queryLandingPages(Context context, String widgetId, LoadCallback<LandingPageBean> callback) {
        // Same parameters and flow as queryInteractiveAds, sent to the landing-page endpoint and
        // parsed as LandingPageBean.
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("MediaSdk", "error: appKey or appSecret is empty");
        }
        UrlBuilder urlBuilder = new UrlBuilder("https://api.mediasdk.example/api/ig/sdk/lp/query");
        urlBuilder.addParam("appKey", appKey);
        urlBuilder.addParam("nonce", NetworkUtils.randomString(6));
        urlBuilder.addParam("timestamp", System.currentTimeMillis());
        urlBuilder.addParam("deviceId", SdkConfig.getInstance().advertisingId);
        urlBuilder.addParam("network", NetworkUtils.getNetworkName(context));
        urlBuilder.addParam("sdkVersion", "2.1");
        urlBuilder.addParam("advertiserId", SdkConfig.getInstance().advertisingId);
        if (!TextUtils.isEmpty(widgetId)) {
            try {
                urlBuilder.addParam("widgetId", Integer.parseInt(widgetId));
            } catch (Exception e) {
                // 忽略非数字的 widgetId
            }
        }
        return SignedRequestHelper.sendSignedRequest(urlBuilder.build(), urlBuilder.getParams(),
                appSecret, new AdSerializer(LandingPageBean.class), callback);
    }
}
