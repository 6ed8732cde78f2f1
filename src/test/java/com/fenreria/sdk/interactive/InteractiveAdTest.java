package com.fenreria.sdk.interactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.fenreria.sdk.Recorder;
import com.fenreria.sdk.StandIn;
import com.fenreria.sdk.core.activity.WebViewActivity;
import com.fenreria.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/** Icon (3001), popup banner (3002) and landing page (3003) units from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveAdTest {
    static final String PAGE = "https://cdn.ads.example/media/landing.html";

    /** An icon ad view on the app's screen, telling the recorder what happens. */
    private static InteractiveAdView placed(Activity host, Recorder recorder) throws Exception {
        StandIn.initialize();
        InteractiveAdView adView = new InteractiveAdView(host);
        ((FrameLayout) host.findViewById(android.R.id.content)).addView(adView, new FrameLayout.LayoutParams(96, 96));
        adView.setListener(recorder);
        return adView;
    }

    /** The icons show in turn with their pings; a tap opens the landing page, close hides the ad. */
    @Test
    public void showsRotatingIconAd() throws Exception {
        AdServer server = StandIn.server();
        Activity host = StandIn.showWindow(Robolectric.buildActivity(Activity.class).setup());
        Recorder recorder = new Recorder();
        InteractiveAdView adView = placed(host, recorder);
        adView.loadAd("3001", true);
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("impression")));
        assertEquals(View.VISIBLE, adView.getCloseView().getVisibility());
        assertTrue(StandIn.runUntil(() -> server.requests("/icon/impl").size() == 2));

        // Two seconds later the second icon shows and is counted once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(StandIn.runUntil(() -> server.requests("/icon/impl").size() == 3));
        assertEquals("a=a2", server.requests("/icon/impl").get(2).query.toString().replaceAll("[{}]", ""));

        adView.getIconView().performClick();
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PAGE, page.getStringExtra("link"));
        assertTrue(page.getBooleanExtra("offline_html", false));
        adView.getCloseView().performClick();
        assertEquals(View.GONE, adView.getVisibility());
        assertEquals(Arrays.asList("loaded", "impression", "clicked", "closed"), recorder.events);
        assertTrue(StandIn.runUntil(() -> server.requests("/icon/close").size() == 2));
    }

    /** An icon ad none of whose icons has an image loads and shows nothing, also when shown again. */
    @Test
    public void showsNothingForIconsWithoutImage() throws Exception {
        Recorder recorder = new Recorder();
        InteractiveAdView adView = placed(StandIn.showWindow(Robolectric.buildActivity(Activity.class).setup()), recorder);
        adView.loadAd("3098", true);
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("loaded")));
        adView.setVisibility(View.GONE);
        adView.setVisibility(View.VISIBLE);
        StandIn.runUntil(() -> false, 300);
        assertEquals(Arrays.asList("loaded"), recorder.events);
    }

    /** A load that timed out does not block the next one. */
    @Test
    public void loadsAgainAfterTimeout() throws Exception {
        StandIn.initialize();
        Recorder recorder = new Recorder();
        LandingPageAd ad = LandingPageAd.getInstance("3003");
        ad.setAdListener(recorder);
        ad.loadAd();
        StandIn.advance(120);
        assertTrue(StandIn.runUntil(() -> !recorder.events.isEmpty()));
        assertEquals(Arrays.asList("loadFailure 5001"), recorder.events);
        ad.loadAd();
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("loaded")));
    }
}
