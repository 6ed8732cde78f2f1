/*
 * Turns a bridge message's JSON into a JsRequest holding the method name, the params object and an
 * optional callback name.
 */
package com.fenreria.sdk.core.webview.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsBridgeContext implements JsRequestParser {
    @Override
    public JsRequest parse(Activity activity, WebView webView, String url, String json) throws JsParseException {

        try {
            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(json).getAsJsonObject();
            String methodName = root.get("method").getAsString();
            JsonObject params = root.get("params").getAsJsonObject();
            // Stays null when the message has no callback key.
            String callback = null;
            if (root.has("callback")) {
                callback = root.get("callback").getAsString();
            }

            return new JsRequest(activity, webView, url, methodName, callback, params);
        } catch (Exception e) {
            throw new JsParseException();
        }
    }
}
