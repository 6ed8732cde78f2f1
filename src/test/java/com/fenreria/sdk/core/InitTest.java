/*
 * Drives SDK initialization end to end against the AdServer that StandIn returns. The first init
 * request is refused, and the test checks that nothing reports success. It then accepts the path,
 * moves the clock past the retry delay and waits for the listener. It checks the retried request's
 * query and the SdkConfig filled from the reply. A last initialize after success must call its
 * listener without sending a third request. The test relies on the SDK not being initialized yet
 * when it starts.
 */
package com.fenreria.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenreria.sdk.StandIn;
import com.fenreria.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /**
     * The init job from a refused first call: the retry after 10 s succeeds, the reply fills
     * SdkConfig, the listener runs once on the main thread, and a repeat initialize only adds its
     * listener.
     */
    @Test
    public void initializesAfterRetryAndFillsConfig() throws Exception {
        AdServer server = StandIn.server();
        // If an earlier test had already initialized the SDK, the refused first request would not
        // go out and every request count below would be wrong.
        assertTrue("a test before this one initialised the SDK", !FenreRiaSdk.isInitialized());
        List<String> calls = new ArrayList<>();
        server.refuse("/api/ig/sdk/init");
        FenreRiaSdk.initialize(RuntimeEnvironment.getApplication(), StandIn.configuration(), () -> calls.add("first"));

        assertTrue(StandIn.runUntil(() -> server.requests("/api/ig/sdk/init").size() == 1));
        // The condition never holds, so this only lets queued work run for 500 ms, which gives a
        // wrong early success time to show up before the two checks below.
        StandIn.runUntil(() -> false, 500);
        assertFalse(FenreRiaSdk.isInitialized());
        assertTrue(calls.isEmpty());

        server.accept("/api/ig/sdk/init");
        // Moves the StandIn clock by the 10 s retry delay, so the second attempt goes out now that
        // the path is accepted.
        StandIn.advance(10);
        assertTrue(StandIn.runUntil(() -> calls.size() == 1));
        assertTrue(FenreRiaSdk.isInitialized());
        // Exactly two requests: the refused one and the single retry.
        assertEquals(2, server.requests("/api/ig/sdk/init").size());

        // The retry, at index 1, is the request whose query is checked.
        AdServer.Request request = server.requests("/api/ig/sdk/init").get(1);
        assertEquals("demo-app-key", request.query.get("appKey"));
        // The signature must equal AdServer.sign over the sent query with the secret, while the
        // secret itself must not appear among the parameters.
        assertEquals(AdServer.sign(request.query, "demo-app-secret"), request.query.get("signature"));
        assertFalse(request.query.containsKey("appSecret"));
        assertTrue(request.query.containsKey("device_model"));

        // Each value below is what the init reply set in SdkConfig, reached through its nested
        // banner and interstitial rules.
        SdkConfig config = SdkConfig.getInstance();
        assertEquals("track.ads.example", config.trackingId);
        assertEquals("1", config.publisherInfo.toString());
        assertTrue(config.bannerConfig.isValidUnit("1001"));
        assertFalse(config.bannerConfig.isValidUnit("2001"));
        assertTrue(config.bannerConfig.hasInterstitialUnit("2001"));
        assertEquals(5, config.interstitialConfig.getCountdownConfig().getSeconds());
        assertEquals(2, config.interstitialConfig.getRewardedRule().getDelaySeconds("8"));
        assertTrue(config.interstitialConfig.getAdPlayRule().isPopupClickable("7"));
        assertEquals(2, config.interstitialConfig.getRewardedRule().getLimitConfig().getLimitRule().getMaxValue());
        // The reply also leaves a stored uid behind.
        assertNotNull(UidStore.getUid(RuntimeEnvironment.getApplication()));

        // The SDK is already initialized, so this call must only run its listener: the list ends
        // as first then second, and no new init request is sent.
        FenreRiaSdk.initialize(RuntimeEnvironment.getApplication(), StandIn.configuration(), () -> calls.add("second"));
        StandIn.runUntil(() -> calls.size() == 2);
        assertEquals(List.of("first", "second"), calls);
        assertEquals(2, server.requests("/api/ig/sdk/init").size());
    }
}
