/*
 * Fetches an HTML page with a disk-cache fallback and records it for offline use. fetchHtml asks
 * OfflineFetcher for the page and reads DiskResourceCache instead when there is no response or a
 * 304. A cacheable 2xx body comes back as a CachingStream, which keeps the bytes the caller reads
 * and, after close, stores them with an OfflineConfig listing the page's resource URLs. readHtml
 * serves only cached copies, and readResource finds a resource file through its page's stored
 * config. ResponseStream hands the body from a background reader thread to the caller through a
 * queue of chunks.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

public class HtmlResourceLoader {
    private final static String TAG = "HtmlResourceLoader";
    private DiskResourceCache resourceCache;
    private OfflineConfigManager offlineConfigStore;
    private OfflineFetcher htmlRequester;
    private OfflineConfig offlineConfig;
    private Context context;

    public HtmlResourceLoader(Context context,
                              OfflineConfigManager offlineConfigStore,
                              OfflineFetcher htmlRequester,
                              DiskResourceCache resourceCache) {
        this.context = context;
        this.offlineConfigStore = offlineConfigStore;
        this.htmlRequester = htmlRequester;
        this.resourceCache = resourceCache;
    }

    /**
     * Waits up to 5000 for a response. When there is no response at all, the cached copy is used
     * instead. Either copy is recorded in offlineConfig, the config of the fetch that asked.
     */
    private InputStream readHtmlFromNetwork(String url, Map<String, String> headers, boolean cacheable, OfflineConfig offlineConfig) {
        HttpResponse response = this.htmlRequester.fetchHtml(this.context, url, headers, 5000L);
        // When there is no response at all, the read falls back to the cache, which can itself
        // return null.
        if (response == null) {
            return readHtmlFromCache(url, offlineConfig);
        }
        // 支持 HTTP 缓存协议(304 判断)，获取缓存 HTTP 头
        Map<String, List<String>> responseHeaders = response.getHeaders();
        // On 304 the cached copy is served. The headers and the stored config's update time are
        // refreshed only when a cached file was found; otherwise null is returned. The response is
        // closed either way.
        if (response.getStatusCode() == 304) {
            InputStream result = readHtmlFromCache(url, offlineConfig);
            if (result != null) {
                // 更新缓存头和离线配置的更新时间
                this.resourceCache.saveHeaders(url, responseHeaders);
                OfflineConfig storedConfig = this.offlineConfigStore.getConfig(url);
                if (storedConfig != null && storedConfig.getHtml() != null) {
                    storedConfig.getHtml().setUpdateTime(System.currentTimeMillis());
                    this.offlineConfigStore.saveConfig(storedConfig);
                }
            }
            response.close();
            return result;
        }
        // Any other status outside 200..299, such as 404 or 500, returns null without trying the
        // cache.
        if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
            response.close();
            return null;
        }
        if (response.getBody() == null) {
            response.close();
            return null;
        }
        // The headers are stored now, but the body reaches the disk only when the caller closes
        // the CachingStream.
        if (cacheable) {
            resourceCache.saveHeaders(url, responseHeaders);
            return new CachingStream(url, response, offlineConfig);
        }
        // Non-cacheable responses are streamed without storing anything.
        return new ResponseStream(response);
    }

    private InputStream readHtmlFromCache(String url, OfflineConfig offlineConfig) {
        // 先检测缓存文件
        File cacheFile = this.resourceCache.getCachedFile(url);
        // Only non-empty regular files are served. The hit is also recorded as the html asset of
        // the given config, if there is one.
        if (cacheFile != null && cacheFile.exists() && cacheFile.isFile() && (cacheFile.length() != 0)) {
            try {
                // The caller owns the returned stream and must close it.
                InputStream fis = new FileInputStream(cacheFile);
                if (offlineConfig != null) {
                    OfflineConfig.AssetConfig htmlAsset = new OfflineConfig.AssetConfig();
                    htmlAsset.setUrl(url);
                    htmlAsset.setPath(cacheFile.getPath());
                    offlineConfig.setHtml(htmlAsset);
                }
                OfflineWebCache.touch(cacheFile);
                return fis;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * For each resource URL parsed from the HTML, the stored entry is reused when the previous
     * config has one. Otherwise an entry with no path and time 0 is added to offlineConfig, the
     * config of the fetch that read this HTML.
     */
    private void saveOfflineResources(String url, byte[] htmlContent, OfflineConfig offlineConfig) {
        // Runs on CachingStream's save thread, after the HTML bytes have been stored.
        Set<String> resources = OfflinePageLoader.parseHtmlResources(url, htmlContent, null);
        OfflineConfig previousConfig = this.offlineConfigStore.getConfig(url);
        for (String resourceUrl : resources) {
            OfflineConfig.AssetConfig resourceAsset = new OfflineConfig.AssetConfig();
            resourceAsset.setUrl(resourceUrl);
            OfflineConfig.AssetConfig previousAsset;
            if (previousConfig != null) {
                previousAsset = previousConfig.findResource(resourceUrl);
            } else {
                previousAsset = null;
            }
            if (previousAsset != null) {
                // readResource returns null for an entry whose path is still null, as is the case
                // for the entries added in the else branch.
                offlineConfig.mergeResource(resourceUrl, previousAsset);
            } else {
                offlineConfig.upsertResource(resourceUrl, null, 0L);
            }
        }
        // The config is saved even when no resources were found, so the page's html entry is still
        // stored.
        this.offlineConfigStore.saveConfig(offlineConfig);
    }

    public InputStream readHtml(String url) {
        // 检查缓存渠道是否未过期
        if (!this.resourceCache.isExpired(url)) {
            InputStream result = readHtmlFromCache(url, this.offlineConfig);
            if (result != null) return result;
        }
        // 检查离线缓存的更新时间是否仍然新鲜
        OfflineConfig storedConfig = this.offlineConfigStore.getConfig(url);
        if (OfflineManager.isRecent(storedConfig)) {
            InputStream result = readHtmlFromCache(url, this.offlineConfig);
            if (result != null) return result;
        }
        return null;
    }

    public InputStream fetchHtml(String url, Map<String, String> headers, boolean cacheable) {
        // Each call replaces the shared offlineConfig, so readHtml's cache hits go into the config
        // of the most recent fetch; this fetch's own cache hit and CachingStream keep the config it
        // makes here, even when another fetch starts during its network wait. The HTML URL is
        // stored without its query.
        OfflineConfig config = new OfflineConfig();
        this.offlineConfig = config;
        config.setHtmlUrl(UrlUtils.stripQuery(url));

        return readHtmlFromNetwork(url, headers, cacheable, config);
    }

    public InputStream readResource(String originUrl, String resourceUrl) {
        OfflineConfig originConfig = this.offlineConfigStore.getConfig(originUrl);
        // Resources are found only through the config stored under the page URL that referenced
        // them.
        if (originConfig == null) return null;
        OfflineConfig.AssetConfig asset = originConfig.findResource(resourceUrl);
        if (asset == null) {
            Log.e(TAG, String.format("readResourceFromCache error: not found resource '%s' in html '%s", resourceUrl, originUrl));
            return null;
        }
        String cachePath = asset.getPath();
        if (cachePath == null) {
            Log.e(TAG, "readResourceFromCache error: not found cache.");
            return null;
        }

        File cacheFile = new File(cachePath);
        // A missing, non-regular or empty file returns null without a log, unlike the two cases
        // above.
        if (!cacheFile.exists() || !cacheFile.isFile() || (cacheFile.length() == 0)) {
            return null;
        }

        try {
            return new FileInputStream(cacheFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Response stream that also keeps the bytes it hands out and, once closed, saves them as the offline html.
     */
    public class CachingStream extends ResponseStream {
        private String url;
        private byte[] buffer;
        private int cachedCount = 0;
        /**
         * Content length taken from the response; it is -1 when unknown, which turns off the
         * completeness check.
         */
        private long expectedLength;
        private final OfflineConfig offlineConfig;

        public CachingStream(String url, HttpResponse response, OfflineConfig offlineConfig) {
            super(response);

            this.url = url;
            this.offlineConfig = offlineConfig;
            this.expectedLength = response.getContentLength();
            this.buffer = new byte[10240];
        }

        private void appendByte(byte b) {
            // The buffer grows by 4096 each time it is full: the 10241st byte grows the initial
            // 10240-byte array to 14336.
            if (this.cachedCount >= this.buffer.length) {
                int newLength = this.buffer.length + 4096;
                this.buffer = Arrays.copyOf(this.buffer, newLength);
            }
            this.buffer[this.cachedCount++] = b;
        }

        private void saveOfflineCache() {
            // 只保存完整读取的内容
            if (this.expectedLength != -1 && expectedLength != this.cachedCount) {
                return;
            }
            // An empty body is never stored.
            if (this.cachedCount == 0) {
                return;
            }
            // The disk writes and resource parsing run on a new thread, so close returns without
            // waiting for them.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // 缓存离线文件
                    byte[] cachedBytes = Arrays.copyOf(buffer, cachedCount);
                    String cachedFile = HtmlResourceLoader.this.resourceCache.saveBytes(url, cachedBytes);
                    OfflineConfig.AssetConfig htmlAsset = new OfflineConfig.AssetConfig();
                    htmlAsset.setUrl(url);
                    htmlAsset.setPath(cachedFile);
                    htmlAsset.setResponseTime(System.currentTimeMillis());
                    htmlAsset.setUpdateTime(System.currentTimeMillis());
                    // The config is the one made by the fetchHtml call that created this stream,
                    // not the shared field.
                    offlineConfig.setHtml(htmlAsset);
                    saveOfflineResources(url, cachedBytes, offlineConfig);
                }
            }.start();


        }

        @Override
        public int read() {
            // InputStream's default bulk read calls read() once per byte, so bytes read in bulk
            // are recorded here too.
            int ch = super.read();
            if (ch >= 0) {
                appendByte((byte) ch);
            }
            return ch;
        }

        @Override
        public void close() throws IOException {
            // The buffer is kept after super.close, so the save still sees every byte that was
            // read.
            super.close();
            saveOfflineCache();
        }
    }

    /**
     * Reads the response body on a background thread and hands it out byte by byte.
     */
    public static class ResponseStream extends InputStream {
        private HttpResponse response;
        private InputStream source;
        /**
         * Set to null by release; read and readSource treat null as the end of the stream.
         */
        private volatile ConcurrentLinkedDeque<Chunk> chunks = new ConcurrentLinkedDeque<>();
        /**
         * Guards the hand-off between the reader thread and read(): readSource notifies on each
         * chunk and at the end, and read() waits on it.
         */
        private final Object lock = new Object();
        private int cachedCount = 0;
        private Chunk currentChunk;
        private int chunkOffset;
        private boolean sourceDone = false;
        private volatile Thread readerThread;
        private int readCount;

        private static class Chunk {

            private byte[] bytes;
            private int length;

            public Chunk(byte[] bytes, int length) {
                this.bytes = bytes;
                this.length = length;
            }

            public int getLength() {
                return length;
            }

            public byte[] getBytes() {
                return bytes;
            }
        }

        private void readSource() {
            while (true) {
                synchronized (lock) {
                    // A new array is made each time because each Chunk keeps a reference to the
                    // array it was given.
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    try {
                        bytesRead = source.read(buffer);
                    } catch (IOException e) {
                        sourceDone = true;
                        lock.notify();
                        return;
                    }

                    // After close() the list is gone; the reader stops as at the end of the source.
                    ConcurrentLinkedDeque<Chunk> chunks = this.chunks;
                    // A read of 0 or -1 bytes is treated as the end of the source.
                    if (bytesRead > 0 && chunks != null) {
                        chunks.addLast(new Chunk(buffer, bytesRead));
                        cachedCount += bytesRead;
                        lock.notify();
                    } else {
                        sourceDone = true;
                        lock.notify();
                        return;
                    }
                }
            }
        }

        private class SourceReader implements Runnable {
            @Override
            public void run() {
                readSource();
            }
        }

        public ResponseStream(HttpResponse response) {
            this.response = response;
            this.source = response.getBody();

            // The reader starts at once, so the body is pulled into memory whether or not anyone
            // calls read().
            readerThread = new Thread(new SourceReader(), "Source reader for ");
            readerThread.start();
        }

        private void prepareReadBuffer() {
            // chunkOffset is the index of the last byte returned, or -1 for a fresh chunk. With a
            // 3-byte chunk, offsets 0, 1 and 2 are returned, and at 2 the next chunk is taken.
            if (currentChunk == null || chunkOffset >= currentChunk.getLength() - 1) {
                // With nothing queued, the spent chunk is kept and readNextByte returns -1.
                if (chunks.size() > 0) {
                    chunkOffset = -1;
                    currentChunk = chunks.removeFirst();
                }
            }
        }

        private int readNextByte() {
            prepareReadBuffer();
            // 从 chunk 中读取
            if (currentChunk != null && chunkOffset < currentChunk.getLength() - 1) {
                readCount += 1;
                // Masking maps the byte to 0..255, so -1 is left to mean that no data is
                // available.
                return currentChunk.getBytes()[++chunkOffset] & 0xFF;
            }
            return -1;
        }

        private void release() {
            chunks = null;
            currentChunk = null;
        }

        @Override
        public int read() {
            if (chunks == null) {
                return -1;
            }

            int result = readNextByte();
            if (result >= 0) {
                return result;
            }

            synchronized (lock) {
                // Waits for one notify from the reader and then retries once; an interrupt is
                // printed and the retry still runs.
                if (!sourceDone) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            result = readNextByte();

            if (result >= 0) {
                return result;
            }
            // Only a finished source releases the queue; otherwise -1 is returned and the queue is
            // kept.
            if (sourceDone) {
                release();
            }
            return -1;
        }

        @Override
        public void close() throws IOException {
            super.close();
            // Releasing first makes the reader thread stop at its next chunk, because it then sees
            // the list as null.
            release();
            try {
                source.close();
            } catch (Exception ignored) {
            }
            try {
                response.close();
            } catch (Exception ignored) {
            }
        }

        public Map<String, List<String>> getResponseHeaders() {
            return this.response == null ? null : this.response.getHeaders();
        }
    }
}
