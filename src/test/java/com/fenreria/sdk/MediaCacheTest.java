/*
 * Drives DownloadManager and CacheDirectory against StandIn's AdServer. The first test starts two
 * downloads of one URL before either can finish, waits for both callbacks, downloads the URL again
 * and then counts the server's requests. The second test fills the cache directory with sparse
 * files of set ages and calls trimCache directly.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenreria.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** The media cache against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {

    /** Two callers of one URL share one download; a cached file is served without a request. */
    @Test
    public void downloadsMediaOnceForAllCallers() throws Exception {
        AdServer server = StandIn.server();
        StandIn.initialize();
        String url = "https://cdn.ads.example/media/image.png";
        List<String> paths = new ArrayList<>();
        // This local class hides the package's Recorder helper inside this method; both outcomes
        // go into paths, so a failure shows as the word error rather than a missing entry.
        class Recorder implements DownloadManager.DownloadCallback {
            @Override
            public void onSuccess(String adSourceUrl, String absolutePath) {
                paths.add(absolutePath);
            }

            @Override
            public void onError(String adSourceUrl) {
                paths.add("error");
            }
        }
        DownloadManager.DownloadCallback callback = new Recorder();
        DownloadManager.getInstance().download(RuntimeEnvironment.getApplication(), url, callback);
        // Nothing is pumped between the two calls, so this one starts while the first download is
        // still in flight and must join it.
        DownloadManager.getInstance().download(RuntimeEnvironment.getApplication(), url, new Recorder());
        assertTrue(StandIn.runUntil(() -> paths.size() == 2));
        assertEquals(paths.get(0), paths.get(1));
        assertTrue(new File(paths.get(0)).length() > 0);

        // The first callback object is reused, and this call must be answered from the file
        // already on disk.
        DownloadManager.getInstance().download(RuntimeEnvironment.getApplication(), url, callback);
        assertTrue(StandIn.runUntil(() -> paths.size() == 3));
        // One request for three downloads: the shared one plus the later cache hit.
        assertEquals(1, server.requests("/media/image.png").size());
    }

    /** Over 150 MB the cache drops its oldest 40 % plus one. */
    @Test
    public void trimsCacheOverLimit() throws Exception {
        CacheDirectory cache = CacheDirectory.getInstance(RuntimeEnvironment.getApplication());
        File dir = new File(cache.getCacheDirPath());
        for (int i = 0; i < 5; i++) {
            File file = new File(dir, "f" + i);
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.setLength(40L * 1024 * 1024);
            }
            // Timestamps rise with i, so f0 is oldest. Five 40 MB files make 200 MB, over the
            // limit; 40 % of 5 is 2, plus one is 3, so f0 to f2 go and f3 and f4 stay.
            file.setLastModified(1_000_000L * (i + 1));
        }
        cache.trimCache();
        assertFalse(new File(dir, "f0").exists());
        assertFalse(new File(dir, "f2").exists());
        assertTrue(new File(dir, "f3").exists());
        assertTrue(new File(dir, "f4").exists());
    }
}
