/*
 * Stand-in for the ad servers (an ad service is not rebuilt here): a small HTTPS server on
 * 127.0.0.1:443 that answers the SDK's calls from an inventory data file (stubs/ads.json, or the
 * file named by -Dstubs.inventory): the init reply after checking its signature, each ad
 * endpoint's ad for the requested unit, the interactive queries' beans and fixed replies. It
 * serves placeholder media from stubs/media under /media/, answers every other path (trackers,
 * reports, uploads) with 200, and records every request.
 * stubs/hosts points the SDK's host names here; stubs/keystore.p12 holds its self-signed key.
 */
package com.fenreria.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

    /** One request as the server received it; a gzip body is stored unzipped. */
    public static class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Request(String method, String host, String path, Map<String, String> query, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + (query.isEmpty() ? "" : " " + query)
                    + (body.isEmpty() ? "" : " body=" + body);
        }
    }

    private final HttpsServer server;
    private final JsonObject inventory;
    private final File dir;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Paths answered with a fixed status: 503 for a server that refuses, 204 for one with nothing to say. */
    private final Map<String, Integer> answered = new ConcurrentHashMap<>();

    private AdServer(HttpsServer server, File dir, JsonObject inventory) {
        this.server = server;
        this.dir = dir;
        this.inventory = inventory;
    }

    public static AdServer start() throws Exception {
        File dir = new File(System.getProperty("stubs.dir", "stubs"));
        String inventoryFile = System.getProperty("stubs.inventory", new File(dir, "ads.json").getPath());
        JsonObject inventory = JsonParser.parseString(
                new String(Files.readAllBytes(new File(inventoryFile).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AdServer adServer = new AdServer(https, dir, inventory);
        https.createContext("/", adServer::handle);
        https.start();
        return adServer;
    }

    public void stop() {
        server.stop(0);
    }

    public JsonObject inventory() {
        return inventory;
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests whose path starts with the prefix. */
    public List<Request> requests(String pathPrefix) {
        List<Request> list = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.startsWith(pathPrefix)) {
                list.add(request);
            }
        }
        return list;
    }

    public void refuse(String path) {
        answer(path, 503);
    }

    public void answer(String path, int status) {
        answered.put(path, status);
    }

    public void accept(String path) {
        answered.remove(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host");
            requests.add(new Request(exchange.getRequestMethod(), host == null ? "" : host.replace(":443", ""),
                    path, query, new String(raw, StandardCharsets.UTF_8)));

            if (answered.containsKey(path)) {
                send(exchange, answered.get(path), "text/plain", new byte[0]);
            } else if (path.equals("/api/ig/sdk/init")) {
                send(exchange, 200, "application/json", json(init(query)));
            } else if (inventory.has("replies") && inventory.getAsJsonObject("replies").has(path)) {
                send(exchange, 200, "application/json", json(inventory.getAsJsonObject("replies").get(path)));
            } else if (inventory.has("beans") && inventory.getAsJsonObject("beans").has(path)) {
                // Interactive queries: the bean for the widgetId is the whole reply.
                JsonElement bean = inventory.getAsJsonObject("beans").getAsJsonObject(path).get(query.get("widgetId"));
                send(exchange, 200, "application/json", json(bean == null ? new JsonObject() : bean));
            } else if (inventory.has("ads") && inventory.getAsJsonObject("ads").has(path)) {
                send(exchange, 200, "application/json", json(ad(path, query, new String(raw, StandardCharsets.UTF_8))));
            } else if (path.startsWith("/media/")) {
                File file = new File(new File(dir, "media"), path.substring("/media/".length()));
                if (file.isFile()) {
                    media(exchange, file);
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            } else {
                // Trackers, report pings and the statistics upload: recorded, answered 200.
                send(exchange, 200, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    /**
     * A media file with its validators; a conditional request that still matches gets 304, and
     * text is gzipped for a client that accepts it, as a web server does.
     */
    private static void media(HttpExchange exchange, File file) throws IOException {
        String etag = "\"" + Long.toHexString(file.length() * 31 + file.lastModified()) + "\"";
        String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified() / 1000 * 1000), ZoneOffset.UTC));
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", modified);
        String type = Files.probeContentType(file.toPath());
        if (type == null) {
            type = "application/octet-stream";
        }
        // Both validators are compared as exact strings, and a match on either one gives 304. A
        // web server following HTTP differs: it also accepts "*" or a list of entity tags in
        // If-None-Match, treats any If-Modified-Since date at or after the file's time as
        // unchanged, and ignores If-Modified-Since whenever If-None-Match is present.
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))
                || modified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
            send(exchange, 304, type, new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (type.startsWith("text/") && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(exchange, 200, type, body);
    }

    /**
     * The ad for the unit the request names in its wid (query or body, in whatever form the body
     * takes), under "data"; data is null when the inventory holds none for it.
     */
    private JsonElement ad(String path, Map<String, String> query, String body) {
        String unit = query.get("wid");
        Matcher matcher = WID.matcher(body);
        if (unit == null && matcher.find()) {
            unit = matcher.group(1);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("msg", "ok");
        reply.add("data", unit == null ? null : inventory.getAsJsonObject("ads").getAsJsonObject(path).get(unit));
        return reply;
    }

    /** The init reply, or error 401 when the signature does not match the app's secret. */
    private JsonElement init(Map<String, String> query) throws Exception {
        JsonObject app = inventory.getAsJsonObject("app");
        if (!app.get("key").getAsString().equals(query.get("appKey"))
                || !sign(query, app.get("secret").getAsString()).equals(query.get("signature"))) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 401);
            error.addProperty("msg", "bad signature");
            return error;
        }
        return inventory.get("init");
    }

    /** Hex SHA-1 of "k=v,k=v" over the sorted parameters (signature left out) and appSecret. */
    public static String sign(Map<String, String> params, String secret) throws Exception {
        TreeMap<String, String> sorted = new TreeMap<>(params);
        sorted.remove("signature");
        sorted.put("appSecret", secret);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (text.length() > 0) {
                text.append(",");
            }
            text.append(entry.getKey()).append("=").append(entry.getValue());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static final Pattern WID = Pattern.compile("\\bwid\\W+(\\d+)");

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new TreeMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] json(JsonElement element) {
        return element.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
