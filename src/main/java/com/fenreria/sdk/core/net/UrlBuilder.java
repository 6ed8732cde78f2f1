package com.fenreria.sdk.core.net;

import android.os.Build;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.Config;
import com.fenreria.sdk.core.utils.NetworkUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Collects request parameters, pre-filled with device and SDK fields. Outputs them as an object
 * map, a string map, JSON or a query URL.
 */
public class UrlBuilder {
    public String url;
    public Map<String, Object> params;

    public UrlBuilder(String url) {
        params = new HashMap<>();
        this.url = url;

        // These defaults go in first, so a later addParams with the same key replaces them.
        addParams("network", NetworkUtils.getNetworkType(FenreRiaSdk.getInstance().getApplication()));
        addParams("manufacturer", Build.MANUFACTURER);
        addParams("device_model ", Build.MODEL);


        addParams("utc", System.currentTimeMillis());
        addParams("version", Config.VERSION);
        addParams("app_ver", Config.VERSION);
        addParams("uid", "external");
        addParams("client", Config.CLIENT);
        addParams("os_ver", Config.CLIENT);
        addParams("flavor", "adflysdk");
        addParams("product", "adflysdk");
        addParams("advertiser_id", Config.ADVERTISER_ID);

    }

    public String getUrl() {
        return url;
    }

    public UrlBuilder addParams(String key, Object value) {
        // An existing key is overwritten, not duplicated.
        params.put(key, value);
        return this;
    }

    public Map<String, Object> getParams() {

        // Returns a copy, so changing the result does not change this builder.
        Map<String, Object> map = new HashMap<>();
        TreeSet<String> keySet;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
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

    public Map<String, String> getParamsforString() {
        Map<String, String> map = new HashMap<>();
        TreeSet<String> keySet;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Null values become empty strings.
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

    public JsonObject getJsonParams() {
        JsonObject json = new JsonObject();
        // Values of other types, including null, are left out of the JSON without any error.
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

    public String createUrl() {
        // 2048 is only the initial capacity; the builder grows for longer URLs.
        StringBuilder temp = new StringBuilder(2048);
        temp.append(url);
        // For example, "h/p" becomes "h/p?a=1", and "h/p?x=1" becomes "h/p?x=1&a=1". A URL already
        // ending in "&" gets no extra separator.
        if (!url.contains("?"))
            temp.append("?");
        else if (!url.endsWith("&")) {
            temp.append("&");
        }
        boolean isFirst = true;
        // HashMap iteration order is not fixed, so parameter order in the URL can differ between
        // runs.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!isFirst)
                temp.append("&");
            else
                isFirst = false;
            try {
                // Form encoding turns a space into "+", so "a b" becomes "a+b". UTF-8 is always
                // available in Java, so the catch is not reached.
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
