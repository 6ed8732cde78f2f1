/*
 * Turns a JSON string from a page into a JsRequest, or throws JsParseException.
 */
package com.fenreria.sdk.core.webview.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

interface JsRequestParser {
    JsRequest parse(Activity activity, WebView webView, String url, String json) throws JsParseException;
}
