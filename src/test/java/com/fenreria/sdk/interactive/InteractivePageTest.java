package com.fenreria.sdk.interactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenreria.sdk.OfflineManager;
import com.fenreria.sdk.Recorder;
import com.fenreria.sdk.StandIn;
import com.fenreria.sdk.core.FenreriaAd;
import com.fenreria.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Landing page (3003) and popup banner (3002) units: both open their page from the SDK's
 * application context, so they share one test (Robolectric gives each test a new application).
 */
@RunWith(RobolectricTestRunner.class)
public class InteractivePageTest {
    private static final String PAGE = "https://cdn.ads.example/media/landing.html";

    /** Each loads; the landing page is kept offline as its mode asks and opens with its ping; the popup opens in its activity. */
    @Test
    public void loadsAndShowsLandingPageAndPopupBanner() throws Exception {
        AdServer server = StandIn.server();
        StandIn.initialize();
        Recorder recorder = new Recorder();
        LandingPageAd landing = LandingPageAd.getInstance("3003");
        landing.setAdListener(recorder);
        landing.loadAd();
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("loaded")));
        assertTrue(StandIn.runUntil(() -> OfflineManager.getInstance(RuntimeEnvironment.getApplication()).hasCached(PAGE)));
        // show() loads the next ad; a listener that shows that one at once gets the one after it too.
        Recorder showing = new Recorder() {
            @Override
            public void onAdLoadSuccess(FenreriaAd ad) {
                super.onAdLoadSuccess(ad);
                if (events.size() == 1) {
                    landing.show();
                }
            }
        };
        landing.setAdListener(showing);
        landing.show();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(PAGE, shadowOf(app).getNextStartedActivity().getStringExtra("link"));
        assertTrue(StandIn.runUntil(() -> !server.requests("/lp/impl").isEmpty()));
        assertTrue(StandIn.runUntil(() -> showing.events.size() == 2));

        Recorder popupRecorder = new Recorder();
        PopupBannerAd popup = PopupBannerAd.getInstance("3002");
        popup.setPopupBannerAdListener(popupRecorder);
        popup.loadAd();
        assertTrue(StandIn.runUntil(() -> popupRecorder.events.contains("loaded")));
        popup.show();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupBannerActivity.class.getName(), started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(PopupBannerActivity.class, started).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }
}
