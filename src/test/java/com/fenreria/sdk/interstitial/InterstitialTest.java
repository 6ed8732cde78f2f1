/*
 * Exercises interstitial ads served by the AdServer from StandIn. Each test registers a host
 * screen with InterstitialAd.updateActivity, loads a unit and waits for the loaded event. It then
 * calls show() and builds InterstitialShowActivity from the intent the host started, since
 * Robolectric records started activities instead of launching them. The video test gives
 * ShadowMediaPlayer media info for the path in that intent, then fires the surface and first-frame
 * callbacks by hand. The Recorder's event list is checked for the order of listener callbacks, and
 * skipAndClose must run its countdown, skip and close steps in that order.
 */
package com.fenreria.sdk.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.fenreria.sdk.R;
import com.fenreria.sdk.Recorder;
import com.fenreria.sdk.StandIn;
import com.fenreria.sdk.rewardedvideo.InterstitialShowActivity;
import com.fenreria.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Interstitial ads from the stand-in: unit 2001 is a video, 2002 an image. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /**
     * Initialization runs first, so each call starts from an initialized SDK. It returns only once
     * the listener has logged loaded.
     */
    private static InterstitialAd load(String unit, Recorder recorder) throws Exception {
        StandIn.initialize();
        InterstitialAd ad = InterstitialAd.getInstance(unit);
        ad.setAdListener(recorder);
        ad.loadAd();
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("loaded")));
        return ad;
    }

    /** Waits out the countdown, skips to the end state and closes; the system then destroys it. */
    private static void skipAndClose(ActivityController<InterstitialShowActivity> controller, int seconds) {
        InterstitialShowActivity activity = controller.get();
        View close = activity.findViewById(R.id.close_icon);
        // The close button stays hidden while the countdown runs.
        assertEquals(View.GONE, close.getVisibility());
        // Idles the main looper one second past the given countdown, so its last tick has run
        // before skip is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds + 1));
        // Skip jumps to the end state, and the close button must be visible there.
        activity.findViewById(R.id.jump_icon).performClick();
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(activity.isFinishing());
        // Moves the controller through pause, stop and destroy, as the system does after finish.
        controller.pause().stop().destroy();
    }

    /** The app's screen, which it hands to the SDK to show ads from. */
    private static Activity host() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // show() starts its activity from the screen handed in here, which is why started() reads
        // the next started activity from this host.
        InterstitialAd.updateActivity(host);
        return host;
    }

    /** The show activity, as the app's show() starts it from the app's screen. */
    private static ActivityController<InterstitialShowActivity> started(Activity host) {
        // Robolectric only records the start, so the intent is read back and checked to target the
        // show activity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(InterstitialShowActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InterstitialShowActivity.class, intent).setup();
    }

    /** A video ad loads, plays, takes a click, counts down and closes, each reported to the app. */
    @Test
    public void loadsAndShowsVideoInterstitial() throws Exception {
        AdServer server = StandIn.server();
        Recorder recorder = new Recorder();
        Activity host = host();
        InterstitialAd ad = load("2001", recorder);
        // The video file was fetched once during load, before any show.
        assertEquals(1, server.requests("/media/video.mp4").size());
        ad.show();
        ActivityController<InterstitialShowActivity> controller = started(host);
        InterstitialShowActivity activity = controller.get();
        String path = activity.getIntent().getStringExtra("extra.video.path");
        // Gives the exact path the activity plays a 5000 ms length, so the shadow player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Collects every player created, so the test can check playing state and fire the info
        // listener on the first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The platform draws the texture view and decodes the first frame.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        assertTrue(StandIn.runUntil(() -> !players.isEmpty() && players.get(0).isPlaying()));
        // The rendering-start info is what precedes the showed event and the impression ping
        // waited on below.
        shadowOf(players.get(0)).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("showed")));
        assertTrue(StandIn.runUntil(() -> !server.requests("/imp").isEmpty()));
        // By this point the entry request has gone out exactly once.
        assertEquals(1, server.requests("/entry").size());

        activity.findViewById(R.id.down_btn).performClick();
        assertTrue(StandIn.runUntil(() -> !server.requests("/click").isEmpty()));
        skipAndClose(controller, 5);
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("closed")));
        // The full listener order: loaded, showed, click, closed, with nothing extra.
        assertEquals(Arrays.asList("loaded", "showed", "click", "closed"), recorder.events);
    }

    /** An image ad reports its show; a second show meanwhile, and a show with nothing loaded, fail. */
    @Test
    public void showsImageAndRefusesOtherShows() throws Exception {
        Recorder image = new Recorder();
        Recorder video = new Recorder();
        Activity host = host();
        InterstitialAd imageAd = load("2002", image);
        // Both units are loaded before either is shown.
        InterstitialAd videoAd = load("2001", video);
        imageAd.show();
        ActivityController<InterstitialShowActivity> controller = started(host);
        assertTrue(StandIn.runUntil(() -> image.events.contains("showed")));
        videoAd.show();
        // The second show fails at once with 5009 while the image is on screen, so no wait is
        // needed.
        assertTrue(video.events.contains("showError 5009"));

        // The image ad's countdown is 3 seconds.
        skipAndClose(controller, 3);
        assertTrue(StandIn.runUntil(() -> image.events.contains("closed")));
        imageAd.show();
        // After closing, the image ad has nothing loaded, so its latest event is showError 5003.
        assertEquals("showError 5003", image.events.get(image.events.size() - 1));
    }
}
