/*
 * Covers rewarded ads end to end. load initializes the SDK, makes every ShadowMediaPlayer source
 * report 5000 ms, records each player created, loads a unit and waits for its first listener
 * event. show walks the launch chain that Robolectric only records: host screen, then the
 * RewardedVideoCacheActivity trampoline, then SspRewardVideoShowActivity, keeping the trampoline
 * and its intent in fields for returnResult. It then fires the surface and first-frame callbacks
 * for a file video, or the page-commit callback for a web video, and waits for showed. Tests drive
 * time with the main looper and StandIn.advance, then check events, requests and views; two tests
 * call VastLoader and VastParser directly.
 */
package com.fenreria.sdk.rewardedvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenreria.sdk.AdDataSource;
import com.fenreria.sdk.R;
import com.fenreria.sdk.Recorder;
import com.fenreria.sdk.StandIn;
import com.fenreria.sdk.VastConfig;
import com.fenreria.sdk.VastEvent;
import com.fenreria.sdk.VastLoader;
import com.fenreria.sdk.VastParser;
import com.fenreria.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Rewarded units from the stand-in: 4001..4006 are styles 8, 9, 10, 11, 12 and 201. */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    /**
     * Players from all shows in a test, in creation order. A copy-on-write list lets the polled
     * conditions read it while the create listener appends.
     */
    final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /** The invisible trampoline of the latest show, and the intent it started the player with. */
    Activity cache;
    /**
     * Kept so returnResult can hand the show's result back to the trampoline for the same request.
     */
    Intent player;

    private RewardedVideoAd load(String unit, Recorder recorder) throws Exception {
        StandIn.initialize();
        // Every source gets a 5000 ms length, which finishShow relies on when it plays 5100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        RewardedVideoAd ad = RewardedVideoAd.getInstance(unit);
        ad.setRewardedVideoListener(recorder);
        ad.loadAd();
        // Waits for any first event, not only loaded, since some units end their load in a
        // failure.
        assertTrue(StandIn.runUntil(() -> !recorder.events.isEmpty()));
        return ad;
    }

    /** show() from the app's screen: the trampoline starts the show activity, whose video starts playing. */
    private ActivityController<SspRewardVideoShowActivity> show(RewardedVideoAd ad, Recorder recorder) throws Exception {
        Activity host = StandIn.showWindow(Robolectric.buildActivity(Activity.class).setup());
        // show() starts its activity from the screen registered here.
        RewardedVideoAd.updateActivity(host);
        ad.show();
        Intent trampoline = shadowOf(host).getNextStartedActivity();
        // Setting up the trampoline from the host's started intent makes it start the show
        // activity, which is read back next.
        cache = Robolectric.buildActivity(RewardedVideoCacheActivity.class, trampoline).setup().get();
        Intent started = player = shadowOf(cache).getNextStartedActivity();
        assertEquals(SspRewardVideoShowActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<SspRewardVideoShowActivity> controller = Robolectric.buildActivity(SspRewardVideoShowActivity.class, started).setup();
        StandIn.showWindow(controller);
        // The texture view is absent for web-video styles, and that choice picks the branch below.
        TextureView texture = controller.get().findViewById(R.id.texture_view);
        if (texture != null) {
            // The platform gives the video its surface and renders the first frame.
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
            // The last player is checked, because earlier shows in the same test made their own.
            assertTrue(StandIn.runUntil(() -> !players.isEmpty() && players.get(players.size() - 1).isPlaying()));
            shadowOf(players.get(players.size() - 1)).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        } else {
            // The browser engine shows the web video's page.
            WebView web = webVideo(controller.get());
            // The page-commit callback is fired with the URL the web view last loaded.
            shadowOf(web).getWebViewClient().onPageCommitVisible(web, shadowOf(web).getLastLoadedUrl());
        }
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("showed")));
        return controller;
    }

    /**
     * The first child of the video container is the player, and it is searched for a WebView
     * child. The test fails if there is none.
     */
    private static WebView webVideo(Activity activity) {
        ViewGroup player = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.video_view_container)).getChildAt(0);
        for (int i = 0; i < player.getChildCount(); i++) {
            if (player.getChildAt(i) instanceof WebView) {
                return (WebView) player.getChildAt(i);
            }
        }
        throw new AssertionError("no web video");
    }

    /**
     * Runs main-looper work that falls due within the given milliseconds.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The player's result reaches the trampoline, which closes with it. */
    private void returnResult(Activity show) {
        // Delivers the show activity's result code and data to the trampoline for the intent it
        // started, after which the trampoline must be finishing.
        shadowOf(cache).receiveResult(player, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
        assertTrue(cache.isFinishing());
    }

    /**
     * The cached video plays to its end, also when its surface goes away and comes back: the
     * reward, then the close; the trampoline closes with the reward.
     */
    @Test
    public void rewardsVideoPlayedToItsEnd() throws Exception {
        AdServer server = StandIn.server();
        Recorder recorder = new Recorder();
        RewardedVideoAd ad = load("4001", recorder);
        // The video file was downloaded once, during load.
        assertEquals(1, server.requests("/media/video.mp4").size());
        ActivityController<SspRewardVideoShowActivity> controller = show(ad, recorder);
        // The report request goes out after the ad shows.
        assertTrue(StandIn.runUntil(() -> !server.requests("/advert/report").isEmpty()));
        TextureView.SurfaceTextureListener surface = ((TextureView) controller.get().findViewById(R.id.texture_view)).getSurfaceTextureListener();
        // The player count before the surface is destroyed, so a player created after it comes
        // back can be told apart.
        int before = players.size();
        surface.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        // Losing and regaining the surface must create a new player that plays.
        surface.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        assertTrue(StandIn.runUntil(() -> players.size() > before && players.get(players.size() - 1).isPlaying()));
        // 5100 ms carries playback just past the 5000 ms length.
        play(5100);
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("completed")));
        controller.get().findViewById(R.id.close_icon).performClick();
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("closed")));
        assertEquals(Arrays.asList("loaded", "showed", "completed", "closed"), recorder.events);
        returnResult(controller.get());
        // The trampoline closes with RESULT_OK after a completed show.
        assertEquals(Activity.RESULT_OK, shadowOf(cache).getResultCode());
    }

    /** A video file that cannot be read ends the show with an error instead of a blank screen. */
    @Test
    public void reportsUnreadableVideo() throws Exception {
        Recorder recorder = new Recorder();
        RewardedVideoAd ad = load("4001", recorder);
        Activity host = StandIn.showWindow(Robolectric.buildActivity(Activity.class).setup());
        RewardedVideoAd.updateActivity(host);
        ad.show();
        cache = Robolectric.buildActivity(RewardedVideoCacheActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        player = shadowOf(cache).getNextStartedActivity();
        // The IOException registered for this exact path makes the shadow player fail on that
        // source, which the show reports as 5004.
        ShadowMediaPlayer.addException(DataSource.toDataSource(player.getStringExtra("extra.video.path")), new IOException("unreadable"));
        SspRewardVideoShowActivity show = Robolectric.buildActivity(SspRewardVideoShowActivity.class, player).setup().get();
        ((TextureView) show.findViewById(R.id.texture_view)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("showError 5004")));
        show.findViewById(R.id.close_icon).performClick();
        // The close button still finishes the activity after the error.
        assertTrue(show.isFinishing());
    }

    /** Pausing and resuming the countdown within a second costs it no time. */
    @Test
    public void countdownKeepsItsTimeAcrossQuickPauses() {
        // A one-element array so the anonymous callback can set it.
        boolean[] finished = {false};
        CountdownTimer timer = new CountdownTimer(3, new CountdownTimer.CountdownCallback() {
            @Override
            public void onTick(int elapsedSeconds) {
            }

            @Override
            public void onFinished() {
                finished[0] = true;
            }
        });
        // Three start and pause rounds of 100 ms each.
        for (int i = 0; i < 3; i++) {
            timer.start();
            play(100);
            timer.pause();
        }
        timer.start();
        // After the rounds, 2900 ms in one stretch leaves the 3 s count unfinished, and 200 ms
        // more (3100 ms) finishes it.
        play(2900);
        assertFalse(finished[0]);
        play(200);
        assertTrue(finished[0]);
    }

    /** Plays to the end and closes, as a viewer who wants the reward does. */
    private void finishShow(ActivityController<SspRewardVideoShowActivity> controller, Recorder recorder) throws Exception {
        // 5100 ms of play passes the 5000 ms video length.
        play(5100);
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("completed")));
        controller.get().findViewById(R.id.close_icon).performClick();
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("closed")));
        // Destroys the show, so the next loop round starts a fresh one.
        controller.pause().stop().destroy();
    }

    /** Each style opens with its own popup; 201 opens its web page. */
    @Test
    public void showsEachStylesPopup() throws Exception {
        // Each pair is a unit and the title its popup must show.
        String[][] expected = {{"4002", "Stand-in reward 9"}, {"4003", "Stand-in reward 10"}, {"4004", "Stand-in reward 11"}, {"4005", "Stand-in reward 12"}};
        for (String[] unit : expected) {
            Recorder recorder = new Recorder();
            ActivityController<SspRewardVideoShowActivity> controller = show(load(unit[0], recorder), recorder);
            // The popup window is a private field, read by reflection.
            Field field = SspRewardVideoShowActivity.class.getDeclaredField("popupWindow");
            field.setAccessible(true);
            PopupWindow popup = (PopupWindow) field.get(controller.get());
            assertTrue(unit[0], popup.isShowing());
            assertEquals(unit[1], ((TextView) popup.getContentView().findViewById(R.id.title_tv)).getText().toString());
            finishShow(controller, recorder);
        }
        Recorder recorder = new Recorder();
        ActivityController<SspRewardVideoShowActivity> controller = show(load("4006", recorder), recorder);
        // Style 201 shows its page container instead of a popup.
        ViewGroup page = controller.get().findViewById(R.id.webview_container);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("https://cdn.ads.example/media/landing.html", shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
        finishShow(controller, recorder);
    }

    /**
     * Closing before the end gives no reward; after that the feedback list is offered on at most
     * two shows; a show while another shows is refused.
     */
    @Test
    public void closesWithoutRewardAndLimitsFeedback() throws Exception {
        AdServer server = StandIn.server();
        Recorder first = new Recorder();
        ActivityController<SspRewardVideoShowActivity> controller = show(load("4001", first), first);
        // The first show offers no feedback list.
        assertEquals(View.GONE, controller.get().findViewById(R.id.feedback).getVisibility());
        play(2500);
        // 2500 ms on the looper plus one StandIn second is enough for the close button to appear
        // before the end.
        StandIn.advance(1);
        assertTrue(StandIn.runUntil(() -> controller.get().findViewById(R.id.close).getVisibility() == View.VISIBLE));
        controller.get().findViewById(R.id.close).performClick();
        // The close opens a dialog whose own close confirms leaving without a reward.
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        assertTrue(StandIn.runUntil(() -> first.events.contains("closed")));
        // There is no completed event, so no reward.
        assertEquals(Arrays.asList("loaded", "showed", "closed"), first.events);
        // The player gone without its result (the system closed it): the trampoline still closes.
        shadowOf(cache).receiveResult(player, Activity.RESULT_CANCELED, null);
        assertTrue(cache.isFinishing());
        controller.pause().stop().destroy();

        // The feedback view's visibility recorded for each of three later shows.
        int[] feedbackShown = new int[3];
        for (int i = 0; i < 3; i++) {
            Recorder recorder = new Recorder();
            // The first round also loads a 4002 ad, to try showing it while 4001 is on screen.
            RewardedVideoAd other = i == 0 ? load("4002", new Recorder()) : null;
            ActivityController<SspRewardVideoShowActivity> next = show(load("4001", recorder), recorder);
            if (other != null) {
                Recorder refused = new Recorder();
                other.setRewardedVideoListener(refused);
                other.show();
                // The refused show's only event is showError 5009.
                assertEquals(Arrays.asList("showError 5009"), refused.events);
            }
            feedbackShown[i] = next.get().findViewById(R.id.feedback).getVisibility();
            finishShow(next, recorder);
        }
        // The first two later shows offer feedback and the third does not, matching two feedback
        // list requests.
        assertEquals(Arrays.toString(new int[]{View.VISIBLE, View.VISIBLE, View.GONE}), Arrays.toString(feedbackShown));
        assertEquals(2, server.requests("/api/feedback/content/list").size());
    }

    /** A VAST ad plays the document's MP4 and sends each event's own URLs as playback passes it. */
    @Test
    public void playsVastAdAndReportsItsEvents() throws Exception {
        AdServer server = StandIn.server();
        Recorder recorder = new Recorder();
        ActivityController<SspRewardVideoShowActivity> controller = show(load("4007", recorder), recorder);
        assertEquals(1, server.requests("/media/vast.xml").size());
        // The VAST document was fetched once and the WebM file never, so the MP4 was chosen.
        assertTrue(server.requests("/media/video.webm").isEmpty());
        // Twelve rounds of 500 ms on the looper and one StandIn second each carry playback past
        // the 5000 ms length, through every quartile and progress offset.
        for (int i = 0; i < 12; i++) {
            play(500);
            StandIn.advance(1);
        }
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("completed")));
        // Each event's own URL is requested exactly once.
        for (String event : new String[]{"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "progress-2s", "progress-80", "complete"}) {
            assertTrue(event, StandIn.runUntil(() -> server.requests("/vast/" + event).size() == 1));
        }
        controller.get().findViewById(R.id.close_icon).performClick();
        assertTrue(StandIn.runUntil(() -> !server.requests("/vast/closeLinear").isEmpty()));
        assertTrue(server.requests("/vast/error").isEmpty());
        // No error was reported, and the click tracker stays unused without a click.
        assertTrue(server.requests("/vast/click").isEmpty());
    }

    /** A web video ad: a touch opens it as a click, the countdown's end is the reward. */
    @Test
    public void playsWebVideoAndRewardsAtCountdownEnd() throws Exception {
        AdServer server = StandIn.server();
        Recorder recorder = new Recorder();
        ActivityController<SspRewardVideoShowActivity> controller = show(load("4008", recorder), recorder);
        WebView web = webVideo(controller.get());
        assertEquals("https://cdn.ads.example/media/webvideo.html", shadowOf(web).getLastLoadedUrl());
        // A single ACTION_DOWN at (10, 10) counts as the click.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(StandIn.runUntil(() -> recorder.events.contains("click")));
        assertTrue(StandIn.runUntil(() -> server.requests("/click").size() == 1));
        finishShow(controller, recorder);
    }

    /**
     * The parser keeps each list apart, picks the MP4, and reads progress offsets as given; the
     * loader hands its one result to each listener once, also to one that loads again meanwhile.
     */
    @Test
    public void readsVastDocument() throws Exception {
        StandIn.server();
        VastLoader loader = new VastLoader("https://cdn.ads.example/media/vast.xml", 320, 240);
        List<String> heard = new CopyOnWriteArrayList<>();
        // The first listener starts another load while the result is being delivered.
        loader.load(first -> {
            heard.add("first");
            loader.load(again -> heard.add("again"));
        });
        loader.load(second -> heard.add("second"));
        assertTrue(StandIn.runUntil(() -> heard.size() >= 3));
        // The expected order shows the nested listener hears the same result after the listener
        // that was already waiting, and no listener hears it twice.
        assertEquals(Arrays.asList("first", "second", "again"), heard);

        VastParser parser = new VastParser(new VastConfig(320, 240));
        // A result of 0 means the document parsed, whereas the missing document gives 900.
        assertEquals(0, parser.parse("https://cdn.ads.example/media/vast.xml"));
        AdDataSource vast = parser.getResult();
        assertEquals("https://cdn.ads.example/media/video.mp4", vast.getVideoUrl());
        // The picked MP4 is marked to be downloaded.
        assertTrue(vast.isNeedDownload());
        assertEquals(Arrays.asList("https://track.ads.example/vast/impression"), vast.getImpressionUrls());
        assertEquals(Arrays.asList("https://track.ads.example/vast/error"), vast.getErrorTracker().getUrls());
        assertEquals(Arrays.asList("https://track.ads.example/vast/click"), vast.getTrackingUrls());
        assertEquals("https://cdn.ads.example/media/landing.html", vast.getClickThrough().getUrl());
        assertEquals(Arrays.asList("https://track.ads.example/vast/skip"), vast.getTrackingEvents().get(VastEvent.skip));
        assertEquals(Arrays.asList("https://track.ads.example/vast/progress-80"),
                vast.getOffsetTrackingEvents().get(VastEvent.progress).get("80%"));
        assertEquals(900, new VastParser(new VastConfig(320, 240)).parse("https://cdn.ads.example/media/missing-vast.xml"));
    }

    /** A VAST tag that does not load leaves the ad without a video: no fill. */
    @Test
    public void failsLoadWhenVastTagFails() throws Exception {
        Recorder recorder = new Recorder();
        load("4009", recorder);
        // The first event is the load failure 5003.
        assertEquals("loadFailure 5003", recorder.events.get(0));
    }
}
