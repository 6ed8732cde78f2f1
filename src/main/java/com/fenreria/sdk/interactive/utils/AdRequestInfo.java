/*
 * Builds and sends the interactive ad query. loadAdRequest reads the app key and secret from the
 * SDK configuration and adds them as URL parameters with a nonce, timestamp, device id, network
 * type, SDK version and optional widget id. It then passes the URL, the serialized parameters and
 * the secret to BaseRequest.getContent, which parses the reply into an InteractiveAdBean for the
 * callback.
 */
package com.fenreria.sdk.interactive.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.Config;
import com.fenreria.sdk.core.net.UrlBuilder;
import com.fenreria.sdk.core.net.base.BaseRequest;
import com.fenreria.sdk.core.net.base.GsonResultParse;
import com.fenreria.sdk.core.net.base.HttpRequest;
import com.fenreria.sdk.core.net.base.RequestCallback;
import com.fenreria.sdk.core.utils.AppInfoUtils;
import com.fenreria.sdk.interactive.bean.InteractiveAdBean;

public class AdRequestInfo {

    public final static String SDK_VERSION = "2.1";
    public final static String LOAD_AD_URL = "https://api.mediasdk.example/api/ig/sdk/query";

    public static HttpRequest loadAdRequest(Context activity, String widgetid, final RequestCallback<InteractiveAdBean> callback) {
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        // An empty key or secret is only logged, and the request is still built and sent with
        // those values.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("MediaSdk", "error: appKey or appSecret is empty");
        }
        UrlBuilder rb = new UrlBuilder(LOAD_AD_URL);
        rb.addParams("appKey", appKey);
        rb.addParams("nonce", AppInfoUtils.getRandomString(6));
        rb.addParams("timestamp", System.currentTimeMillis());
        rb.addParams("deviceId", Config.ADVERTISER_ID);
        rb.addParams("network", AppInfoUtils.getAPNTypeToString(activity));
        rb.addParams("sdkVersion", SDK_VERSION);
        // The widget id is sent as an integer. A value such as "12a" fails Integer.parseInt, the
        // exception is swallowed, and the parameter is left out.
        if (!TextUtils.isEmpty(widgetid)) {
            try {
                rb.addParams("widgetId", Integer.parseInt(widgetid));
            }catch (Exception e){}
        }
        GsonResultParse adBean = new GsonResultParse(InteractiveAdBean.class);
        return BaseRequest.getContent(rb.getUrl(), rb.getParamsforString(), appSecret, adBean, callback);
    }


}
