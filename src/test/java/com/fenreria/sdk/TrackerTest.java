package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenreria.sdk.core.TrackerManager;
import com.fenreria.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Tracking pings against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /** A tracker is pinged once; a refused one is kept as failed and sent again on foreground. */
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
        assertTrue(StandIn.runUntil(() -> trackers.isFailed(refused)));
        trackers.track(new String[]{ok});
        StandIn.runUntil(() -> false, 300);
        assertEquals(1, server.requests("/imp").size());
        assertTrue(trackers.isReported(ok));

        server.accept("/refused");
        app.pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(StandIn.runUntil(() -> !trackers.isFailed(refused)));
        assertEquals(2, server.requests("/refused").size());
    }
}
