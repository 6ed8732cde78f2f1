/*
 * Covers native ads: loading from the AdServer, binding into the example app's layout through
 * NativeAdViewBinder, and impression and click tracking. It also covers a video ad and a
 * three-image ad shown in one MediaView, a unit with no fill, per-style validity of parsed
 * AdObjects, and ImpressionTracker thresholds. View tests build a shown activity, bind the layout,
 * call showView and idle the main looper so posted view work runs before text or layout is
 * checked. Impression counting is polled in rounds, because it waits on visibility checks made as
 * the view draws and then on a network ping.
 */
package com.fenreria.sdk.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenreria.example.R;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdSerializer;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.Recorder;
import com.fenreria.sdk.StandIn;
import com.fenreria.sdk.core.activity.WebViewActivity;
import com.fenreria.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Native ads from the stand-in: 5001 one image, 5002 three images, 5003 a video. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    /** The app's own layout, bound and on the app's screen. */
    private static NativeAdView bound(Activity host) {
        // Maps each binder slot to an id in the example layout. Setting it as content puts it on
        // screen, so visibility checks can see it.
        NativeAdView adView = new NativeAdView(host);
        adView.bind(new NativeAdViewBinder.Builder(R.layout.example_native_ad)
                .setTitleTextViewId(R.id.example_ad_title).setBodyTextViewId(R.id.example_ad_body)
                .setSponsorTextViewId(R.id.example_ad_sponsor).setTagTextViewId(R.id.example_ad_tag)
                .setCallToActionButtonId(R.id.example_ad_action).setMediaViewId(R.id.example_ad_media).build());
        host.setContentView(adView);
        return adView;
    }

    /** The ad binds into the app's own layout, counts an impression once seen, and opens on a tap. */
    @Test
    public void loadsBindsAndTracksNativeAd() throws Exception {
        AdServer server = StandIn.server();
        StandIn.initialize();
        Recorder recorder = new Recorder();
        NativeAd ad = new NativeAd("5001");
        // A new ad counts as invalidated before any load.
        assertTrue(ad.isAdInvalidated());
        ad.setAdListener(recorder);
        ad.loadAd();
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("loaded")));
        // The listener receives the very NativeAd instance that loaded.
        assertSame(ad, recorder.ads.get(0));
        assertEquals("Learn more", ad.getCallToAction());

        Activity host = StandIn.showWindow(Robolectric.buildActivity(Activity.class).setup());
        NativeAdView adView = bound(host);
        View action = adView.findViewById(R.id.example_ad_action);
        // Only the action button is passed as a clickable view, and it is the one clicked below.
        ad.showView(adView, adView.findViewById(R.id.example_ad_media), Collections.singletonList(action));
        // Runs the bind work posted to the main looper before the text checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stand-in native 5001", ((TextView) adView.findViewById(R.id.example_ad_title)).getText().toString());
        assertEquals("Stand-in sponsor", ((TextView) adView.findViewById(R.id.example_ad_sponsor)).getText().toString());

        // The thresholds test pings its own tracker URL, so only this ad's ping counts.
        BooleanSupplier counted = () -> server.requests("/imp").stream().anyMatch(r -> "5001".equals(r.query.get("ad")));
        // At most 30 rounds of 100 ms: each invalidate schedules a draw and the idle lets
        // visibility checks run, ending as soon as the ping is seen, so about three seconds at
        // most.
        for (int i = 0; i < 30 && !counted.getAsBoolean(); i++) {
            adView.invalidate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A short wait of up to 50 ms for the ping to reach the server.
            StandIn.runUntil(counted, 50);
        }
        assertTrue(recorder.events.contains("impression"));
        assertTrue(counted.getAsBoolean());

        action.performClick();
        assertTrue(recorder.events.contains("clicked"));
        // The tap opens WebViewActivity from the host screen.
        assertEquals(WebViewActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(StandIn.runUntil(() -> !server.requests("/click").isEmpty()));
    }

    /**
     * A video whose view is hidden while it prepares waits until the view shows again; a three-image
     * ad bound to the same media view afterwards takes the height of its images.
     */
    @Test
    public void holdsHiddenVideoAndRebindsMedia() throws Exception {
        StandIn.initialize();
        // Every data source reports 5000 ms, so the video prepares whatever its path is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Recorder recorder = new Recorder();
        NativeAd video = new NativeAd("5003");
        NativeAd images = new NativeAd("5002");
        video.setAdListener(recorder);
        images.setAdListener(recorder);
        video.loadAd();
        images.loadAd();
        // Waits for both loads and for the media event that the Recorder logs.
        assertTrue(StandIn.runUntil(() -> recorder.ads.size() == 2 && recorder.events.contains("media")));

        NativeAdView adView = bound(StandIn.showWindow(Robolectric.buildActivity(Activity.class).setup()));
        MediaView media = adView.findViewById(R.id.example_ad_media);
        video.showView(adView, media, Collections.emptyList());
        shadowOf(Looper.getMainLooper()).idle();
        // Called directly, as the SDK would once the view is seen.
        media.onViewImpStart();
        ViewGroup container = (ViewGroup) media.getChildAt(0);
        // The MediaView's first child is a container whose last child is the video player.
        NativeVideoView player = (NativeVideoView) container.getChildAt(container.getChildCount() - 1);
        ((TextureView) player.findViewById(R.id.texture_view)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // Hiding the view after its surface arrives must keep the player from playing.
        player.onViewHidden();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(players.get(0).isPlaying());
        // Showing it again starts playback synchronously, with no idle in between.
        player.onViewShown();
        assertTrue(players.get(0).isPlaying());

        // Rebinding the three images into the same media view must set the container to
        // WRAP_CONTENT, so it takes the images' height.
        images.showView(adView, media, Collections.emptyList());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, container.getLayoutParams().height);
    }

    /** A unit the server has no ad for fails the load as bad data. */
    @Test
    public void reportsNoFill() throws Exception {
        StandIn.initialize();
        Recorder recorder = new Recorder();
        NativeAd ad = new NativeAd("5099");
        ad.setAdListener(recorder);
        ad.loadAd();
        assertTrue(StandIn.runUntil(() -> !recorder.events.isEmpty()));
        // The first event is the load failure with code 4001.
        assertEquals("loadFailure 4001", recorder.events.get(0));
    }

    /**
     * Builds the smallest ssp JSON that has a style id and an asset list, then parses it with the
     * SDK's own gson as AdvertData to get its AdObject.
     */
    private static AdObject object(String style, String media) {
        String json = "{\"type\":\"ssp\",\"styleid\":\"" + style + "\",\"admnative\":{\"assets\":[" + media + "]}}";
        return AdSerializer.gson.fromJson(json, AdvertData.class).getAdObject();
    }

    /** One image (3/23) needs an image with a URL, three images (2) three, a video (5) its URL. */
    @Test
    public void checksEachStyle() {
        String one = "{\"url\":\"https://cdn.ads.example/media/image.png\"}";
        String images = "{\"id\":4,\"data\":{\"images\":[%s]}}";
        assertTrue(object("3", String.format(images, one)).isValid());
        assertTrue(object("23", String.format(images, one)).isValid());
        // An image entry with only a width and no url fails style 3.
        assertFalse(object("3", String.format(images, "{\"w\":1}")).isValid());
        // Two images are one too few for style 2.
        assertFalse(object("2", String.format(images, one + "," + one)).isValid());
        assertTrue(object("2", String.format(images, one + "," + one + "," + one)).isValid());
        assertTrue(object("5", "{\"id\":6,\"data\":{\"url\":\"https://cdn.ads.example/media/video.mp4\"}}").isValid());
        // A video asset with only a cover and no url is invalid.
        assertFalse(object("5", "{\"id\":6,\"data\":{\"cover\":\"https://cdn.ads.example/media/image.png\"}}").isValid());
    }

    /** A tracker is due once the view has shown its share for its seconds, and only once. */
    @Test
    public void appliesImpressionThresholds() throws InterruptedException {
        // A tracker that needs half the view visible for one second.
        AdvertData.AdImpTracker tracker = AdSerializer.gson.fromJson(
                "{\"imp_min_rate\":0.5,\"imp_min_time\":1,\"urls\":[\"https://track.ads.example/imp?t=1\"]}",
                AdvertData.AdImpTracker.class);
        ImpressionTracker impressions = new ImpressionTracker("normal");
        // A share of 0.4 is under the 0.5 rate, and 0.6 meets it but the second has not yet
        // passed.
        assertFalse(impressions.tryImpression("s:0", tracker, 0.4f));
        assertFalse(impressions.tryImpression("s:0", tracker, 0.6f));
        // 1100 ms is more than the tracker's one second.
        Thread.sleep(1100);
        assertTrue(impressions.tryImpression("s:0", tracker, 0.6f));
        // Once the urls are tracked for this key, the same tracker is never due again for it.
        NativeAdTracker.getInstance().track("s:0", tracker.getUrls());
        assertFalse(impressions.tryImpression("s:0", tracker, 0.6f));
    }
}
