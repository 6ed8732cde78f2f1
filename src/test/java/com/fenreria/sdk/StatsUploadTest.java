/*
 * Tests statistics storage and upload. The first test sends the app to the background by pausing
 * and stopping an Activity, which makes the SDK post stored events to /log/upload on StandIn's
 * server. A refused post must come back as a numbered upload file and be sent on the next
 * background. The second test drives DiskLogStorage directly to show when its store file rotates
 * into an upload slot.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenreria.stub.AdServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Statistics upload against the stand-in. Each lifecycle test has a JVM of its own: Robolectric gives each test a new Application. */
@RunWith(RobolectricTestRunner.class)
public class StatsUploadTest {

    /** Init's event is uploaded when the app goes to the background; a refused upload is kept. */
    @Test
    public void uploadsEventsOnBackgroundAndKeepsRefusedOnes() throws Exception {
        AdServer server = StandIn.server();
        StandIn.initialize();
        server.refuse("/log/upload");
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        // Stopping the only activity sends the app to the background.
        app.pause().stop();
        assertTrue(StandIn.runUntil(() -> server.requests("/log/upload").size() == 1));
        // The refused batch is written back under the files directory's Stats folder as
        // upload_0.txt.
        File putBack = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Stats/upload_0.txt");
        assertTrue(StandIn.runUntil(putBack::exists));

        server.accept("/log/upload");
        // A second activity going to the background triggers the next upload, which must carry the
        // init event kept from the refused one.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertTrue(StandIn.runUntil(() -> server.requests("/log/upload").size() == 2));
        AdServer.Request upload = server.requests("/log/upload").get(1);
        assertEquals("log.ads.example", upload.host);
        // The sign query parameter is Signer.sign applied to the body with the report secret
        // appended.
        assertEquals(Signer.sign(upload.body + "report-secret"), upload.query.get("sign"));
        JsonObject payload = JsonParser.parseString(upload.body).getAsJsonObject();
        assertEquals("report-key", payload.get("key").getAsString());
        JsonObject event = payload.getAsJsonObject("productItemsMap").getAsJsonArray("sdk_init").get(0).getAsJsonObject();
        assertEquals("init", event.get("event").getAsString());
        assertTrue(event.get("data").getAsString().contains("\"success\":true"));
    }

    /** A store file past 2048 bytes moves to the next upload slot before the next line. */
    @Test
    public void rotatesFullStoreIntoUploadFile() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rotation");
        dir.mkdirs();
        DiskLogStorage store = new DiskLogStorage(false, "app", dir.getPath());
        String line = new String(new char[100]).replace('\0', 'x');
        for (int i = 0; i < 21; i++) {
            store.insertLog(0, line);
        }
        assertTrue(store.listUploadFiles().isEmpty());
        store.insertLog(0, "last");
        assertEquals(Collections.singletonList("upload_0.txt"), store.listUploadFiles());
        // Each line adds 100 characters plus one separator, so 21 lines give 21 × 101 − 1 = 2120
        // bytes. After 20 lines the file holds 2019, under 2048, so the 21st line is still
        // appended. Only the insert after it finds the file full and moves it to upload_0.txt.
        assertEquals(21 * 101 - 1, new File(dir, "upload_0.txt").length());
        assertEquals("last", FileUtils.readFile(new File(dir, "app_store.txt"), StandardCharsets.UTF_8));
    }
}
