/*
 * Collects analytics events and uploads them as gzip-compressed JSON batches, keeping what it
 * cannot send for later. Events either go straight to an upload thread through uploadEvents, or
 * are stored through recordEvents, which writes each one to a disk log store with an in-memory
 * store as fallback. Failed direct uploads are stored the same way. flushCache moves buffered logs
 * into uploadable units, and uploadPendingLogs sends each unit in its own task, removing it on
 * HTTP 200 and resuming it otherwise. All entry points are static and act on one instance created
 * by init; store work runs on a single I/O thread and uploads run on a cached pool.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class StatsManager {

    /**
     * Set once by init. Each static entry point checks isInitialized before using it.
     */
    private static StatsManager instance;

    /**
     * getUploadUrl and getUploadHeaders receive the payload about to be sent; uploadPendingLogs
     * also calls getUploadUrl(null) to check that a URL is configured. saveEvent acts as a filter:
     * an event for which it returns false is neither stored nor uploaded. getCommonParams supplies
     * the top-level fields of each payload.
     */
    public interface StatsConfig {
        String getAppId();

        String getUploadUrl(String body);

        Map<String, String> getUploadHeaders(String body);

        boolean saveEvent(AnalyticsEvent event);

        Map<String, Object> getCommonParams();
    }

    private final StatsConfig config;

    private final MemoryLogStore memoryLogCache;

    private final DiskLogStorage diskLogStore;

    // for memory and disk cache
    private final ExecutorService ioExecutor;

    /**
     * A cached pool, so each upload task can get its own thread and uploads run concurrently.
     */
    private final ExecutorService uploadExecutor;

    /**
     * Only the first call creates the instance. Later calls are ignored, even when they pass a
     * different config.
     */
    public static void init(Context context, StatsConfig config) {
        if (instance == null) {
            instance = new StatsManager(context, config);
        }
    }

    /**
     * Without an app id, the process name is used instead. The disk store's first argument is true
     * only when that id equals the package name. cacheDir is null if the directory could not be
     * created.
     */
    private StatsManager(Context context, StatsConfig config) {
        this.config = config;
        String cacheDir = createStatsDir(context);
        memoryLogCache = new MemoryLogStore();
        String appId = config.getAppId();
        if (appId == null) {
            appId = readProcessName();
        }
        diskLogStore = new DiskLogStorage(TextUtils.equals(appId, context.getPackageName()),
                appId, cacheDir);
        ioExecutor = Executors.newSingleThreadExecutor();
        uploadExecutor = Executors.newCachedThreadPool();
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline. trim also strips the trailing NUL characters,
     * because String.trim removes every character at or below U+0020. Returns null on any failure.
     */
    private static String readProcessName() {
        String processName = null;
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processName;
    }

    /**
     * An upload follows this sequence: markUploading, then readLogContent, then either
     * removeUploading on success or resumeFile on failure, which keeps the unit for a later
     * attempt.
     */
    interface LogStore {
        /* Locks a log unit for uploading.
         **/
        boolean markUploading(String key);

        /* Resumes a log for uploading.
         **/
        boolean resumeFile(String key);

        /* Obtains the content of a log unit.
         **/
        String readLogContent(String key);

        /* After successful upload and remove log file
         **/
        boolean removeUploading(String key);
    }

    /**
     * Sends events in memory directly. On any non-200 status or exception, it hands them to
     * recordEvents so they are kept for a later uploadPendingLogs.
     */
    private static class UploadEventsTask implements Runnable {

        private final AnalyticsEvent[] events;
        private final StatsConfig config;

        public UploadEventsTask(StatsConfig config, AnalyticsEvent[] events) {
            this.config = config;
            this.events = events;
        }

        @Override
        public void run() {
            try {
                if (events.length == 0) {
                    return;
                }
                String payload = buildPayloadFromEvents(config, events);
                // Converts with the platform default charset, which is UTF-8 on Android and
                // matches the Content-Type header.
                byte[] bytes = payload.getBytes();
                byte[] buffer = gzipBytes(bytes);
                String msg = "UploadStats, bytes: " + bytes.length + ", zipBytes: " + (buffer != null ? buffer.length : 0);
                String url = config.getUploadUrl(payload);
                HttpClient.RequestBuilder request = new HttpClient.RequestBuilder(url);
                request.addHeader("Content-Type", "application/json;charset=UTF-8");
                // gzipBytes returns null on failure. In that case the raw bytes are sent and the
                // Content-Encoding header is left out.
                if (buffer != null) {
                    request.setBody(buffer);
                    request.addHeader("Content-Encoding", "gzip");
                } else {
                    request.setBody(bytes);
                }
                Map<String, String> headers = config.getUploadHeaders(payload);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        request.addHeader(entry.getKey(), entry.getValue());
                    }
                }
                msg = "UploadStats: " + url + "\n" + headers + "\n" + payload;
                HttpClient.HttpResponse response = request.build().post();
                if (response.statusCode != 200) {
                    // These events already passed saveEvent in uploadEvents. saveEventToStore
                    // filters them through saveEvent again before storing.
                    recordEvents(events);
                    msg = "UploadStats, upload failed: " + response.statusCode + ", saveEvents2Store.";
                    Log.e("Stats", msg);
                }
            } catch (Exception e) {
                recordEvents(events);
                String msg = "UploadStats, upload failed: " + e.getMessage() + ", saveEvents2Store.";
                Log.e("Stats", msg);
            }
        }
    }

    /**
     * Runs on the I/O thread. The event is filtered, serialized to one JSON line, and written to
     * the disk store. Only when the disk insert fails does it go to the memory store.
     */
    private static void saveEventToStore(AnalyticsEvent event) {
        if (!isInitialized()) {
            return;
        }
        if (!insertEvent(event)) {
            Log.w("Stats", "event not insert: " + event.getEvent());
            return;
        }
        String json = event.toJson().toString();
        if (!instance.diskLogStore.insertLog(0, json)) {
            Log.e("Stats", "disk log cache insert error");
            instance.memoryLogCache.insertLog(0, json);
        }
    }

    /**
     * Returns at once. The array is read later on the I/O thread, so any change the caller makes
     * before then is what gets stored.
     */
    public static void recordEvents(AnalyticsEvent[] events) {
        if (!isInitialized()) {
            return;
        }
        instance.ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (AnalyticsEvent event : events) {
                    saveEventToStore(event);
                }
            }
        });
    }

    /**
     * Filtering runs on the caller's thread. A task is submitted even when every event is
     * rejected, and it then returns immediately on the empty array.
     */
    public static void uploadEvents(AnalyticsEvent[] events) {
        if (!isInitialized()) {
            return;
        }
        List<AnalyticsEvent> list = new ArrayList<>();
        for (AnalyticsEvent event : events) {
            if (!insertEvent(event)) {
                Log.w("Stats", "event not insert: " + event.getEvent());
                continue;
            }
            list.add(event);
        }
        instance.uploadExecutor.execute(new UploadEventsTask(instance.config,
                list.toArray(new AnalyticsEvent[0])));
    }

    private static class UploadLogFileTask implements Runnable {

        private final LogStore logStore;
        private final String fileName;
        private final StatsConfig config;

        public UploadLogFileTask(StatsConfig config, LogStore logStore, String fileName) {
            this.config = config;
            this.logStore = logStore;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            String tag = fileName + ", startUpload";
            // The unit is marked before it is read. The boolean result is ignored, so the upload
            // proceeds either way.
            logStore.markUploading(fileName);
            try {
                tag = fileName + ", upload file: " + fileName;
                String content = logStore.readLogContent(fileName);
                // When no content is returned, the task ends without calling removeUploading or
                // resumeFile.
                if (content == null) {
                    tag = fileName + ", getUploadingLog null";
                    return;
                }
                // Each stored line holds one event's JSON, as written by saveEventToStore.
                String[] jsons = content.split("\n");

                String payload = buildPayloadFromJsonStrings(config, jsons);
                byte[] bytes = payload.getBytes();
                byte[] buffer = gzipBytes(bytes);
                String msg = "UploadStats, bytes: " + bytes.length + ", zipBytes: " + (buffer != null ? buffer.length : 0);
                String url = config.getUploadUrl(payload);
                HttpClient.RequestBuilder request = new HttpClient.RequestBuilder(url);
                request.addHeader("Content-Type", "application/json;charset=UTF-8");
                if (buffer != null) {
                    request.setBody(buffer);
                    request.addHeader("Content-Encoding", "gzip");
                } else {
                    request.setBody(bytes);
                }
                Map<String, String> headers = config.getUploadHeaders(payload);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        request.addHeader(entry.getKey(), entry.getValue());
                    }
                }
                msg = "UploadStats: " + url + "\n" + headers + "\n" + payload;
                HttpClient.HttpResponse response = request.build().post();
                // Only status 200 removes the unit. Any other status, or an exception below, calls
                // resumeFile so a later uploadPendingLogs can retry it.
                if (response.statusCode == 200) {
                    boolean remove = logStore.removeUploading(fileName);
                    tag = fileName + ", upload success, remove uploading: " + remove;
                } else {
                    boolean resume = logStore.resumeFile(fileName);
                    tag = fileName + ", upload failed: " + response.statusCode + response.body
                            + ", resume file name: " + resume;
                    Log.e("Stats", tag);
                }
            } catch (Exception e) {
                boolean resume = logStore.resumeFile(fileName);
                String msg = fileName + ", upload failed: " + e.getMessage()
                        + ", resume file name: " + resume;
                Log.e("Stats", msg);
            }
        }
    }

    /**
     * Lines that fail to parse are dropped silently. Elements that are not objects are discarded
     * later in buildJsonPayload.
     */
    private static String buildPayloadFromJsonStrings(StatsConfig config, String[] jsonStrings) {
        List<JsonElement> jsonList = new LinkedList<>();
        for (String jsonString : jsonStrings) {
            try {
                JsonParser parser = new JsonParser();
                JsonElement json = parser.parse(jsonString);
                jsonList.add(json);
            } catch (Exception e) {
            }
        }
        return buildJsonPayload(config, jsonList.toArray(new JsonElement[0]));
    }

    private static String buildPayloadFromEvents(StatsConfig config, AnalyticsEvent[] events) {
        List<JsonElement> jsonList = new LinkedList<>();
        for (AnalyticsEvent event : events) {
            try {
                JsonElement json = event.toJson();
                jsonList.add(json);
            } catch (Exception e) {
            }
        }
        return buildJsonPayload(config, jsonList.toArray(new JsonElement[0]));
    }

    /**
     * Only String, Boolean, Number and Character common params are copied; other values are
     * skipped. Events are grouped by their "module" field. For example, {module:a,x:1}, {module:b}
     * and {module:a,x:2} become productItemsMap {a:[{x:1},{x:2}], b:[{}]}. Events without a module
     * throw inside the try block and are skipped. The HashMap gives no fixed key order.
     */
    private static String buildJsonPayload(StatsConfig config, JsonElement[] jsonElements) {
        JsonObject params = new JsonObject();

        for (Map.Entry<String, Object> entry : config.getCommonParams().entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();
            if (v instanceof String) {
                params.addProperty(k, (String) v);
            } else if (v instanceof Boolean) {
                params.addProperty(k, (Boolean) v);
            } else if (v instanceof Number) {
                params.addProperty(k, (Number) v);
            } else if (v instanceof Character) {
                params.addProperty(k, (Character) v);
            }
        }

        Map<String, JsonArray> productItemsMap = new HashMap<>();
        for (JsonElement json : jsonElements) {
            try {
                if (json.isJsonObject()) {
                    JsonObject obj = json.getAsJsonObject();
                    String module = obj.get("module").getAsString();
                    // The element is modified in place, so module appears only as the group key
                    // and not inside the item.
                    obj.remove("module");
                    JsonArray array = productItemsMap.get(module);
                    if (array == null) {
                        array = new JsonArray();
                        productItemsMap.put(module, array);
                    }
                    array.add(obj);
                }
            } catch (Exception e) {
            }
        }

        JsonObject productItems = new JsonObject();
        for (Map.Entry<String, JsonArray> entry : productItemsMap.entrySet()) {
            productItems.add(entry.getKey(), entry.getValue());
        }
        params.add("productItemsMap", productItems);

        return params.toString();
    }

    private static boolean isInitialized() {
        if (instance == null) {
            Log.e("FenreRia", "Stats not initialized.");
            return false;
        }
        return true;
    }

    private static boolean insertEvent(AnalyticsEvent event) {
        return instance.config.saveEvent(event);
    }

    /**
     * Submitted on the I/O thread, so it runs after any recordEvents calls submitted earlier. It
     * moves buffered memory logs and stored disk files into the units that uploadPendingLogs picks
     * up.
     */
    public static void flushCache() {
        if (!isInitialized()) {
            return;
        }
        instance.ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                instance.memoryLogCache.flushBufferToChunk();
                instance.diskLogStore.moveStoreFilesToUpload();
            }
        });
    }

    public static void uploadPendingLogs() {
        if (!isInitialized()) {
            return;
        }
        // getUploadUrl(null) serves only to check that an upload URL is configured. An empty
        // result cancels the whole run.
        if (instance.config == null || TextUtils.isEmpty(instance.config.getUploadUrl(null))) {
            Log.e("Stats", "startUpload, request url is empty.");
            return;
        }

        // Memory keys are read on the caller's thread. The disk listing below is queued on the I/O
        // thread, so it sees the effects of any flushCache called before it.
        for (final String fileName : instance.memoryLogCache.getKeys()) {
            instance.uploadExecutor.execute(new UploadLogFileTask(instance.config,
                    instance.memoryLogCache, fileName));
        }
        instance.ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> fileList = instance.diskLogStore.listUploadFiles();
                for (final String fileName : fileList) {
                    instance.uploadExecutor.execute(new UploadLogFileTask(instance.config,
                            instance.diskLogStore, fileName));
                }
            }
        });
    }

    /**
     * Returns the compressed bytes, or null on failure. close runs before toByteArray because
     * close writes the gzip trailer. gzip is set to null so that the finally block does not close
     * it a second time.
     */
    private static byte[] gzipBytes(byte[] data) {
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzip = null;
        try {
            bos = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            gzip.flush();
            gzip.close();
            gzip = null;
            return bos.toByteArray();
        } catch (Exception e) {
            Log.e("Stats", e.getMessage());
            return null;
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (Exception e) {
                    Log.e("Stats", e.getMessage());
                }
            }
        }
    }

    /**
     * Creates files/Stats under app storage and grants read and execute on it to all users, not
     * only the owner. Returns null when mkdirs fails.
     */
    private static String createStatsDir(Context context) {
        String dirPath = context.getFilesDir() + File.separator + "Stats";
        File cacheDir = new File(dirPath);
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            if (!cacheDir.mkdirs()) {
                return null;
            }
            cacheDir.setReadable(true, false);
            cacheDir.setExecutable(true, false);
        }

        if (!cacheDir.exists()) {
            dirPath = context.getExternalCacheDir() + File.separator + "Stats";
            cacheDir = new File(dirPath);
            if (!cacheDir.exists() || !cacheDir.isDirectory()) {
                if (!cacheDir.mkdirs()) {
                    return null;
                }
                cacheDir.setReadable(true, false);
                cacheDir.setExecutable(true, false);
            }
        }
        return cacheDir.getAbsolutePath();
    }
}
