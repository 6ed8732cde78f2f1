package com.fenreria.sdk.core.webview.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

interface JsRequestParser {
    JsRequest parse2(Activity activity, WebView webView, String url, String json) throws JsParseException;
}
