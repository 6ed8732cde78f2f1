package com.fenreria.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A streamed GET reply (HttpClient.asStream): status, headers and the open body, which close
 * releases along with the connection.
 */
public class HttpResponse {

    private final HttpClient.HttpResponse<InputStream> response;

    public HttpResponse(HttpClient.HttpResponse<InputStream> response) {
        this.response = response;
    }

    public int getStatusCode() {
        return response.statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return response.headers;
    }

    public InputStream getBody() {
        return response.body;
    }

    /**
     * Reads the whole body.
     */
    public byte[] getBytes() throws IOException {
        return response.body == null ? null : StreamUtils.readBytes(response.body);
    }

    /**
     * The length of the body as read: the Content-Length header, or -1 when there is none or the
     * body came gzipped and is read decoded.
     */
    public long getContentLength() {
        if (response.headers != null) {
            for (Map.Entry<String, List<String>> entry : response.headers.entrySet()) {
                if ("Content-Encoding".equalsIgnoreCase(entry.getKey()) && entry.getValue().contains("gzip")) {
                    return -1;
                }
            }
            for (Map.Entry<String, List<String>> entry : response.headers.entrySet()) {
                if ("Content-Length".equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                    return Long.parseLong(entry.getValue().get(0).trim());
                }
            }
        }
        return -1;
    }

    public void close() {
        StreamUtils.closeQuietly(response.body);
    }
}
