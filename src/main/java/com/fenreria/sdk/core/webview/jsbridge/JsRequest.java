/*
 * Holds one call from page JavaScript: the hosting Activity and WebView, the page url, the method
 * name and the JSON params. The constructor builds its JsCallback from the same WebView and url,
 * so a reply is delivered only while that page is still shown.
 */
package com.fenreria.sdk.core.webview.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

import com.google.gson.JsonObject;

public class JsRequest {
    private final Activity activity;
    private final WebView webView;
    private final String url;
    private final String methodName;
    private final JsCallback jsCall;
    private final JsonObject params;

    /**
     * callback is the name of the JavaScript function. An empty name makes every respond call log
     * an error and return.
     */
    public JsRequest(Activity activity, WebView webView, String url, String methodName, String callback, JsonObject params) {
        this.activity = activity;
        this.webView = webView;
        this.url = url;
        this.methodName = methodName;
        this.params = params;
        this.jsCall = new JsCallback(webView, url, callback);
    }

    public Activity getActivity() {
        return this.activity;
    }

    public WebView getWebView() {
        return this.webView;
    }

    public String getUrl() {
        return this.url;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public JsonObject getParams() {
        return this.params;
    }

    /**
     * Returns the JsCallback created in the constructor, the same instance on every call.
     */
    public JsCallback getResponder() {
        return this.jsCall;
    }

    @Override
    public String toString() {
        return "JSRequestData(activity=" + this.getActivity() + ", webView=" + this.getWebView() + ", url=" + this.getUrl() + ", methodName=" + this.getMethodName() + ", params=" + this.getParams() + ", jsCall=" + this.getResponder() + ")";
    }
}
