/*
 * Builds the SDK init request from the app key, device id, OS release and locale language, and
 * adds a six-character random nonce and the current millisecond timestamp. It sends the request
 * signed with the app secret and turns the reply into an InitConfig for the callback, returning a
 * handle that can cancel the call.
 */
package com.fenreria.sdk;

import android.os.Build;

import java.util.Locale;

public class SdkInitApi {
    public static Cancelable requestInit(String appKey, String appSecret, String deviceId, LoadCallback<InitConfig> callback) {
        UrlBuilder builder = new UrlBuilder("https://api.sdkvendor.example/api/ig/sdk/init");
        builder.addParam("appKey", appKey);
        builder.addParam("nonce", NetworkUtils.randomString(6));
        builder.addParam("timestamp", System.currentTimeMillis());
        builder.addParam("deviceId", deviceId);
        builder.addParam("sdkVersion", "2.1");
        // The device id is sent a second time as the advertiser id.
        builder.addParam("advertiserId", deviceId);
        builder.addParam("os", "android_" + Build.VERSION.RELEASE);
        builder.addParam("language", Locale.getDefault().getLanguage());

        return SignedRequestHelper.sendSignedRequest(builder.getUrl(), builder.getParams(), appSecret
                , new AdSerializer<InitConfig>(InitConfig.class), callback);
    }
}
