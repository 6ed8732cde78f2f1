/*
 * WebView popup for ad pages that exposes two JavaScript methods through a bridge registered on
 * attach. The page can ask to open the advert link or fetch advert assets. Both methods answer
 * only while an ActionListener is set, and that listener supplies the asset JSON and handles the
 * open action.
 */
package com.fenreria.sdk.rewardedvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.fenreria.sdk.BaseAdWebView;
import com.fenreria.sdk.JsCommonHandler;
import com.fenreria.sdk.core.webview.jsbridge.JsBridgeHandler;
import com.fenreria.sdk.core.webview.jsbridge.JsMethod;
import com.fenreria.sdk.core.webview.jsbridge.JsRequest;
import com.fenreria.sdk.core.webview.jsbridge.JsResponse;
import com.google.gson.JsonObject;

class WebPagePopup extends BaseAdWebView {

    private ActionListener listener;

    /**
     * Without a listener, neither method sends any response, so the page's call gets no reply.
     */
    private final JsBridgeHandler jsBridge = new JsCommonHandler() {
        // do action
        @SuppressWarnings("unused")
        @JsMethod(name = "openAdvertLink", permission = 0)
        public void openAdvertLink(JsRequest request) {
            if (listener != null) {
                // The success response is sent before onAction runs, so the page is answered even
                // if the action then leaves the page.
                JsResponse rsp = JsResponse.success(new JsonObject());
                request.getResponder().respond(rsp);
                listener.onAction();
            }
        }

        @SuppressWarnings("unused")
        @JsMethod(name = "getAdvertAssets", permission = 0)
        public void getAdvertAssets(JsRequest request) {
            if (listener != null) {
                JsResponse rsp = JsResponse.success(listener.createResult());
                request.getResponder().respond(rsp);
            }
        }
    };

    public WebPagePopup(Context context) {
        super(context);
    }

    @Override
    public void attach(Activity activity, View parentView, ProgressBar progressBar) {
        super.attach(activity, parentView, progressBar);
        // Registration follows super.attach, so the bridge is added to a view the base class has
        // already set up; each attach registers it again.
        registerJsBridge("xblocal", jsBridge);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void startLoad(String url) {
        super.startLoad(url);
        // Assigned after the base load runs, so startOriginUrl ends up holding the URL passed
        // here.
        this.startOriginUrl = url;
    }

    public void setActionListener(ActionListener listener) {
        // The same listener serves both the base class's action callbacks and this class's
        // JavaScript methods, so the two stay in step.
        super.setOnActionListener(listener);
        this.listener = listener;
    }

    /**
     * Listener for the web page's js calls
     */
    public abstract static class ActionListener implements BaseAdWebView.OnActionListener {

        /**
         * Called when the page asks to open the advert link
         */
        public abstract void onAction();

        /**
         * return the advert assets passed to the page
         *
         * @return data
         */
        public abstract JsonObject createResult();
    }
}
