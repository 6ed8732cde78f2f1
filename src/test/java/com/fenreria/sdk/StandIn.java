package com.fenreria.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewRootImpl;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.SdkConfiguration;
import com.fenreria.stub.AdServer;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * Test helper: one stand-in server for the test JVM, RxJava's computation work on a scheduler
 * the tests drive, and the SDK initialised once against the stand-in.
 */
public final class StandIn {
    public static final TestScheduler computation = new TestScheduler();
    private static AdServer server;

    public static synchronized AdServer server() throws Exception {
        if (server == null) {
            server = AdServer.start();
            RxJavaPlugins.setComputationSchedulerHandler(scheduler -> computation);
        }
        return server;
    }

    public static SdkConfiguration configuration() throws Exception {
        JsonObject app = server().inventory().getAsJsonObject("app");
        return new SdkConfiguration(app.get("key").getAsString(), app.get("secret").getAsString());
    }

    /** Runs the main looper and due computation work until the condition holds (10 s at most). */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        return runUntil(condition, 10_000);
    }

    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            computation.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Moves the driven clock on, as a retry timer waits. */
    public static void advance(long seconds) {
        computation.advanceTimeBy(seconds, TimeUnit.SECONDS);
    }

    /**
     * What the system does for a window on screen, which Robolectric leaves undone: makes it
     * visible and gives it focus.
     */
    public static <T extends Activity> T showWindow(ActivityController<T> controller) {
        T activity = controller.windowFocusChanged(true).get();
        ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static void initialize() throws Exception {
        server();
        if (!FenreRiaSdk.isInitialized()) {
            FenreRiaSdk.initialize(RuntimeEnvironment.getApplication(), configuration(), () -> { });
            if (!runUntil(FenreRiaSdk::isInitialized)) {
                throw new AssertionError("SDK did not initialise");
            }
        }
    }
}
