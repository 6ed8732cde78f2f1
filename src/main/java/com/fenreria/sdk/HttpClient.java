/*
 * Builds and runs blocking HTTP requests over HttpURLConnection, with retries, cancellation and
 * optional upload progress. A RequestBuilder collects the URL, a form-encoded query, headers and a
 * byte body. build() copies them into a RequestState that also carries a sequence number for log
 * lines. The public get, post and getStream methods loop over attempts and call executeRequest or
 * executeStream, which append the query to the URL, write the body, log any error stream, and then
 * read or hand back the response. The cancelled flag in the shared RequestState is polled by the
 * retry loops and by every read and write loop.
 */
package com.fenreria.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import lombok.SneakyThrows;

/**
 * Instances come only from RequestBuilder.build, and each one runs a single RequestState, so every
 * request method on it shares that state's body stream and cancelled flag.
 */
public class HttpClient {

    /**
     * Shared by all builders and incremented under the HttpClient class lock in build, so each
     * client gets a distinct seq to tag its log lines.
     */
    private static int nextSeq = 0;

    /**
     * Set by build right after construction, and read by every request method.
     */
    private RequestState state;

    /**
     * Progress listener
     */
    public interface ProgressListener {
        /**
         * Progression event.
         *
         * @param progress Progression, from 0 to 1.
         */
        void onProgress(float progress);
    }

    /**
     * Mutable, chainable setup for one request. build copies the scalar fields, but the header map
     * and body stream are handed over by reference.
     */
    public static class RequestBuilder {

        /**
         * Counts retries after the first attempt, so the default 1 allows up to two attempts in
         * the retry loops.
         */
        private int maxRetries = 1;

        /**
         * Milliseconds, passed unchanged to setConnectTimeout.
         */
        private int connectTimeout = 10 * 1000;

        /**
         * Milliseconds. A read that waits longer ends in a timeout exception, and the retry loops
         * do not retry it.
         */
        private int readTimeout = 20 * 1000;

        private String url;

        /**
         * Holds key=value pairs joined by &. A null or empty value makes appendQuery leave the URL
         * unchanged.
         */
        private String query = null;

        /**
         * Starts with Accept and an Accept-Encoding of gzip. Keys are unique, so addHeader with an
         * existing name replaces its value.
         */
        private HashMap<String, String> headers;

        private InputStream body;

        private Part[] parts;

        public RequestBuilder() {
            headers = new HashMap<String, String>();
            headers.put("Accept", "*/*");
            headers.put("Accept-Encoding", "gzip");
        }

        public RequestBuilder(String url) {
            this();
            this.url = url;
        }

