/*
 * Collects stats events and uploads them as gzip-compressed JSON over HTTP POST. A disk log per
 * process is the first store, and an in-memory buffer takes events the disk can't. initialize must
 * run before any other static method, and each of those methods guards on checkInitialized.
 * Inserts, moves to upload and directory scans run one at a time on singleThreadExecutor, while
 * the upload tasks run concurrently on cachedThreadExecutor. A failed direct upload puts its
 * events back into the stores through asyncInsertStat, and a failed file upload hands its file
 * back through resumeUploading.
 */
package com.fenreria.sdk.core.stat;

import internal.sdk.core.stats.store.DiskLogStore;
import internal.sdk.core.stats.store.MemoryLogCache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fenreria.sdk.core.net.http.Http;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class StatsHelper {
    public static final String LTAG = "Stats";
    public static final int LOG_TYPE_UI = 0;
    public static final int LOG_TYPE_SO = 1;
    /**
     * Size threshold of 10 * 1024 = 10240. A disk file (in bytes) or the memory buffer (in chars)
     * longer than this is moved to upload before the next event is appended. The test is a strict
     * greater-than, so a file of exactly 10240 bytes still accepts one more event.
     */
    public static final long MAX_LOG_FILE_LENGTH = 10 * 1024;

    /**
     * Set once by initialize and read by every static entry point after checkInitialized passes.
     */
    public static StatsHelper instance;

    public StatsConfig config;
    public MemoryLogCache memoryCache;
    public DiskLogStore diskLog;

    /**
     * A single worker runs tasks in submission order, so inserts, moves and disk scans never
     * interleave with each other.
     */
    public ExecutorService singleThreadExecutor;
    /**
     * Starts threads as needed, so several UploadFileTask and UploadStatsTask instances can post
     * at the same time.
     */
    public ExecutorService cachedThreadExecutor;

    /**
     * Host callbacks. A null process name means it is read from /proc. URL and headers are derived
     * per JSON body, needUploadLog filters events before storage or upload, and the extra params
     * become top-level fields of every payload.
     */
    public interface StatsConfig {
        String getProcessName();
        String requestUrl(String jsonStr);
        Map<String, String> requestHeaders(String jsonStr);
        boolean needUploadLog(StatsEvent event);
        String getSource();
        Map<String, Object> getExtraParams();
    }

    /**
     * Contract that UploadFileTask drives for one named log: mark it, read it, then remove it
     * after an HTTP 200 or resume it after any failure. Both memoryCache and diskLog are passed in
     * as this type.
     */
    public interface UploadLogStore {
        boolean markUploading(String fileName);
        String readUploadingLog(String fileName);
        boolean removeUploading(String fileName);
        boolean resumeUploading(String fileName);
    }

    /**
     * Only the first call builds the instance, and later calls with a different config are
     * ignored. There is no locking, so call it once before any other static method.
     */
    public static void initialize(Context context, StatsConfig config) {
        if (instance == null) {
            instance = new StatsHelper(context, config);
        }
    }

    /**
     * The store path may be null when the directory can't be created. DiskLogStore still gets it,
     * and asyncInsertStat then falls back to memory. The process counts as main only when its name
     * equals the package name, so "com.app:push" against package "com.app" is not main.
     */
    public StatsHelper(Context context, StatsConfig config) {
        this.config = config;
        String storePath = getStatsDirPath(context);
        memoryCache = new MemoryLogCache();
        String processName = config.getProcessName();
        if (processName == null) {
            processName = readProcessName();
        }
        boolean isMainProcess = TextUtils.equals(processName, context.getPackageName());
        diskLog = new DiskLogStore(isMainProcess, processName, storePath);

        singleThreadExecutor = Executors.newSingleThreadExecutor();
        cachedThreadExecutor = Executors.newCachedThreadPool();
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline. trim strips the trailing NUL padding because it
     * removes every char up to U+0020. Any exception, including the NullPointerException from trim
     * on an empty file, yields null.
     */
    public static String readProcessName() {
        File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
        try (BufferedReader mBufferedReader = new BufferedReader(new FileReader(file))) {
            String processName = mBufferedReader.readLine().trim();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getStatsDirPath(Context context) {
        // The first choice is files/Stats under the app's internal storage.
        File file = new File(context.getFilesDir() + File.separator + "Stats");
        if (!file.exists() || !file.isDirectory()) {
            if (!file.mkdirs()) {
                return null;
            }
            // The false owner-only flag grants read and search permission to all users, so other
            // processes can reach the directory.
            file.setReadable(true, false);
            file.setExecutable(true, false);
        }
        if (!file.exists()) {
            file = new File(context.getExternalCacheDir() + File.separator + "Stats");
            if (!file.exists() || !file.isDirectory()) {
                if (!file.mkdirs()) {
                    return null;
                }
                file.setReadable(true, false);
                file.setExecutable(true, false);
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Either returns true or throws, never false, so callers use it purely as a guard.
     */
    public static boolean checkInitialized() {
        if (instance != null) return true;
        throw new IllegalStateException("StatsHelp not initialized");
    }

    /**
     * Queued on the single thread, so the move happens after every insert queued before it. It
     * does not upload anything; startUpload sends what was moved.
     */
    public static void transSaveFiles2Upload() {
        checkInitialized();
        instance.singleThreadExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        instance.memoryCache.moveToUpload();
                        instance.diskLog.moveToUpload();
                    }
                });
    }

    public static void startUpload() {
        checkInitialized();
        // The memory names are copied into a list on the caller's thread before any task is
        // submitted, so the enumeration is finished before uploads start changing the cache.
        MemoryLogCache cache = instance.memoryCache;
        ArrayList<String> memoryFileNames = new ArrayList<>();
        Enumeration keys = cache.uploadingLogs.keys();
        while (keys.hasMoreElements()) {
            memoryFileNames.add((String) keys.nextElement());
        }
        for (String fileName : memoryFileNames) {
            instance.cachedThreadExecutor.execute(
                    new UploadFileTask(instance.config, instance.memoryCache, fileName));
        }
        // The disk scan is queued behind earlier inserts and moves, so it sees the files they
        // produced.
        instance.singleThreadExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        DiskLogStore disk = instance.diskLog;
                        ArrayList<String> diskFileNames = new ArrayList<>();
                        if (disk.storePath != null) {
                            File dir = new File(disk.storePath);
                            File[] files;
                            if (dir.exists() && (files = dir.listFiles()) != null) {
                                // Only finished upload files, not the ones still being written
                                for (File file : files) {
                                    // For example, "upload_1" is sent and "upload_1.tmp" is
                                    // skipped. Any file whose name doesn't start with "upload" is
                                    // also left alone.
                                    if (file.getName().startsWith("upload") && !file.getName().endsWith(".tmp")) {
                                        diskFileNames.add(file.getName());
                                    }
                                }
                            }
                        }
                        for (String fileName : diskFileNames) {
                            instance.cachedThreadExecutor.execute(
                                    new UploadFileTask(instance.config, instance.diskLog, fileName));
                        }
                    }
                });
    }

    /**
     * Each accepted event becomes one compact JSON line via Gson's toString, which escapes
     * embedded newlines. UploadFileTask depends on this when it splits a log on "\n".
     */
    public static void asyncInsertStat(final StatsEvent[] events) {
        checkInitialized();
        instance.singleThreadExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        for (StatsEvent e : events) {
                            checkInitialized();
                            if (!instance.config.needUploadLog(e)) {
                                Log.w(LTAG, "event not insert: " + e.getEventName());
                                continue;
                            }
                            String content = e.toJsonTree().toString();
                            boolean r;
                            DiskLogStore disk = instance.diskLog;
                            // A null store path makes the insert count as failed, so the event
                            // goes to the memory buffer below.
                            if (disk.storePath == null) {
                                Log.e("Stats DiskLog", "insertLog error: mStorePath is null");
                                r = false;
                            } else {
                                File file = new File(disk.currentFilePath);
                                // Hand a full log file over to upload before writing more
                                if (file.exists() && file.length() > MAX_LOG_FILE_LENGTH) {
                                    String msg = String.format("%s length is %d > %d, startUpload",
                                            file.getName(), file.length(), MAX_LOG_FILE_LENGTH);
                                    // startUpload is called from this single-thread task, so the
                                    // disk scan it queues runs only after the whole current batch
                                    // of events has been handled.
                                    disk.moveToUpload();
                                    startUpload();
                                }
                                // A missing file is created first, and a creation failure counts
                                // as a failed insert.
                                if (!file.exists() || file.isDirectory()) {
                                    boolean created;
                                    try {
                                        created = file.createNewFile();
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                        created = false;
                                    }
                                    r = created && DiskLogStore.appendLog(file, content);
                                } else {
                                    r = DiskLogStore.appendLog(file, content);
                                }
                            }
                            // Memory fallback, synchronized on the cache object so it doesn't
                            // collide with other threads using that object's lock.
                            if (!r) {
                                Log.e(LTAG, "disk log cache insert error");
                                MemoryLogCache cache = instance.memoryCache;
                                synchronized (cache) {
                                    if (cache.buffer.length() > MAX_LOG_FILE_LENGTH) {
                                        cache.moveToUpload();
                                        startUpload();
                                    }
                                    // The separator goes only between entries, never before the
                                    // first, which keeps the buffer in the same one-event-per-line
                                    // format as the disk files.
                                    if (cache.buffer.length() > 0) {
                                        cache.buffer.append("\n");
                                    }
                                    cache.buffer.append(content);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Filters on the caller's thread, then posts the remaining events in one request on the cached
     * pool without going to disk first. The events reach the stores only if that upload fails.
     */
    public static void asyncUploadStats(final StatsEvent[] events0) {
        checkInitialized();
        ArrayList<StatsEvent> list = new ArrayList<>();
        for (StatsEvent event : events0) {
            if (!instance.config.needUploadLog(event)) {
                Log.w(LTAG, "event not insert: " + event.getEventName());
            } else {
                list.add(event);
            }
        }
        instance.cachedThreadExecutor.execute(
                new UploadStatsTask(instance.config, list.toArray(new StatsEvent[list.size()])));
    }

    /**
     * Only String, Boolean, Number and Character extra params are copied, and any other value type
     * is dropped silently. "stats" is added last, so it overwrites an extra param of that name.
     * For example, extras {"app":"x"} and two lines produce {"app":"x","stats":[{...},{...}]}.
     */
    public static String buildJsonFromStrings(StatsConfig config, String[] strings) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> en : config.getExtraParams().entrySet()) {
            if (en.getValue() instanceof String) {
                json.addProperty(en.getKey(), (String) en.getValue());
            } else if (en.getValue() instanceof Boolean) {
                json.addProperty(en.getKey(), (Boolean) en.getValue());
            } else if (en.getValue() instanceof Number) {
                json.addProperty(en.getKey(), (Number) en.getValue());
            } else if (en.getValue() instanceof Character) {
                json.addProperty(en.getKey(), (Character) en.getValue());
            }
        }
        JsonArray array = new JsonArray();
        for (String str : strings) {
            try {
                array.add(new JsonParser().parse(str));
            } catch (Exception e) {
                // A line that doesn't parse is skipped rather than failing the whole upload.
                continue;
            }
        }
        json.add("stats", array);
        String jsonStr = json.toString();
        return jsonStr;
    }

    /**
     * Builds the same wrapper as buildJsonFromStrings, but each element comes from the event
     * object instead of a stored line.
     */
    public static String buildJsonFromEvents(StatsConfig config, StatsEvent[] events) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> en : config.getExtraParams().entrySet()) {
            if (en.getValue() instanceof String) {
                json.addProperty(en.getKey(), (String) en.getValue());
            } else if (en.getValue() instanceof Boolean) {
                json.addProperty(en.getKey(), (Boolean) en.getValue());
            } else if (en.getValue() instanceof Number) {
                json.addProperty(en.getKey(), (Number) en.getValue());
            } else if (en.getValue() instanceof Character) {
                json.addProperty(en.getKey(), (Character) en.getValue());
            }
        }
        JsonArray array = new JsonArray();
        for (StatsEvent e : events) {
            array.add(e.toJsonTree());
        }
        json.add("stats", array);
        return json.toString();
    }

    public static class UploadStatsTask implements Runnable {
        public StatsConfig config;
        public StatsEvent[] events;

        public UploadStatsTask(StatsConfig config, StatsEvent[] events) {
            this.config = config;
            this.events = events;
        }

        @Override
        public void run() {
            String str = "UploadStats, startUpload: " + events.length;
            try {
                // An empty array returns before any request, and since nothing was thrown nothing
                // is re-inserted.
                if (events.length == 0) {
                    return;
                }

                String jsonStr = buildJsonFromEvents(config, events);
                // Android's default charset is UTF-8, which matches the Content-Type header.
                byte[] content = jsonStr.getBytes();
                byte[] zipContent = gzipCompress(content);
                String str2 =
                        "UploadStats, bytes: "
                                + content.length
                                + ", zipBytes: "
                                + (zipContent != null ? zipContent.length : 0);
                // The URL and headers are derived from the uncompressed JSON, so the config can
                // route or sign based on the content.
                String url = config.requestUrl(jsonStr);
                Http.HttpBuilder builder = new Http.HttpBuilder(url);
                builder.header("Content-Type", "application/json;charset=UTF-8");
                // A null from gzipCompress falls back to the raw body without a Content-Encoding
                // header.
                if (zipContent != null) {
                    builder.body(zipContent);
                    builder.header("Content-Encoding", "gzip");
                } else {
                    builder.body(content);
                }
                Map<String, String> headers = config.requestHeaders(jsonStr);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        builder.header(entry.getKey(), entry.getValue());
                    }
                }
                String str3 = "UploadStats: " + url + "\n" + headers + "\n" + jsonStr;
                Http.HttpResult result = builder.build().postExt();
                // Only 200 counts as success. Any other code, such as 204 or 500, re-inserts the
                // events through asyncInsertStat, where needUploadLog filters them again and they
                // are later sent as a file upload.
                if (result.code != 200) {
                    asyncInsertStat(events);
                    String str5 =
                            "UploadStats, upload failed: "
                                    + result.code
                                    + ", saveEvents2Store.";
                    Log.e(LTAG, str5);
                }
            } catch (Exception e) {
                // Exceptions from the network or the config callbacks take the same re-insert path
                // as a non-200 response.
                asyncInsertStat(events);
                String str6 =
                        "UploadStats, upload failed: " + e.getMessage() + ", saveEvents2Store.";
                Log.e(LTAG, str6);
            }
        }
    }

    public static class UploadFileTask implements Runnable {
        public StatsConfig config;
        public UploadLogStore logStore;
        public String fileName;

        public UploadFileTask(StatsConfig config, UploadLogStore logStore, String fileName) {
            this.config = config;
            this.logStore = logStore;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            String str = fileName + ", startUpload";
            // Marks the log before reading it, and the return value is not checked.
            logStore.markUploading(fileName);

            try {
                String str2 = fileName + ", upload file: " + fileName;
                String logStr = logStore.readUploadingLog(fileName);
                // With no content the task returns without a request and without calling
                // removeUploading or resumeUploading.
                if (logStr == null) {
                    String str3 = fileName + ", getUploadingLog null";
                    return;
                }

                // Splitting on "\n" mirrors the separator used by the memory buffer, and Java's
                // split drops trailing empty strings.
                String[] strings = logStr.split("\n");
                String jsonStr = buildJsonFromStrings(config, strings);

                byte[] content = jsonStr.getBytes();
                byte[] zipContent = gzipCompress(content);

                String str4_1 =
                        "UploadStats, bytes: "
                                + content.length
                                + ", zipBytes: "
                                + (zipContent != null ? zipContent.length : 0);
                String url = config.requestUrl(jsonStr);
                Http.HttpBuilder builder = new Http.HttpBuilder(url);
                builder.header("Content-Type", "application/json;charset=UTF-8");
                if (zipContent != null) {
                    builder.body(zipContent);
                    builder.header("Content-Encoding", "gzip");
                } else {
                    builder.body(content);
                }
                Map<String, String> headers = config.requestHeaders(jsonStr);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        builder.header(entry.getKey(), entry.getValue());
                    }
                }
                String str3 = "UploadStats: " + url + "\n" + headers + "\n" + jsonStr;
                Http.HttpResult result = builder.build().postExt();
                // A 200 deletes the log. Any other status hands it back through resumeUploading,
                // so a later startUpload can pick it up again.
                if (result.code == 200) {
                    boolean succ = logStore.removeUploading(fileName);
                    String str5 = fileName + ", upload success, remove uploading: " + succ;
                } else {
                    boolean couldErr = logStore.resumeUploading(fileName);
                    String str6 =
                            fileName
                                    + ", upload failed: "
                                    + result.code
                                    + (String) result.data
                                    + ", resume file name: "
                                    + couldErr;
                    Log.e(LTAG, str6);
                }
            } catch (Exception e) {
                // A failure anywhere after markUploading, including a bad status or an exception
                // from the config callbacks, also resumes the file.
                boolean couldErr = logStore.resumeUploading(fileName);
                String str7 =
                        fileName
                                + ", upload failed: "
                                + e.getMessage()
                                + ", resume file name: "
                                + couldErr;
                Log.e(LTAG, str7);
            }
        }
    }

    /**
     * Returns the gzip bytes, or null after logging when compression fails. close writes the gzip
     * trailer, so toByteArray must come after it. Setting gos to null stops the finally block from
     * closing the stream a second time.
     */
    public static byte[] gzipCompress(byte[] content) {
        GZIPOutputStream gos = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(baos);
            gos.write(content);
            gos.flush();
            gos.close();
            gos = null;
            return baos.toByteArray();
        } catch (Exception e) {
            Log.e(LTAG, e.getMessage());
        } finally {
            if (gos != null) {
                try {
                    gos.close();
                } catch (Exception e) {
                    Log.e(LTAG, e.getMessage());
                }
            }
        }
        return null;
    }
}
