/*
 * Serves a WebView page and its subresources from offline content. For the page url itself it
 * waits briefly on a lock that ResourceCache keeps while the page is prepared and then takes the
 * cached stream, or reads the page through OfflineManager when no preparation is tracked and the
 * stream may be cancelled. Other urls are read as resources of the page. Headers, MIME type and
 * status then wrap the stream, and a null result lets the WebView fetch the url itself.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineWebResources {


    /**
     * htmlUrl is the page that url belongs to; the empty header map is what readHtml receives.
     */
    public static WebResourceResponse shouldInterceptRequest(WebView view, String url, String htmlUrl, boolean cancelableStream) {
        Map<String, String> headers = new HashMap<>();
        return createResponse(view.getContext(), url, htmlUrl, headers, cancelableStream);
    }


    private static WebResourceResponse createResponse(Context context, String url, final String originUrl, Map<String, String> headers, boolean cancelableStream) {
        InputStream inputStream = null;

        if (UrlUtils.isSameUrl(url, originUrl)) {
            Boolean prepared = ResourceCache.getInstance().getCachedBoolean(originUrl);
            Object locker = ResourceCache.getInstance().getCachedObject(originUrl);
            // The wait path needs both the flag and the lock cached. The flag is read once before
            // locking, so an already prepared page skips the wait; otherwise the thread waits at
            // most 3000 ms and then takes whatever stream is cached, possibly none.
            if (prepared != null && locker != null) {
                synchronized (locker) {
                    // Ignore exception, prevent endless waiting
                    if (!prepared) {
                        try {
                            locker.wait(3000);
                        } catch (InterruptedException ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }
                inputStream = ResourceCache.getInstance().takeCachedStream(originUrl);

            } else if (cancelableStream) {
                // With no tracked preparation and cancelableStream false, inputStream stays null
                // and the method returns null.
                inputStream = OfflineManager.getInstance(context).readHtml(url, headers, cancelableStream);
            }
        } else {
            inputStream = OfflineManager.getInstance(context).readResource(originUrl, url);

        }

        // Nothing to serve, let the WebView load the url itself

        if (inputStream == null) {
            return null;

        }

        Map<String, String> responseHeaders = new HashMap<>();
        Map<String, List<String>> cachedHeaders = OfflineManager.getInstance(context).getHeaders(url);

        // If OfflineManager has no such resource info, then try to fetch it from the stream
        if (cachedHeaders == null && (inputStream instanceof HtmlResourceLoader.ResponseStream)) {
            cachedHeaders = ((HtmlResourceLoader.ResponseStream) inputStream).getResponseHeaders();
        }
        if (cachedHeaders != null) {
            for (Map.Entry<String, List<String>> entry : cachedHeaders.entrySet()) {
                String key = entry.getKey();
                List<String> value = entry.getValue();
                // The stored body is already decoded, so its encoding and length headers no longer
                // apply.
                if (value == null || "Content-Encoding".equalsIgnoreCase(key)
                        || "Content-Length".equalsIgnoreCase(key)) {
                    continue;
                }
                // Only the first value of a multi-valued header is kept, and a header with an
                // empty list is sent with an empty value.
                String firstValue = "";
                if (value.size() > 0) {
                    firstValue = value.get(0);
                }
                responseHeaders.put(key, firstValue);
            }
        }
        // The url extension takes priority over headers; without a known extension mimeType is
        // empty and Content-Type is tried.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));

        // Get mimetype from http header
        if (TextUtils.isEmpty(mimeType)) {
            for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
                // header name may be "content-type" or "Content-Type"
                if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
                    mimeType = entry.getValue();
                    // For "text/html; charset=utf-8" the part before the semicolon, "text/html",
                    // is kept; "charset=utf-8; text/html" leaves "charset=utf-8", which is dropped
                    // to null.
                    if (mimeType != null && mimeType.contains(";")) {
                        mimeType = mimeType.substring(0, mimeType.indexOf(";"));
                        // drop values that still carry a charset
                        if (mimeType.contains("charset")) {
                            mimeType = null;
                        }
                    }
                    break;
                }
            }
        }
        // Default mimetype is html for root url
        if (TextUtils.isEmpty(mimeType)) {
            // Subresources for which no type was found keep an empty or null MIME type.
            if (UrlUtils.isSameUrl(url, originUrl)) {
                mimeType = "text/html";
            }
        }

        // Android API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Every response reports status 200 "ok" and utf-8 whatever the stored headers say;
            // before API 21 the headers cannot be passed at all.
            return new WebResourceResponse(mimeType, "utf-8", 200, "ok", responseHeaders, inputStream);
        } else {
            return new WebResourceResponse(mimeType, "utf-8", inputStream);
        }
    }

}
