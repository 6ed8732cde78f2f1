/*
 * Hosts a full-screen AdWebView whose address and offline flag arrive as Intent extras built by
 * createIntent, and destroys the web view together with the Activity.
 */
package com.fenreria.sdk.interactive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.fenreria.sdk.AdWebView;

/** Shows a popup banner's page in an AdWebView, from the offline copy when asked. */
public class PopupBannerActivity extends Activity {

    public static Intent createIntent(Context context, String url, boolean offline) {
        return new Intent(context, PopupBannerActivity.class)
                .putExtra("url", url)
                .putExtra("offline_html", offline);
    }

    private AdWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new AdWebView(this);
        setContentView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The offline flag defaults to false, so an Intent not built by createIntent loads
        // normally; setInitPending is called before attach and startLoad.
        if (getIntent().getBooleanExtra("offline_html", false)) {
            webView.setInitPending();
        }
        webView.attach(this, null, null);
        webView.startLoad(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // Releases the web view before the Activity finishes tearing down.
        webView.destroy();
        super.onDestroy();
    }
}
