/*
 * Runs TrackerManager against StandIn's server: URLs are pinged, ones already reported are
 * skipped, and refused ones stay failed until the app returns to the foreground, when they are
 * sent again. The second test starts a JDK HttpServer on loopback to check that HttpRequests reads
 * a chunked reply to its end.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenreria.sdk.core.TrackerManager;
import com.fenreria.stub.AdServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import io.reactivex.Single;

/** Tracking pings against the stand-in, and the HTTP client they go through. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /**
     * A tracker is pinged once; a refused one is kept as failed and sent again on foreground; one
     * answered 204 (no content) is done.
     */
    @Test
    public void pingsTrackersOnceAndRetriesFailedOnForeground() throws Exception {
        AdServer server = StandIn.server();
        StandIn.initialize();
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        TrackerManager trackers = TrackerManager.getInstance();
        String ok = "https://track.ads.example/imp?id=1";
        String refused = "https://track.ads.example/refused";
        server.refuse("/refused");
        trackers.track(new String[]{ok, refused});
        // The refused ping must be marked failed before the ok URL is tracked again, so the repeat
        // below meets an entry that is already reported.
        assertTrue(StandIn.runUntil(() -> trackers.isFailed(refused)));
        trackers.track(new String[]{ok});
        // A condition that never holds turns runUntil into a plain 300 ms wait that still pumps
        // the looper and scheduler, long enough for a second ping to show.
        StandIn.runUntil(() -> false, 300);
        assertEquals(1, server.requests("/imp").size());
        assertTrue(trackers.isReported(ok));

        server.accept("/refused");
        app.pause().stop();
        // Stopping sends the app to the background and a new activity brings it back; that return
        // is what sends the failed ping again.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(StandIn.runUntil(() -> !trackers.isFailed(refused)));
        assertEquals(2, server.requests("/refused").size());

        String empty = "https://track.ads.example/empty";
        server.answer("/empty", 204);
        trackers.track(new String[]{empty});
        assertTrue(StandIn.runUntil(() -> server.requests("/empty").size() == 1));
        // A fixed wait so that a 204 reply has had time to be marked failed if it were counted as
        // a failure.
        StandIn.runUntil(() -> false, 300);
        assertFalse(trackers.isFailed(empty));
    }

    /** A reply sent in chunks, as servers send what they make on the fly, comes back whole. */
    @Test
    public void readsChunkedReplyWhole() throws Exception {
        String body = "{\"a\":1}\r\n{\"b\":2}";
        HttpServer local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        local.createContext("/", exchange -> {
            // With a length of 0, HttpServer sends the body chunked; the CRLF inside the body must
            // come back untouched.
            exchange.sendResponseHeaders(200, 0); // no length: chunked
            exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        local.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + local.getAddress().getPort() + "/";
            // createStringRequest's result is wrapped in a Single and blocked on from the test
            // thread.
            assertEquals(body, Single.create(HttpRequests.createStringRequest(url, null)).blockingGet().body);
        } finally {
            local.stop(0);
        }
    }
}
