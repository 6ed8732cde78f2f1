/*
 * Gathers request parameters in one mutable map, which the constructor seeds with network type,
 * device make and model, a timestamp, SDK version, user agent and advertising id. The same map is
 * then output in three ways: as a string-to-string map, as a Gson JsonObject, or URL-encoded and
 * appended to the base URL as a query. Callers chain addParam before reading any output. Each
 * output method reads the live map, so later additions appear in later calls. Query order follows
 * HashMap iteration, not insertion or key order.
 */
package com.fenreria.sdk;

import android.os.Build;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.SdkConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Collects request parameters, pre-filled with device and SDK fields. Outputs them as a string map,
 * JSON or a query URL.
 */
public class UrlBuilder {
    public String url;
    /**
     * Values are kept as raw objects and converted only when output. Keys are unique, so the last
     * put for a key wins.
     */
    public Map<String, Object> params;

    public UrlBuilder(String url) {
        params = new HashMap<>();
        this.url = url;

        // These defaults go in first, so a later addParam with the same key replaces them.
        addParam("network", NetworkUtils.getNetworkType(FenreRiaSdk.getInstance().getApplication()));
        addParam("manufacturer", Build.MANUFACTURER);
        addParam("device_model", Build.MODEL);


        // Milliseconds since the epoch, taken when the builder is created rather than when build
        // runs.
        addParam("utc", System.currentTimeMillis());
        addParam("version", FenreRiaSdk.getVersion());
        addParam("app_ver", FenreRiaSdk.getVersion());
        addParam("uid", "external");
        addParam("client", SdkConfig.getInstance().userAgent);
        addParam("os_ver", SdkConfig.getInstance().userAgent);
        addParam("flavor", "adflysdk");
        addParam("product", "adflysdk");
        addParam("advertiser_id", SdkConfig.getInstance().advertisingId);

    }

    public String getUrl() {
        return url;
    }

    public UrlBuilder addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * Each value becomes its toString(), and a null value becomes an empty string; for example,
     * utc 1700000000000L becomes "1700000000000".
     */
    public Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        TreeSet<String> keySet;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            map.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
        }

        String[] keyArray = new String[map.size()];
        String[] valueArr = new String[map.size()];

        int i = 0;
        keySet = new TreeSet<>(map.keySet());
        for (String key : keySet) {
            keyArray[i] = key;
            valueArr[i] = map.get(key) == null ? "" : map.get(key).toString();
            i++;
        }
        return map;
    }

    /**
     * Only String, Character, Boolean, Number and JsonElement values are written. A null or any
     * other type is left out of the JSON without notice. A Character is written as a one-character
     * string.
     */
    public JsonObject getJsonParams() {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof String) {
                json.addProperty(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Character) {
                json.addProperty(entry.getKey(), (Character) entry.getValue());
            } else if (entry.getValue() instanceof Boolean) {
                json.addProperty(entry.getKey(), (Boolean) entry.getValue());
            } else if (entry.getValue() instanceof Number) {
                json.addProperty(entry.getKey(), (Number) entry.getValue());
            } else if (entry.getValue() instanceof JsonElement) {
                json.add(entry.getKey(), (JsonElement) entry.getValue());
            }
        }
        return json;
    }

    /**
     * Picks the joiner from the base URL: "?" when it has no query yet, "&" when it has one that
     * does not already end in "&", and nothing otherwise. Example: "h/p?a=1" becomes
     * "h/p?a=1&network=…".
     */
    public String build() {
        if (!url.contains("?"))
            return url + "?" + getQueryString();
        else if (!url.endsWith("&")) {
            return url + "&" + getQueryString();
        }
        return url + getQueryString();
    }

    public String getQueryString() {
        // 2048 is only the starting capacity; the builder grows past it when needed.
        StringBuilder temp = new StringBuilder(2048);
        boolean isFirst = true;
        // isFirst puts an "&" before every pair except the first.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!isFirst)
                temp.append("&");
            else
                isFirst = false;
            // Keys and values are form-encoded as UTF-8, so a space becomes "+" and "&" becomes
            // "%26". UTF-8 is a charset every JVM must support, so the catch only logs a stack
            // trace.
            try {
                temp.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                temp.append("=");
                temp.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue().toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return temp.toString();
    }

}
