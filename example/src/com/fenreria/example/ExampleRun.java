package com.fenreria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import com.fenreria.sdk.R;
import com.fenreria.sdk.StandIn;
import com.fenreria.sdk.rewardedvideo.InterstitialShowActivity;
import com.fenreria.stub.AdServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the example host app under Robolectric against the stand-in server: starts the server,
 * launches ExampleActivity, runs the main looper until the run finishes or 60 s pass (starting the
 * SDK's ad screen when the app shows an ad, and acting as the user on it), saves the screen to
 * target/example.png, sends the app to the background as a user leaving it would, and
 * prints the requests the server received (the statistics upload last).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    private final Set<TextureView> surfaced = new HashSet<>();
    private final Set<MediaPlayer> rendered = new HashSet<>();
    private final Set<WebView> committed = new HashSet<>();
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    /**
     * What the phone's graphics, media and browser engine do, which Robolectric leaves undone: the
     * window's draw pass runs each frame (Robolectric's window has no surface, so it never does; the
     * SDK measures there how much of its ad is seen), a texture view on screen gets its surface, a
     * playing video renders its first frame, and a web page is shown. Robolectric's player
     * plays any file for 5 s.
     */
    private void renderVideo(Activity screen) {
        screen.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        for (TextureView view : find(screen.getWindow().getDecorView(), TextureView.class, new ArrayList<>())) {
            if (view.isShown() && view.getSurfaceTextureListener() != null && surfaced.add(view)) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
            }
        }
        // The browser engine shows each page (Robolectric's WebView draws nothing of it).
        for (WebView web : find(screen.getWindow().getDecorView(), WebView.class, new ArrayList<>())) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && shadowOf(web).getWebViewClient() != null && committed.add(web)) {
                shadowOf(web).getWebViewClient().onPageCommitVisible(web, url);
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
            }
        }
        for (MediaPlayer player : players) {
            try {
                if (player.isPlaying() && rendered.add(player)) {
                    shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            } catch (IllegalStateException released) {
                players.remove(player);
            }
        }
    }

    private static <T> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** The system starts the SDK activity the app or the SDK asked for, on top of the others. */
    private static Activity startPending(Activity screen, List<ActivityController<? extends Activity>> screens) throws Exception {
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started == null || started.getComponent() == null || !started.getComponent().getClassName().startsWith("com.fenreria.sdk.")) {
            return screen;
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        StandIn.showWindow(next);
        screens.add(next);
        return next.get();
    }

    /** The close of a rewarded ad's end popup, once that popup shows over the screen. */
    private static View endPopupClose(Activity screen) {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getContext() == screen && window.isShown() && window.findViewById(R.id.type11or12_pop_bg) != null) {
                return window.findViewById(R.id.type12_mid_close_icon);
            }
        }
        return null;
    }

    /** Draws the screen with the windows over it (popups, dialogs) where their gravity puts them. */
    private static boolean save(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window != root && window.isShown() && window.getContext() == screen
                    && window.getLayoutParams() instanceof WindowManager.LayoutParams) {
                int gravity = ((WindowManager.LayoutParams) window.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK;
                int top = gravity == Gravity.BOTTOM ? root.getHeight() - window.getHeight()
                        : gravity == Gravity.CENTER_VERTICAL ? (root.getHeight() - window.getHeight()) / 2 : 0;
                canvas.save();
                canvas.translate(0, top);
                window.draw(canvas);
                canvas.restore();
            }
        }
        File shot = new File("target/example.png");
        try (OutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ExampleActivity.print("screen saved to " + shot.getPath());
        return true;
    }

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        try {
            JsonObject app = server.inventory().getAsJsonObject("app");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_APP_KEY, app.get("key").getAsString())
                    .putExtra(ExampleActivity.EXTRA_APP_SECRET, app.get("secret").getAsString());
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            ExampleActivity activity = controller.get();
            StandIn.showWindow(controller);
            Activity screen = activity;
            // The activities the app and the SDK start, on top of one another.
            List<ActivityController<? extends Activity>> screens = new ArrayList<>();
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
            boolean saved = false;
            View offered = null;
            long offeredSince = 0;
            long end = System.currentTimeMillis() + 60_000;
            while (!activity.finishedRun && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
                screen = startPending(screen, screens);
                renderVideo(screen);
                View jump = screen.findViewById(R.id.jump_icon);
                View close = endPopupClose(screen);
                if (close == null) {
                    close = screen.findViewById(R.id.close_icon);
                }
                if (close == null || screen.isFinishing()) {
                    continue;
                }
                // The user looks at the screen for a second before tapping what it offers.
                View control = close.getVisibility() == View.VISIBLE ? close
                        : jump != null && jump.getVisibility() == View.VISIBLE ? jump : null;
                if (control != offered) {
                    offered = control;
                    offeredSince = System.currentTimeMillis();
                }
                if (control == null || System.currentTimeMillis() - offeredSince < 1_000) {
                    continue;
                }
                if (!saved) {
                    saved = save(screen);
                }
                // The user closes the ad once it offers to; an interstitial can be skipped first.
                if (control == close) {
                    close.performClick();
                    for (int i = screens.size() - 1; i >= 0; i--) {
                        screens.get(i).pause().stop().destroy();
                    }
                    screens.clear();
                    screen = activity;
                } else if (screen instanceof InterstitialShowActivity) {
                    jump.performClick();
                }
            }
            // The screen stays up, redrawn, so late images show and the ad's view is seen long
            // enough for its impression ping to reach the server (at most 10 s).
            long shown = System.currentTimeMillis() + 2_000;
            for (end = shown + 8_000; System.currentTimeMillis() < end
                    && (System.currentTimeMillis() < shown || server.requests("/imp").isEmpty()); ) {
                screen = startPending(screen, screens);
                renderVideo(screen);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            if (!saved) {
                save(screen);
            }

            // The user leaves the app: it goes to the background and the SDK uploads its events.
            controller.pause().stop();
            end = System.currentTimeMillis() + 10_000;
            while (server.requests("/log/upload").isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            for (AdServer.Request request : server.requests()) {
                ExampleActivity.print("server got: " + request);
            }
        } finally {
            server.stop();
        }
    }
}