        /**
         * @param readTimeout 20 seconds by default
         * @return this
         */
        public RequestBuilder setReadTimeout(int readTimeout) {
            // Not range-checked; the value goes straight to setReadTimeout, where 0 means wait
            // without limit.
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * Replaces any existing query with name/value pairs taken two at a time; an odd count
         * makes params[i + 1] run past the end and throw. Example: setParams("q", "a b", "n",
         * null) gives q=a+b&n=, since URLEncoder turns a space into + and a null value becomes
         * empty.
         */
        public RequestBuilder setParams(String... params) throws UnsupportedEncodingException {
            StringBuilder sb = new StringBuilder(1024);
            for (int i = 0; i < params.length; i += 2) {
                // The separator goes before every pair but the first, so the query has no leading
                // or trailing &.
                if (i != 0) {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(params[i], "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
            query = sb.toString();
            return this;
        }

        /**
         * SneakyThrows lets the checked UnsupportedEncodingException from setParams and URLEncoder
         * escape without a throws clause.
         */
        @SneakyThrows
        public RequestBuilder appendParams(String... params) {
            // With no query yet, this behaves exactly like setParams, which avoids a leading &.
            if (query == null || query.length() == 0) {
                return setParams(params);
            }
            StringBuilder sb = new StringBuilder(1024);
            for (int i = 0; i < params.length; i += 2) {
                // Every new pair gets a leading & because it will follow the existing query.
                sb.append("&");
                sb.append(URLEncoder.encode(params[i], "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
            // The existing query goes in front. Example: with query q=1, appendParams("p", "2")
            // first builds &p=2, then q=1&p=2.
            sb.insert(0, query);
            query = sb.toString();
            return this;
        }

        public RequestBuilder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /**
         * A null body is ignored and keeps any earlier body rather than clearing it. Wrapping the
         * array means available() reports its full length, which executeRequest uses as the
         * progress total.
         */
        public RequestBuilder setBody(byte[] body) {
            if (body != null) {
                this.body = new ByteArrayInputStream(body);
            }
            return this;
        }

        /**
         * Changes made to the headers through this builder after build still reach the client,
         * because the state holds the same map. Two clients built from one builder share one body
         * stream.
         */
        public HttpClient build() {
            RequestState state = new RequestState();
            state.maxRetries = maxRetries;
            state.connectTimeout = connectTimeout;
            state.readTimeout = readTimeout;
            state.url = url;
            state.query = query;
            state.headers = headers;
            state.body = body;
            // The class lock makes the read and increment of nextSeq one step for threads building
            // at the same time.
            synchronized (HttpClient.class) {
                state.seq = nextSeq++;
            }

            HttpClient client = new HttpClient();
            client.state = state;
            return client;
        }

        /**
         * Covers the same fields as equals. Timeouts and maxRetries are left out, so builders that
         * differ only there hash alike and compare equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 32;
            result = prime * result + ((headers == null) ? 0 : headers.hashCode());
            result = prime * result + ((body == null) ? 0 : body.hashCode());
            result = prime * result + Arrays.hashCode(parts);
            result = prime * result + ((query == null) ? 0 : query.hashCode());
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // The classes must match exactly, so a subclass instance never equals a plain builder.
            if (RequestBuilder.class != obj.getClass()) {
                return false;
            }
            RequestBuilder other = (RequestBuilder) obj;
            if (headers == null) {
                if (other.headers != null) {
                    return false;
                }
            } else if (!headers.equals(other.headers)) {
                return false;
            }
            // Body streams compare by identity, since ByteArrayInputStream does not override
            // equals; two setBody calls with equal bytes give unequal builders.
            if (body == null) {
                if (other.body != null) {
                    return false;
                }
            } else if (!body.equals(other.body)) {
                return false;
            }
            if (!Arrays.equals(parts, other.parts)) {
                return false;
            }
            if (query == null) {
                if (other.query != null) {
                    return false;
                }
            } else if (!query.equals(other.query)) {
                return false;
            }
            if (url == null) {
                if (other.url != null) {
                    return false;
                }
            } else if (!url.equals(other.url)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Per-client data read by the execute methods. connection points to the live HttpURLConnection
     * only while an attempt runs, and is reset to null once the response is built or an
     * IOException is caught.
     */
    private static class RequestState {

        String url;

        String query = null;

        HashMap<String, String> headers;

        InputStream body;

        HttpURLConnection connection;

        /**
         * Set by cancel and polled before each attempt and each buffer written or read. No code
         * clears it.
         */
        boolean cancelled = false;

        int connectTimeout;

        int readTimeout;

        int maxRetries;

        int seq;
    }

    /**
     * Plain holder. body is null when getInputStream failed, which happens for error statuses.
     */
    public static class HttpResponse<T> {

        public T body;

        public int statusCode;

        public Map<String, List<String>> headers;

        public HttpResponse(T body, int statusCode, Map<String, List<String>> headers) {
            this.body = body;
            this.statusCode = statusCode;
            this.headers = headers;
        }
    }

    /**
     * The input stream of http connection.
     */
    public static class ConnectionInputStream extends InputStream {

        /**
         * This is the response body, possibly wrapped in a GZIPInputStream, and null when
         * getInputStream threw.
         */
        private final InputStream stream;

        /**
         * Kept only so that close can disconnect once the caller is done reading.
         */
        private final HttpURLConnection connection;

        public ConnectionInputStream(HttpURLConnection connection, InputStream stream) {
            this.connection = connection;
            this.stream = stream;
        }

        /**
         * Reads, skip, mark and reset all pass straight to the wrapped stream, with no buffering
         * of their own.
         */
        @Override
        public int read() throws IOException {
            return stream.read();
        }

        @Override
        public int read(byte buffer[]) throws IOException {
            return stream.read(buffer);
        }

        @Override
        public int read(byte buffer[], int off, int len) throws IOException {
            return stream.read(buffer, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return stream.skip(n);
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        public synchronized void mark(int readlimit) {
            stream.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException {
            stream.reset();
        }

        @Override
        public boolean markSupported() {
            return stream.markSupported();
        }

        /**
         * The try-with-resources closes the stream first, and the finally disconnects even if that
         * close throws. A null stream is skipped by try-with-resources, so disconnect still runs.
         */
        @Override
        @SneakyThrows
        public void close() {
            try (InputStream toBeClosed = stream) {
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Marker type with no methods; here it appears only as the element type of the builder's parts
     * array.
     */
    public interface Part {
    }

    /**
     * Private, so instances come only from RequestBuilder.build, which fills in state.
     */
    private HttpClient() {
    }

    private static String appendQuery(String url, String query) {
        if (query == null || "".equals(query)) {
            return url;
        }
        StringBuilder sb = new StringBuilder(2048);
        if (url.indexOf("?") == -1) {
            sb.append(url).append("?").append(query);
        } else {
            sb.append(url).append("&").append(query);
        }
        return sb.toString();
    }

    /**
     * Undoes chunked framing on an already decoded string. Each round reads a hex size line,
     * copies that many chars and skips the CRLF after them, stopping at size 0. Example:
     * 3\r\nabc\r\n0\r\n\r\n gives abc, with offset moving from 0 to 8. A size line that is not hex
     * throws NumberFormatException.
     */
    private static String decodeChunked(String result) {
        StringBuilder sb = new StringBuilder(result.length());
        int offset = 0;
        int pos = 0;
        int len = 0;
        while ((pos = result.indexOf("\r\n", offset)) != -1) {
            String hexLen = result.substring(offset, pos);
            pos += 2;
            len = Integer.parseInt(hexLen, 16);
            if (len == 0) {
                break;
            }

            CharSequence cs = result.subSequence(pos, pos + len);
            sb.append(cs);
            offset = pos + len + 2;
        }

        // Text with no CRLF at all is treated as unframed and returned whole; without this step
        // the result would be empty.
        if (sb.length() == 0 && result.length() > 0 && !result.contains("\r\n")) {
            sb.append(result);
        }
        return sb.toString();
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-char chunks. It checks cancelled before each read,
     * so a cancel stops a long body between chunks. Closing the reader also closes the stream.
     */
    private static String readStream(InputStream input, RequestState state) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charset.forName("utf8")))) {
            char[] tmp = new char[1024];
            StringBuilder sb = new StringBuilder(1024);
            int count;
            while (true) {
                if (state.cancelled) {
                    throw new IOException("Cancelled by user.");
                }
                if ((count = reader.read(tmp)) == -1) {
                    break;
                }
                sb.append(tmp, 0, count);
            }
            return sb.toString();
        }
    }

    /**
     * Decodes the buffered body as UTF-8 text. Any failure is logged and gives an empty string.
     * Closing a ByteArrayInputStream has no effect, so the reset in finally still returns it to
     * its start.
     */
    private static String readBody(ByteArrayInputStream input) {
        try {
            char[] tmp = new char[1024];
            StringBuffer dst = new StringBuffer(1024);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charset.forName("utf8")));
            int count;
            while ((count = reader.read(tmp)) != -1) {
                dst.append(tmp, 0, count);
            }
            reader.close();

            return dst.toString();
        } catch (Exception e) {
            Log.e("Http", "", e);
            return "";
        } finally {
            // rewind so the body can still be sent afterwards
            input.reset();
        }

    }

    /**
     * Makes one attempt: it opens the connection, sends headers and body, reads the response as
     * text, and disconnects in finally. IOExceptions, cancellation among them, are logged and
     * rethrown for the retry loop to handle.
     */
    private static HttpResponse<String> executeRequest(RequestState state, String method, ProgressListener listener) throws IOException {
        int seq = state.seq;
        final String url = appendQuery(state.url, state.query);
        final HashMap<String, String> headers = state.headers;
        final InputStream body = state.body;

        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream input = null;

        String requestLog = "seq=" + seq + " headers=" + headers;
        if (body != null) {
            requestLog = "seq=" +
                    seq + " body=";
            if (body instanceof ByteArrayInputStream) {
                requestLog += readBody((ByteArrayInputStream) body);
            } else {
                requestLog += body.toString();
            }
        }

        connection = (HttpURLConnection) new URL(url).openConnection();
        state.connection = connection;
        connection.setUseCaches(false);
        connection.setConnectTimeout(state.connectTimeout);
        connection.setReadTimeout(state.readTimeout);
        connection.setRequestMethod(method);
        // addRequestProperty appends rather than replaces, but the source map holds only one value
        // per key.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.addRequestProperty(entry.getKey(), entry.getValue());
        }

        try {
            int statusCode = 0;
            if (body != null) {
                connection.setDoOutput(true);
                os = connection.getOutputStream();
                byte[] buf = new byte[1024];
                int count = 0;
                int len = 0;
                // The progress total is read once, before writing. Example: a 3000-byte body in
                // 1024-byte chunks reports about 0.34, 0.68, then 1.0. A total of 0 suppresses
                // progress and so avoids dividing by zero.
                int remain = body.available();
                while (true) {
                    if (state.cancelled) {
                        throw new IOException("Cancelled by user.");
                    }
                    // A read of 0 or -1 ends the upload, and a cancel between chunks aborts it
                    // with an IOException.
                    if ((len = body.read(buf)) <= 0) {
                        break;
                    }
                    os.write(buf, 0, len);
                    count += len;
                    if (listener != null && remain != 0) {
                        listener.onProgress(count * 1f / remain);
                    }
                }
                os.close();
            }

            // This call sends the request if it has not gone out yet, and blocks until the status
            // line arrives.
            statusCode = connection.getResponseCode();

            // The error stream is read fully just for the log. readStream has already closed it,
            // so input is cleared to keep finally from closing it again.
            input = connection.getErrorStream();
            if (input != null) {
                String postcontent = readStream(input, state);
                Log.e("Http", "seq=" + seq + " " + postcontent);
                input = null;
            }

            String respStr = null;
            try {
                // For statuses of 400 and up HttpURLConnection throws here. The catch swallows
                // that, so the response keeps its status code with a null body.
                input = connection.getInputStream();
            } catch (Exception ex) {
            }
            if (input != null) {
                // HEAD responses carry no body, so only other methods get gzip decoding.
                if (!"HEAD".equals(method.toUpperCase()) && "gzip".equals(connection.getHeaderField("Content-Encoding"))) {
                    input = new GZIPInputStream(input);
                }

                // The connection has already undone a chunked transfer encoding.
                respStr = readStream(input, state);
            }

            state.connection = null;
            HttpResponse<String> resp = new HttpResponse<String>(respStr, statusCode, connection.getHeaderFields());

            return resp;
        } catch (IOException e) {
            StringWriter w = new StringWriter();

            Log.e("Http", "seq=" + seq + " " + w.toString());
            state.connection = null;

            throw e;
        } finally {
            // Disconnecting is safe on every exit because the whole response has already been read
            // into respStr.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }

            // Each close runs in turn; the first failure skips the rest and is only logged, never
            // rethrown.
            try {
                if (body != null) {
                    body.close();
                }
                if (os != null) {
                    os.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
                StringWriter w = new StringWriter();

                Log.e("Http", "seq=" + seq + " " + w.toString());
            }
        }
    }

    /**
     * Follows the same request steps as executeRequest, but returns the response stream open
     * inside a ConnectionInputStream. On success it does not disconnect, so the caller must close
     * the returned stream.
     */
    private static HttpResponse<InputStream> executeStream(RequestState state, String method) throws IOException {
        int seq = state.seq;
        final String url = appendQuery(state.url, state.query);
        final HashMap<String, String> headers = state.headers;
        final InputStream body = state.body;

        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream input = null;

        // the response stream is only closed here when the request failed with an IOException
        boolean closeInput = false;

        String requestLog = "seq=" + seq + " headers=" + headers;
        if (body != null) {
            requestLog = "seq=" +
                    seq + " body=";
            if (body instanceof ByteArrayInputStream) {
                requestLog += readBody((ByteArrayInputStream) body);
            } else {
                requestLog += body.toString();
            }
        }

        connection = (HttpURLConnection) new URL(url).openConnection();
        state.connection = connection;
        connection.setUseCaches(false);
        connection.setConnectTimeout(state.connectTimeout);
        connection.setReadTimeout(state.readTimeout);
        connection.setRequestMethod(method);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.addRequestProperty(entry.getKey(), entry.getValue());
        }

        try {
            int statusCode = 0;
            if (body != null) {
                connection.setDoOutput(true);
                os = connection.getOutputStream();
                byte[] buf = new byte[1024];
                int len = 0;

                while (true) {
                    if (state.cancelled) {
                        throw new IOException("Cancelled by user.");
                    }
                    if ((len = body.read(buf)) <= 0) {
                        break;
                    }
                    os.write(buf, 0, len);
                }
                os.close();
            }
            statusCode = connection.getResponseCode();

            input = connection.getErrorStream();
            if (input != null) {
                String postcontent = readStream(input, state);
                Log.e("Http", "seq=" + seq + " " + postcontent);
                input = null;
            }

            try {
                input = connection.getInputStream();
            } catch (Exception ex) {
            }

            // There is no HEAD check here, since getStream only issues GET.
            if (input != null && "gzip".equals(connection.getHeaderField("Content-Encoding"))) {
                input = new GZIPInputStream(input);
            }

            // Headers are fetched while the connection is still open, before ownership passes to
            // the caller.
            final Map<String, List<String>> respHeader = connection.getHeaderFields();
            state.connection = null;

            // input may be null when getInputStream threw for an error status; closing the wrapper
            // still disconnects.
            HttpResponse<InputStream> resp = new HttpResponse<InputStream>(new ConnectionInputStream(connection, input), statusCode, respHeader);

            return resp;
        } catch (IOException e) {
            closeInput = true;

            StringWriter w = new StringWriter();

            Log.e("Http", "seq=" + seq + " " + w.toString());
            state.connection = null;

            throw e;
        } finally {
            // On success this closes only the request body and the output stream, and leaves the
            // response stream to the caller.
            try {
                if (body != null) {
                    body.close();
                }
                if (os != null) {
                    os.close();
                }
                if (closeInput && input != null) {
                    input.close();
                }
            } catch (Exception ex) {
                StringWriter w = new StringWriter();

                Log.e("Http", "seq=" + seq + " " + w.toString());
            }
        }
    }

    /**
     * Cancel this request if running.
     */
    public void cancel() {
        // Only sets the flag. An attempt blocked in connect or getResponseCode carries on until it
        // returns or times out, and the next check then throws. No code clears the flag, so every
        // later call on this client fails.
        state.cancelled = true;
    }

    /**
     * POST with retries but no progress listener.
     */
    public HttpResponse<String> post() {
        return postWithRetry(null);
    }

    /**
     * maxRetries counts down from the builder value to 0, giving maxRetries + 1 attempts, and the
     * last error is rethrown unchecked through SneakyThrows. Example: with the default 1, a first
     * ConnectException is logged and retried as retry count 1, and a second ends the loop and is
     * thrown.
     */
    @SneakyThrows
    public HttpResponse<String> postWithRetry(ProgressListener listener) {
        // Negative values are clamped to 0, so at least one attempt is made.
        int maxRetries = Math.max(state.maxRetries, 0);
        IOException error = null;
        while (maxRetries >= 0) {
            if (state.cancelled) {
                error = new IOException("Cancelled by user.");
                break;
            }
            // This is 0 on the first try, so only real retries are logged.
            int i = state.maxRetries - maxRetries;
            if (i > 0) {
                Log.e("Http", "seq=" + state.seq + " retry count: " + i);
            }
            try {
                return executeRequest(state, "POST", listener);
            } catch (IOException e) {
                error = e;
                Log.e("Http", "", e);
                maxRetries--;
                // SocketTimeoutException is an InterruptedIOException, so connect and read
                // timeouts end the loop at once instead of retrying.
                if (error instanceof InterruptedIOException) {
                    break;
                }
            }
        }
        throw error;
    }

    /**
     * GET version of postWithRetry, with the same retry rules and no progress reporting.
     */
    @SneakyThrows
    public HttpResponse<String> get() {
        int maxRetries = Math.max(state.maxRetries, 0);
        IOException error = null;
        while (maxRetries >= 0) {
            if (state.cancelled) {
                error = new IOException("Cancelled by user.");
                break;
            }
            int i = state.maxRetries - maxRetries;
            if (i > 0) {
                Log.e("Http", "seq=" + state.seq + " retry count: " + i);
            }
            try {
                return executeRequest(state, "GET", null);
            } catch (IOException e) {
                error = e;
                Log.e("Http", "", e);
                maxRetries--;
                if (error instanceof InterruptedIOException) {
                    break;
                }
            }
        }
        throw error;
    }

    /**
     * Streaming GET with the same retry rules. Retries cover only failures before the stream is
     * returned, not errors while the caller reads it.
     */
    @SneakyThrows
    public HttpResponse<InputStream> getStream() {
        int maxRetries = Math.max(state.maxRetries, 0);
        IOException error = null;
        while (maxRetries >= 0) {
            if (state.cancelled) {
                error = new IOException("Cancelled by user.");
                break;
            }
            int i = state.maxRetries - maxRetries;
            if (i > 0) {
                Log.e("Http", "seq=" + state.seq + " retry count: " + i);
            }
            try {
                return executeStream(state, "GET");
            } catch (IOException e) {
                error = e;
                Log.e("Http", "", e);
                maxRetries--;
                if (error instanceof InterruptedIOException) {
                    break;
                }
            }
        }
        throw error;
    }

    /**
     * Fully qualified because the nested HttpResponse shadows the package-level class of the same
     * name inside this file.
     */
    public com.fenreria.sdk.HttpResponse asStream() {
        return new com.fenreria.sdk.HttpResponse(getStream());
    }
}
