package com.fenreria.sdk.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.fenreria.sdk.Recorder;
import com.fenreria.sdk.StandIn;
import com.fenreria.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/** Splash units from the stand-in: 1001 an image, 1002 a video, 1099 none. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    private static SplashAd load(String unit, Recorder recorder) throws Exception {
        StandIn.initialize();
        SplashAd ad = SplashAd.getInstance(unit);
        ad.setAdListener(recorder);
        ad.loadAd();
        assertTrue(StandIn.runUntil(() -> !recorder.events.isEmpty()));
        return ad;
    }

    /** Lets time pass on screen: the main looper's clock and the views' redraws. */
    private static void onScreen(FrameLayout container, long millis) {
        for (long t = 0; t < millis; t += 100) {
            container.invalidate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The image splash loads, shows in the app's container, is counted and closes at the countdown's end. */
    @Test
    public void loadsShowsAndClosesSplash() throws Exception {
        AdServer server = StandIn.server();
        Recorder recorder = new Recorder();
        SplashAd ad = load("1001", recorder);
        assertEquals("loaded", recorder.events.get(0));
        Activity host = StandIn.showWindow(Robolectric.buildActivity(Activity.class).setup());
        FrameLayout container = new FrameLayout(host);
        host.setContentView(container);
        ad.show(host, container);
        onScreen(container, 100);
        assertTrue(container.getChildAt(0) instanceof SplashAdView);
        for (int i = 0; i < 40 && server.requests("/imp").isEmpty(); i++) {
            onScreen(container, 100);
            StandIn.runUntil(() -> !server.requests("/imp").isEmpty(), 50);
        }
        assertEquals("report.adserver.example", server.requests("/imp").get(0).host);
        onScreen(container, 4000);
        assertEquals(Arrays.asList("loaded", "impression", "closed"), recorder.events);
    }

    /** A unit that is no splash unit is refused; a splash unit the server has no ad for is no fill. */
    @Test
    public void refusesOtherUnitsAndReportsNoFill() throws Exception {
        Recorder other = new Recorder();
        load("5001", other);
        assertEquals("loadFailure 5011", other.events.get(0));
        Recorder none = new Recorder();
        load("1099", none);
        assertEquals("loadFailure 5003", none.events.get(0));
    }
}
