package com.fenreria.sdk.splash;

import android.text.TextUtils;

import com.fenreria.sdk.AdSerializer;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.Cancelable;
import com.fenreria.sdk.LoadCallback;
import com.fenreria.sdk.PreloadResponse;
import com.fenreria.sdk.SignedRequestHelper;
import com.fenreria.sdk.UrlBuilder;

/**
 * Splash API
 */
class SplashApi {

    /**
     * Request Advert
     *
     * @param unitId id of unit
     * @return a handle that can be used to cancel the request.
     */
    public static Cancelable requestSplash(String unitId, final LoadCallback<AdvertData> callback) {
        UrlBuilder builder = new UrlBuilder("https://api.lumora.example/advert/splash").addParam("source", "self").addParam("version", "2.9.1");
        // wid is sent only when unitId parses as an int. A non-numeric id is silently dropped, and
        // the request goes out without it.
        if (!TextUtils.isEmpty(unitId)) {
            try {
                builder.addParam("wid", Integer.parseInt(unitId));
            } catch (Exception ignore) {
            }
        }
        String url = builder.getUrl();
        // The splash call sends getParams().toString() as its params, whereas preload sends
        // getQueryString().
        String params = builder.getParams().toString();
        // The serializer is given the "data" key here; preload passes none.
        return SignedRequestHelper.sendRawRequest(
                url,
                params,
                new AdSerializer(AdvertData.class, new String[]{"data"}),
                callback);
    }

    /**
     * Request Preload
     *
     * @param unitId id of unit
     * @return a handle that can be used to cancel the request.
     */
    public static Cancelable requestPreload(String unitId, final LoadCallback<PreloadResponse> callback) {
        // Unlike the splash request, no source or version parameters are added.
        UrlBuilder builder = new UrlBuilder("https://api.lumora.example/advert/preload");
        if (!TextUtils.isEmpty(unitId)) {
            try {
                builder.addParam("wid", Integer.parseInt(unitId));
            } catch (Exception ignore) {
            }
        }
        String url = builder.getUrl();
        String params = builder.getQueryString();
        return SignedRequestHelper.sendRawRequest(
                url,
                params,
                new AdSerializer(PreloadResponse.class),
                callback);
    }

}
