/*
 * Covers what follows an ad click. AdClickHandler.openAdClick gets ads parsed from JSON that
 * differ only in link.open_type, and each Intent it starts is taken in order from the
 * Application's shadow. WebViewActivity is then started directly to check the URL it loads, its
 * xblocal JavaScript bridge, whose answers come back as javascript: URLs loaded into the same
 * WebView, and its file chooser, compared with PopupBannerActivity's. WebLevelManager's permission
 * check is tested on its own.
 */
package com.fenreria.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fenreria.sdk.AdSerializer;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.R;
import com.fenreria.sdk.core.activity.WebViewActivity;
import com.fenreria.sdk.interactive.PopupBannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** An ad's click by open_type, the in-app browser and its JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class ClickThroughTest {
    private static final String LINK = "https://cdn.ads.example/media/landing.html";

    /**
     * Builds advert JSON with a style, a link carrying open_type and a market_url, and one image
     * asset, parsed with the SDK's own Gson so the field names follow AdvertData's mapping.
     */
    private static AdvertData ad(int openType) {
        String json = "{\"type\":\"ssp\",\"styleid\":\"3\",\"admnative\":{\"link\":{\"url\":\"" + LINK
                + "\",\"open_type\":" + openType + ",\"market_url\":\"market://details?id=com.example.game\"},"
                + "\"assets\":[{\"id\":4,\"data\":{\"images\":[{\"url\":\"https://cdn.ads.example/media/image.png\"}]}}]}}";
        return AdSerializer.gson.fromJson(json, AdvertData.class);
    }

    /** 0: a custom tab, a VIEW of the link; 1: the in-app browser; 2: the store's own link. */
    @Test
    public void opensClickByOpenType() {
        Application app = RuntimeEnvironment.getApplication();
        AdClickHandler.openAdClick(app, ad(0));
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(LINK, tab.getDataString());
        // This extra is the Custom Tabs session key; it is what makes the VIEW intent a custom tab
        // rather than a plain browser launch.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        AdClickHandler.openAdClick(app, ad(1));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(LINK, page.getStringExtra("link"));
        // The handler is given the Application, not an Activity, and starting an activity from
        // such a context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        AdClickHandler.openAdClick(app, ad(2));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", store.getDataString());
        // With open_type 2 the intent carries market_url and is aimed at the Play Store package.
        assertEquals("com.android.vending", store.getPackage());
    }

    /** The browser loads the link; a page's bridge call reaches its method and the answer comes back. */
    @Test
    public void browserLoadsLinkAndAnswersBridgeCalls() throws Exception {
        Intent intent = WebViewActivity.createIntent(RuntimeEnvironment.getApplication(), LINK, false);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = controller.get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.framelayout)).getChildAt(0);
        // The shadow records each URL passed to loadUrl, and the bridge's answers are read from it
        // below.
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());

        Object bridge = shadowOf(web).getJavascriptInterface("xblocal");
        Method call = bridge.getClass().getMethod("jsbridge", String.class);
        // The bridge's class may not be public, so the method is made accessible before it is
        // invoked by reflection.
        call.setAccessible(true);
        // A call names the method, its params and the JavaScript function to call back. The answer
        // is posted to the main looper, hence the idle that follows.
        call.invoke(bridge, "{\"method\":\"getSupportJsb\",\"params\":{},\"callback\":\"answer\"}");
        ShadowLooper.idleMainLooper();
        String answer = shadowOf(web).getLastLoadedUrl();
        // The answer calls the callback with the result JSON as an escaped string. ret is 0 for
        // this supported method and 20 for the unknown one below, and the result lists the bridge
        // methods the page may call.
        assertTrue(answer, answer.startsWith("javascript:answer(\"{\\\"ret\\\":0"));
        for (String name : new String[]{"getSupportJsb", "openDeeplink", "openUrlOutSide", "openChromeTab", "openMarket", "close"}) {
            assertTrue(name, answer.contains(name));
        }

        web.loadUrl(LINK); // a javascript: URL leaves a real WebView on its page; Robolectric's moves on
        call.invoke(bridge, "{\"method\":\"nothing\",\"params\":{},\"callback\":\"answer\"}");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("\\\"ret\\\":20")); // an unknown method needs every permission bit

        web.loadUrl(LINK);
        call.invoke(bridge, "{\"method\":\"close\",\"params\":{},\"callback\":\"answer\"}");
        ShadowLooper.idleMainLooper();
        // The close method ends the browser activity.
        assertTrue(activity.isFinishing());
    }

    /** What a page's file input asks for: the file chooser's parameters for one accept type. */
    private static WebChromeClient.FileChooserParams accept(String type) {
        // Only the mode and the one accept type are set; the other parameters are empty.
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{type};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    /**
     * A page's file input: the browser asks for a pick among the images of the asked type; a page
     * shown where no pick can start gets its answer (no file) at once.
     */
    @Test
    public void answersFileInputs() {
        Application app = RuntimeEnvironment.getApplication();
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.createIntent(app, LINK, false)).setup().get();
        WebView web = (WebView) ((ViewGroup) browser.findViewById(R.id.framelayout)).getChildAt(0);
        // true tells the WebView the chooser has taken the callback; the pick Intent asks the
        // media store's external images for the accepted type.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> { }, accept("image/*")));
        Intent pick = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/*", pick.getType());

        Activity popup = Robolectric.buildActivity(PopupBannerActivity.class, PopupBannerActivity.createIntent(app, LINK, false)).setup().get();
        // The popup's WebView is the first child of the content view.
        WebView popupWeb = (WebView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(popupWeb).getWebChromeClient().onShowFileChooser(popupWeb, answers::add, accept("image/*"));
        assertEquals(1, answers.size());
        // The popup cannot start a pick, so the callback gets a single null, meaning no file,
        // before onShowFileChooser returns.
        assertNull(answers.get(0));
    }

    /** A method's permission bits must all be in the page's level; none are always held. */
    @Test
    public void checksPagePermission() {
        String url = "https://www.example.com/page";
        assertTrue(com.fenreria.sdk.WebLevelManager.getInstance().hasVisitPermission(url, 0));
        // Level 0 needs no bits, so it passes; level 1 needs bit 1, which the URL lacks until a
        // level is added.
        assertFalse(com.fenreria.sdk.WebLevelManager.getInstance().hasVisitPermission(url, 1));
        com.fenreria.sdk.WebLevelManager.getInstance().addUrlLevel(url, 1);
        assertTrue(com.fenreria.sdk.WebLevelManager.getInstance().hasVisitPermission("https://m.example.com/other", 1));
        // Level 3 needs bits 1 and 2; the stored level 1 has only bit 1, so the check fails.
        assertFalse(com.fenreria.sdk.WebLevelManager.getInstance().hasVisitPermission(url, 3));
    }
}
