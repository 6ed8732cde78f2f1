/*
 * Builds and sends conditional GET requests for an HTML page or for one of its resources. Each
 * method checks for a copy on disk through OfflineWebCache and for the response headers
 * DiskResourceCache kept for that URL. It turns a stored Last-Modified and ETag into
 * If-Modified-Since and If-None-Match and adds the caller's headers. It returns HttpClient's
 * streamed response, or null when the request throws. The two methods differ only in the flag
 * passed to getCachedPath and in the log text.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Builds conditional GET requests for HTML pages and their resources, using the validators stored
 * in DiskResourceCache for copies already on disk.
 */
public class OfflineFetcher {
    private static final String TAG = "OfflineFetcher";

    /**
     * Source of the stored response headers for each URL.
     */
    private final DiskResourceCache cache;

    public OfflineFetcher(DiskResourceCache cache) {
        this.cache = cache;
    }

    public HttpResponse fetchHtml(Context context, String htmlUrl,
                                  Map<String, String> headers, long timeoutMs) {
        // Validators are sent only when both a cached copy and stored headers exist; if either
        // lookup gives null, the request goes out as a plain GET.
        String existingHtml = OfflineWebCache.getCachedPath(context, htmlUrl, true);
        Map<String, List<String>> headerMap = cache.getHeaders(htmlUrl);
        String lastModified = null;
        String eTag = null;
        // Revalidate an existing cached copy with its stored validators
        if (existingHtml != null && headerMap != null) {
            for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
                String key = entry.getKey();
                List<String> value = entry.getValue();
                // Entries with no values are skipped, and only the first value is used. Names
                // match regardless of case, so "etag" counts as ETag.
                if (value == null || value.size() == 0) {
                    continue;
                }

                if (key.equalsIgnoreCase("Last-Modified")) {
                    lastModified = value.get(0);
                } else if (key.equalsIgnoreCase("ETag")) {
                    eTag = value.get(0);
                }
            }
        }

        // timeoutMs is narrowed to int and is used only as the read timeout.
        HttpClient.RequestBuilder builder = new HttpClient.RequestBuilder(htmlUrl).setReadTimeout((int) timeoutMs);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() == null)
                    continue;
                // A caller's User-Agent is dropped, whatever its case; every other header with a
                // non-null name is copied as given.
                if (!entry.getKey().equalsIgnoreCase("User-Agent")) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }

        if (lastModified != null) {
            builder.addHeader("If-Modified-Since", lastModified);
        }

        if (eTag != null) {
            builder.addHeader("If-None-Match", eTag);
        }

        // max-age=0 asks caches on the way to revalidate with the origin instead of serving a
        // stored copy.
        builder.addHeader("Cache-Control", "max-age=0");
        long t = System.currentTimeMillis();
        HttpClient client = builder.build();
        try {
            // Any exception from building or sending the request is caught below and becomes a
            // null return, so callers must handle null.
            return client.asStream();
        } catch (Exception e) {
            // The elapsed time is logged in seconds, so 1500 ms shows as 1.5s.
            Log.e(TAG, "download html: " + UrlUtils.stripQuery(htmlUrl) + " error , used: " +
                            (System.currentTimeMillis() - t)/1000F + "s" + "\n" + e.getLocalizedMessage());
            return null;
        }
    }

    public HttpResponse fetchResource(Context context, String resUrl,
                                      Map<String, String> headers, long timeoutMs) {
        // The steps are the same as in fetchHtml, but false is passed to getCachedPath because
        // this is a resource.
        String existingHtml = OfflineWebCache.getCachedPath(context, resUrl, false);
        Map<String, List<String>> headerMap = cache.getHeaders(resUrl);
        String lastModified = null;
        String eTag = null;
        // Revalidate an existing cached copy with its stored validators
        if (existingHtml != null && headerMap != null) {
            for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
                String key = entry.getKey();
                List<String> value = entry.getValue();
                if (value == null || value.size() == 0) {
                    continue;
                }

                if (key.equalsIgnoreCase("Last-Modified")) {
                    lastModified = value.get(0);
                } else if (key.equalsIgnoreCase("ETag")) {
                    eTag = value.get(0);
                }
            }
        }

        HttpClient.RequestBuilder builder = new HttpClient.RequestBuilder(resUrl).setReadTimeout((int) timeoutMs);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() == null)
                    continue;
                if (!entry.getKey().equalsIgnoreCase("User-Agent")) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }

        if (lastModified != null) {
            builder.addHeader("If-Modified-Since", lastModified);
        }

        if (eTag != null) {
            builder.addHeader("If-None-Match", eTag);
        }

        builder.addHeader("Cache-Control", "max-age=0");
        long t = System.currentTimeMillis();
        HttpClient client = builder.build();
        try {
            return client.asStream();
        } catch (Exception e) {
            Log.e(TAG, "download resource: " + UrlUtils.stripQuery(resUrl) + " error , used: " +
                    (System.currentTimeMillis() - t)/1000F + "s" + "\n" + e.getLocalizedMessage());
            return null;
        }
    }
}
