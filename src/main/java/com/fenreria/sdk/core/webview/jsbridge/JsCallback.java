/*
 * Sends the result of a bridged call back to page JavaScript by loading a javascript: url that
 * calls a named function. The WebView is held through a weak reference, so a pending reply does
 * not keep it alive, and the url the request came from is remembered. respond delivers only while
 * the WebView still exists and still shows the same host and path; otherwise it logs and drops the
 * reply.
 */
package com.fenreria.sdk.core.webview.jsbridge;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class JsCallback {
    private final WeakReference<WebView> webViewRef;
    private final String url;
    private final String callbackName;

    public JsCallback(WebView webView, String url, String callbackName) {
        webViewRef = new WeakReference<>(webView);
        this.url = url;
        this.callbackName = callbackName;
    }

    private static boolean isDifferentPage(String firstUrl, String secondUrl) {
        URL first = null, second = null;
        try {
            first = new URL(firstUrl);
        } catch (MalformedURLException e) {
            // an unparsable url counts as a different page
        }

        try {
            second = new URL(secondUrl);
        } catch (MalformedURLException e) {
            // an unparsable url counts as a different page
        }

        if (first == null || second == null) {
            return true;
        }

        if (!TextUtils.equals(first.getHost(), second.getHost())) {
            return true;
        }

        if (!TextUtils.equals(first.getPath(), second.getPath())) {
            return true;
        }

        return false;
    }

    public void respond(JsResponse response) {
        if (TextUtils.isEmpty(this.callbackName)) {
            Log.e("JsCall", "callback is empty.");
            return;
        }

        JsonObject root = new JsonObject();
        root.addProperty("ret", response.getCode());
        root.addProperty("msg", response.getMessage());
        root.add("params", response.getParams());
        String json = root.toString();

        // Wrapping the JSON in a JsonPrimitive emits it as a quoted, escaped string literal, so
        // the function receives a string to parse. For example, a success with null params becomes
        // cb("{\"ret\":0,\"msg\":\"\",\"params\":null}").
        String script = String.format(Locale.ENGLISH, "javascript:%s(%s)", this.callbackName, new JsonPrimitive(json).toString());

        WebView webView = webViewRef.get();
        if (webView == null) {
            Log.e("JsCall", "webView is null.");
            return;
        }

        String currentUrl = webView.getUrl();
        // Avoids answering a page that the WebView has navigated away from since the request was
        // made.
        if (isDifferentPage(url, currentUrl)) {
            Log.e("JsCall", String.format("ur changed, url: %s , current: %s", this.url, currentUrl));
            return;
        }

        webView.loadUrl(script);
    }
}
