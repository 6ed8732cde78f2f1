/*
 * Prefetches the landing page and its linked files through OfflineManager, then checks how the
 * cache answers. The first test refuses every file on the server and asks the WebViewClient that
 * WebViewActivity installs when started with offline_html. The second test reads the cache
 * directly, after a repeat prefetch and before an evict. StandIn shares the server and the SDK
 * across the JVM, so each test sets the refusal state it needs.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenreria.sdk.core.activity.WebViewActivity;
import com.fenreria.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The offline web cache against the stand-in's landing page. */
@RunWith(RobolectricTestRunner.class)
public class WebCacheTest {
    private static final String MEDIA = "https://cdn.ads.example/media/";
    private static final String PAGE = MEDIA + "landing.html";
    /**
     * The page, what it links, and the background image its stylesheet names, all relative; the
     * stylesheet, in a folder of its own, names it in quotes on one line with other brackets.
     */
    private static final String[] FILES = {"landing.html", "css/style.css", "landing.js", "image.png", "css/bg.gif"};

    private static OfflineManager offline() {
        return OfflineManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts a prefetch and pumps until its callback runs, failing unless it reported success; the
     * second test calls it twice to see what a repeat costs.
     */
    private static void prefetch() throws Exception {
        List<String> done = new ArrayList<>();
        offline().prefetchHtml(PAGE, new OfflinePageLoader.Callback() {
            @Override
            public void onSuccess(String pageUrl, String html) {
                done.add("ok");
            }

            @Override
            public void onFailure(String pageUrl) {
                done.add("failed");
            }
        });
        assertTrue(StandIn.runUntil(() -> !done.isEmpty()));
        assertEquals("ok", done.get(0));
    }

    /** With the stand-in down, the browser's requests are answered from the cache, byte for byte. */
    @Test
    public void servesPrefetchedPageWithStandInDown() throws Exception {
        AdServer server = StandIn.server();
        StandIn.initialize();
        prefetch();
        for (String name : FILES) {
            // From here any request that reached the network would fail, so every answer below
            // that is not null comes from the cache.
            server.refuse("/media/" + name);
        }
        Intent intent = WebViewActivity.createIntent(RuntimeEnvironment.getApplication(), PAGE, false).putExtra("offline_html", true);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The activity puts its WebView as the first child of the framelayout view.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.framelayout)).getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        for (String name : FILES) {
            // Called directly, as the WebView calls it for each resource; a null here would send
            // the browser to the network.
            WebResourceResponse response = client.shouldInterceptRequest(web, MEDIA + name);
            assertNotNull(name, response);
            // With no Content-Encoding header the stream holds the plain file bytes, which are
            // compared with the files under stubs/media.
            assertFalse(response.getResponseHeaders().containsKey("Content-Encoding"));
            assertArrayEquals(name, Files.readAllBytes(new File("stubs/media", name).toPath()), response.getData().readAllBytes());
        }
        assertEquals("text/html", client.shouldInterceptRequest(web, PAGE).getMimeType());
    }

    /**
     * A page that has not changed (304) keeps its cached copy; an evicted page is gone; a page is
     * read whole, zero bytes too.
     */
    @Test
    public void keepsCopyOnNotModifiedAndEvicts() throws Exception {
        AdServer server = StandIn.server();
        StandIn.initialize();
        // Lifts refusals that an earlier test may have left on the shared server, so prefetch can
        // fetch every file.
        for (String name : FILES) {
            server.accept("/media/" + name);
        }
        prefetch();
        int fetched = server.requests("/media/landing.html").size();
        prefetch();
        // The repeat prefetch costs exactly one more request for the page.
        assertEquals(fetched + 1, server.requests("/media/landing.html").size());
        byte[] page = Files.readAllBytes(new File("stubs/media/landing.html").toPath());
        assertArrayEquals(page, offline().readHtml(PAGE, new java.util.HashMap<>(), true).readAllBytes());
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/css/style.css").toPath()),
                offline().readResource(PAGE, MEDIA + "css/style.css").readAllBytes());
        // image.gif is not in FILES; it is read through readHtml with the flag false rather than
        // as a resource of PAGE.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/image.gif").toPath()),
                offline().readHtml(MEDIA + "image.gif", new java.util.HashMap<>(), false).readAllBytes());

        assertTrue(offline().hasCached(PAGE));
        offline().evict(PAGE);
        assertFalse(offline().hasCached(PAGE));
    }
}
