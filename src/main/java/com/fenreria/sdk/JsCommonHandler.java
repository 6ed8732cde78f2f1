/*
 * Bridge commands that web pages in the ad view can call: list supported commands, open a deep
 * link, open a URL outside, open a Custom Tab, or open a market link. Each open command reads the
 * "url" parameter and replies once with success or error code -1. It returns without any reply
 * when the request has no activity. Subclasses inherit these commands, and getSupportJsb also
 * reports the subclass's own annotated methods.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.fenreria.sdk.core.AdClickHandler;
import com.fenreria.sdk.core.webview.jsbridge.JsBridgeHandler;
import com.fenreria.sdk.core.webview.jsbridge.JsMethod;
import com.fenreria.sdk.core.webview.jsbridge.JsRequest;
import com.fenreria.sdk.core.webview.jsbridge.JsResponse;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

public class JsCommonHandler extends JsBridgeHandler {

    @JsMethod(name = "getSupportJsb", permission = 0)
    public void getSupportedJsb(JsRequest requestData) {
        JsonObject dataObj = new JsonObject();
        StringBuilder jsons = new StringBuilder();

        // getClass gives the runtime subclass, and getMethods returns its public methods including
        // inherited ones. So commands added by a subclass, such as close in AdWebView, are listed
        // too, in no fixed order.
        Class<?> cls = this.getClass();
        Method[] methods = cls.getMethods();
        for (Method method : methods) {
            JsMethod jsInterface = method.getAnnotation(JsMethod.class);
            if (jsInterface != null) {
                String name = jsInterface.name();
                // Builds a comma-joined list of names, for example "close,openMarket".
                if (jsons.length() > 0) {
                    jsons.append(",");
                }

                jsons.append(name);
            }
        }

        // Sent as one string, not as a JSON array.
        dataObj.addProperty("jsbList", jsons.toString());

        JsResponse jsResponse = JsResponse.success(dataObj);
        requestData.getResponder().respond(jsResponse);
    }

    @JsMethod(name = "openDeeplink", permission = 0)
    public void openDeeplink(JsRequest requestData) {
        Activity activity = requestData.getActivity();
        // Without an activity nothing can be launched, and the page gets no reply at all.
        if (activity == null) {
            return;
        }

        String clickUrl = JsonHelper.getString(requestData.getParams(), "url", null);
        if (TextUtils.isEmpty(clickUrl)) {
            requestData.getResponder().respond(JsResponse.error(-1, "url is empty."));
            return;
        }

        // The same URL is passed for both URL arguments with -1. openMarket differs only in
        // passing 2 as the last argument.
        boolean isOpened = AdClickHandler.open(activity, clickUrl, clickUrl, -1);

        if (isOpened) {
            JsResponse jsResponse = JsResponse.success(null);
            requestData.getResponder().respond(jsResponse);
        } else {
            JsResponse jsResponse = JsResponse.error(-1, "open error.");
            requestData.getResponder().respond(jsResponse);
        }
    }

    @JsMethod(name = "openUrlOutSide", permission = 0)
    public void openUrlOutside(JsRequest requestData) {
        Activity activity = requestData.getActivity();
        if (activity == null) {
            return;
        }

        String clickUrl = JsonHelper.getString(requestData.getParams(), "url", null);

        if (TextUtils.isEmpty(clickUrl)) {
            requestData.getResponder().respond(JsResponse.error(-1, "url is empty."));
            return;
        }

        // Uses the three-argument overload with false, unlike the deep-link and market commands.
        boolean isOpened = AdClickHandler.open(activity, clickUrl, false);

        if (isOpened) {
            JsResponse jsResponse = JsResponse.success(null);
            requestData.getResponder().respond(jsResponse);
        } else {
            JsResponse jsResponse = JsResponse.error(-1, "open error.");
            requestData.getResponder().respond(jsResponse);
        }
    }

    @JsMethod(name = "openChromeTab", permission = 0)
    public void openChromeTab(JsRequest requestData) {
        Activity activity = requestData.getActivity();

        if (activity == null) {
            return;
        }

        String clickUrl = JsonHelper.getString(requestData.getParams(), "url", null);

        if (TextUtils.isEmpty(clickUrl)) {
            requestData.getResponder().respond(JsResponse.error(-1, "url is empty."));
            return;
        }

        // Only http and https URLs go to the Custom Tab; any other scheme gets the open error.
        // Success is sent right after launchUrl without checking its result.
        if (URLUtil.isHttpUrl(clickUrl) || URLUtil.isHttpsUrl(clickUrl)) {
            CustomTabsHelper.getInstance(activity).launchUrl(activity, clickUrl);
            JsResponse jsResponse = JsResponse.success(null);
            requestData.getResponder().respond(jsResponse);
        } else {
            JsResponse jsResponse = JsResponse.error(-1, "open error.");
            requestData.getResponder().respond(jsResponse);
        }
    }

    @JsMethod(name = "openMarket", permission = 0)
    public void openMarket(JsRequest requestData) {
        Activity activity = requestData.getActivity();
        if (activity == null) {
            return;
        }

        String clickUrl = JsonHelper.getString(requestData.getParams(), "url", null);
        if (TextUtils.isEmpty(clickUrl)) {
            requestData.getResponder().respond(JsResponse.error(-1, "url is empty."));
            return;
        }


        // Same call as openDeeplink, but with 2 as the last argument.
        boolean isOpened = AdClickHandler.open(activity, clickUrl, clickUrl, 2);

        if (isOpened) {
            JsResponse jsResponse = JsResponse.success(null);
            requestData.getResponder().respond(jsResponse);
        } else {
            JsResponse jsResponse = JsResponse.error(-1, "open error.");
            requestData.getResponder().respond(jsResponse);
        }
    }
}
