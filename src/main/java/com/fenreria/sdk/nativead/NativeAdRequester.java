/*
 * Builds and sends the native ad request with a fixed source parameter and an optional numeric
 * position id. The response's data field is parsed into AdvertData and handed to the callback, and
 * the returned Cancelable can stop the request.
 */
package com.fenreria.sdk.nativead;

import android.text.TextUtils;

import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.AdSerializer;
import com.fenreria.sdk.Cancelable;
import com.fenreria.sdk.LoadCallback;
import com.fenreria.sdk.SignedRequestHelper;
import com.fenreria.sdk.UrlBuilder;

class NativeAdRequester {
    public static Cancelable requestAds(String unitId, LoadCallback<AdvertData> callback) {
        UrlBuilder builder = new UrlBuilder("https://api.ads.example/advert/native")
                .addParam("source", "self");
        if (!TextUtils.isEmpty(unitId)) {
            try {
                // A non-numeric unitId such as "abc" is skipped, so the request goes out without
                // wid.
                final int wid = Integer.parseInt(unitId);
                builder.addParam("wid", wid);
            } catch (Exception e) {
                // 非数字的位置ID，不添加wid参数
            }
        }
        return SignedRequestHelper.sendRawRequest(builder.getUrl(),
                builder.getParams().toString(),
                new AdSerializer(AdvertData.class, new String[]{"data"}),
                callback);
    }
}
