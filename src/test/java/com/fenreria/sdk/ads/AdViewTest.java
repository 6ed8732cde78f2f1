package com.fenreria.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenreria.sdk.R;
import com.fenreria.sdk.Recorder;
import com.fenreria.sdk.StandIn;
import com.fenreria.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Banner (6001) and MREC (6002) units, answered from the native endpoint. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    private static AdView show(String unit, AdType type, Recorder recorder) throws Exception {
        StandIn.initialize();
        Activity host = StandIn.showWindow(Robolectric.buildActivity(Activity.class).setup());
        AdView adView = new AdView(host, unit, type);
        host.setContentView(adView);
        adView.setAdListener(recorder);
        adView.loadAd();
        assertTrue(StandIn.runUntil(() -> !recorder.events.isEmpty()));
        return adView;
    }

    /** Lets time pass on screen: the main looper's clock and the views' redraws. */
    private static void onScreen(AdView adView, long millis) {
        for (long t = 0; t < millis; t += 100) {
            adView.invalidate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** A banner shows the ad's title and button in the SDK's banner layout and is counted. */
    @Test
    public void showsBannerAndCountsImpression() throws Exception {
        AdServer server = StandIn.server();
        Recorder recorder = new Recorder();
        AdView adView = show("6001", AdType.BANNER, recorder);
        assertEquals("loaded", recorder.events.get(0));
        assertEquals("Stand-in native 6001", ((TextView) adView.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Learn more", ((TextView) adView.findViewById(R.id.btn_action)).getText().toString());
        BooleanSupplier counted = () -> server.requests("/imp").stream().anyMatch(r -> "6001".equals(r.query.get("ad")));
        for (int i = 0; i < 30 && !counted.getAsBoolean(); i++) {
            onScreen(adView, 100);
            StandIn.runUntil(counted, 50);
        }
        assertTrue(recorder.events.contains("impression"));
        assertTrue(counted.getAsBoolean());
    }

    /**
     * A visible MREC keeps its media at its aspect ratio and reloads on its timer; after destroy()
     * it no longer reloads.
     */
    @Test
    public void refreshesWhileVisibleUntilDestroyed() throws Exception {
        AdServer server = StandIn.server();
        Recorder recorder = new Recorder();
        AdView adView = show("6002", AdType.MREC, recorder);
        onScreen(adView, 500);
        assertTrue(recorder.events.contains("impression"));
        // The media keeps its aspect ratio when the host narrows the ad.
        adView.setPadding(0, 0, 100, 0);
        onScreen(adView, 200);
        View media = adView.findViewById(R.id.mediaview);
        assertEquals(media.getWidth() * 152 / 281, media.getHeight());
        int requests = server.requests("/advert/native").size();
        onScreen(adView, 31_000);
        assertTrue(StandIn.runUntil(() -> server.requests("/advert/native").size() == requests + 1));

        adView.destroy();
        onScreen(adView, 61_000);
        StandIn.runUntil(() -> false, 500);
        assertEquals(requests + 1, server.requests("/advert/native").size());
    }

    /** A native unit is refused as a banner unit. */
    @Test
    public void refusesUnitOfOtherKind() throws Exception {
        Recorder recorder = new Recorder();
        show("5001", AdType.BANNER, recorder);
        assertEquals("loadFailure 5011", recorder.events.get(0));
    }
}
