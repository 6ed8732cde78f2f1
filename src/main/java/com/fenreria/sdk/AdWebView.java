/*
 * Web view for ad pages that adds a close command to the common JavaScript bridge commands and
 * remembers the URL it is asked to load. The bridge is registered under the name "xblocal" only
 * when attach runs.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.fenreria.sdk.core.webview.jsbridge.JsBridgeHandler;
import com.fenreria.sdk.core.webview.jsbridge.JsMethod;
import com.fenreria.sdk.core.webview.jsbridge.JsRequest;
import com.fenreria.sdk.core.webview.jsbridge.JsResponse;
import com.google.gson.JsonObject;

public class AdWebView extends BaseAdWebView {

    /**
     * Anonymous subclass of JsCommonHandler, so the page also gets the inherited commands such as
     * openDeeplink and getSupportJsb. close replies with an empty success object and then notifies
     * the action listener; with no listener set, it does nothing and sends no reply.
     */
    private final JsBridgeHandler jsBridge = new JsCommonHandler() {
        @JsMethod(name = "close", permission = 0)
        public void close(JsRequest requestData) {
            if (actionListener != null) {
                JsonObject dataObj = new JsonObject();
                JsResponse jsResponse = JsResponse.success(dataObj);
                requestData.getResponder().respond(jsResponse);
                actionListener.onMarketOpened();
            }
        }
    };

    public AdWebView(Context context) {
        super(context);
    }

    @Override
    public void attach(Activity activity, View view, ProgressBar progressBar) {

        super.attach(activity, view, progressBar);
        registerJsBridge("xblocal", jsBridge);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void startLoad(String url) {
        super.startLoad(url);
        // Assigned after super.startLoad, so this field holds the URL of the most recent startLoad
        // call.
        this.startOriginUrl = url;
    }


    /**
     * Empty abstract type that adds nothing to OnActionListener.
     */
    public abstract static class WebEventListenerBase implements BaseAdWebView.OnActionListener {
    }
}
