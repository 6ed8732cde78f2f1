/*
 * Builds and sends the two signed interstitial requests, a preload config call and an ad data
 * call. Each returns a Cancelable and delivers the parsed result to the LoadCallback.
 */
package com.fenreria.sdk.interstitial;

import android.text.TextUtils;

import com.fenreria.sdk.AdSerializer;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.Cancelable;
import com.fenreria.sdk.LoadCallback;
import com.fenreria.sdk.PreloadResponse;
import com.fenreria.sdk.SignedRequestHelper;
import com.fenreria.sdk.UrlBuilder;

class InterstitialFetcher {

    private static final String REQUEST_CONFIG_URL = "https://api.ads.example/advert/preload";
    private static final String REQUEST_DATA_URL = "https://api.ads.example/advert/interstitial";

    private static final String SOURCE_REQ_VALUE = "self";
    private static final String SOURCE_FIELD = "source";
    private static final String WID_FIELD = "wid";

    public static Cancelable requestPreload(String widId, LoadCallback<PreloadResponse> callback) {
        UrlBuilder builder = new UrlBuilder(REQUEST_CONFIG_URL);
        // widId is added as an integer wid parameter only when it parses: "12" becomes wid 12,
        // while "abc" or an empty id sends no wid and reports no error.
        if (!TextUtils.isEmpty(widId)) {
            try {
                builder.addParam(WID_FIELD, Integer.valueOf(Integer.parseInt(widId)));
            } catch (Exception e) {
                //ignore
            }
        }
        // The preload call sends the query string and parses the reply into PreloadResponse.
        return SignedRequestHelper.sendRawRequest(builder.getUrl(), builder.getQueryString(), new AdSerializer(PreloadResponse.class), callback);
    }

    public static Cancelable requestInterstitial(String widId, LoadCallback<AdvertData> callback) {
        // Every ad data request carries source=self.
        UrlBuilder builder = new UrlBuilder(REQUEST_DATA_URL).addParam(SOURCE_FIELD, SOURCE_REQ_VALUE);
        if (!TextUtils.isEmpty(widId)) {
            try {
                builder.addParam(WID_FIELD, Integer.valueOf(Integer.parseInt(widId)));
            } catch (Exception e) {
                //ignore
            }
        }
        // Unlike the preload call, this one sends the params in their toString form, and the
        // AdvertData deserializer is given the "data" key.
        return SignedRequestHelper.sendRawRequest(builder.getUrl(), builder.getParams().toString(), new AdSerializer(AdvertData.class, new String[]{"data"}), callback);
    }
}
