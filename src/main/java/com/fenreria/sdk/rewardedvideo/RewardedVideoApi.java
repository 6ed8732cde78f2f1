/*
 * Builds and sends the network requests for rewarded video: fetching an ad, preloading, and
 * loading the feedback choices. Each method assembles parameters with UrlBuilder and delegates
 * sending and parsing to SignedRequestHelper. It returns that call's Cancelable, and the supplied
 * callback receives the parsed result.
 */
package com.fenreria.sdk.rewardedvideo;

import android.text.TextUtils;

import com.fenreria.sdk.AdSerializer;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.Cancelable;
import com.fenreria.sdk.LoadCallback;
import com.fenreria.sdk.PreloadResponse;
import com.fenreria.sdk.SignedRequestHelper;
import com.fenreria.sdk.UrlBuilder;
import com.fenreria.sdk.core.SdkConfig;

class RewardedVideoApi {

    public static Cancelable requestRewardedVideo(String placementId, LoadCallback<AdvertData> callback) {
        UrlBuilder builder = new UrlBuilder("https://api.backend.example/advert/rewarded_video")
                .addParam("source", "self");

        if (!TextUtils.isEmpty(placementId)) {
            try {
                // Only a numeric placement id becomes the wid parameter. "42" adds wid=42, while
                // "abc" throws, is caught, and the request goes out without wid.
                int wid = Integer.parseInt(placementId);
                builder.addParam("wid", wid);
            } catch (Exception ignored) {
            }
        }

        String url = builder.getUrl();
        // The ad request sends its parameters as a JSON body through sendRawRequest. The preload
        // and feedback requests instead pass the parameter map to sendRequest.
        String jsonBody = builder.getJsonParams().toString();

        return SignedRequestHelper.sendRawRequest(url, jsonBody, new AdSerializer(AdvertData.class, "data"), callback);
    }

    public static Cancelable requestPreload(String placementId, LoadCallback<PreloadResponse> callback) {

        UrlBuilder builder = new UrlBuilder("https://api.backend.example/advert/preload");

        if (!TextUtils.isEmpty(placementId)) {
            try {
                int wid = Integer.parseInt(placementId);
                builder.addParam("wid", wid);
            } catch (Exception ignored) {
            }
        }

        return SignedRequestHelper.sendRequest(builder.getUrl(),
                builder.getParams(),
                new AdSerializer(PreloadResponse.class),
                callback);
    }

    public static Cancelable requestFeedbackList(LoadCallback<RewardChoice[]> callback) {

        String h5Tracking = SdkConfig.getInstance().trackingId;
        // Without a configured trackingId, no request is made and the callback is never invoked.
        // Callers must handle a null Cancelable.
        if (TextUtils.isEmpty(h5Tracking)) {
            return null;
        }
        // The host of the feedback endpoint comes entirely from the SDK config.
        String baseUrl = "https://" + h5Tracking + "/api/feedback/content/list";
        UrlBuilder builder = new UrlBuilder(baseUrl);
        return SignedRequestHelper.sendRequest(builder.getUrl(),
                builder.getParams(),
                new AdSerializer(RewardChoice[].class, "data"),
                callback);

    }
}
