package com.fenreria.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.fenreria.stub.AdServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Runs the example host app under Robolectric against the stand-in server: starts the server,
 * launches ExampleActivity, runs the main looper until the run finishes or 60 s pass, saves the
 * screen to target/example.png, sends the app to the background as a user leaving it would, and
 * prints the requests the server received (the statistics upload last).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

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
            long end = System.currentTimeMillis() + 60_000;
            while (!activity.finishedRun && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File shot = new File("target/example.png");
            try (OutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ExampleActivity.print("screen saved to " + shot.getPath());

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
