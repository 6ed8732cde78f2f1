/*
 * Maps a request host to a replacement host, using a map supplied through setHostMap. Both lookups
 * return null when no map is set or when SdkConfig's publisherInfo serializes to "0". A mapped
 * value is accepted only if it contains a dot and does not start with one. getCustomHost looks up
 * the fixed key "easylog", while getCustomHostFor uses the host parsed from a URL.
 */
package com.fenreria.sdk.core;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * 根据host映射表返回自定义域名
 */
class HostResolver {

    private Map<String, String> hostMap;

    public void setHostMap(Map<String, String> hostMap) {
        this.hostMap = hostMap;
    }

    // 日志上报使用的自定义域名
    public String getCustomHost() {
        if (hostMap == null) {
            return null;
        }

        if (SdkConfig.getInstance().publisherInfo != null && "0".equals(SdkConfig.getInstance().publisherInfo.toString())) {
            Log.e("FenreRia", "invalid publisher, don't use custom host");
            return null;
        }

        String mapHost = hostMap.get("easylog");
        // E.g. "log.example.com" is returned, while "localhost" or ".example.com" yield null.
        if (mapHost != null && mapHost.contains(".") && !mapHost.startsWith(".")) {
            return mapHost;
        }
        return null;
    }

    //根据网址返回不同的自定义域名
    public String getCustomHostFor(String url) {
        if (hostMap == null) {
            return null;
        }

        if (SdkConfig.getInstance().publisherInfo != null && "0".equals(SdkConfig.getInstance().publisherInfo.toString())) {
            Log.e("FenreRia", "invalid publisher, don't use custom host");
            return null;
        }

        String host = null;
        try {
            // new URL rejects malformed URLs and unknown protocols, and either case leaves host
            // null.
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (host == null) {
            return null;
        }

        String mapHost = hostMap.get(host);
        if (mapHost != null && mapHost.contains(".") && !mapHost.startsWith(".")) {
            return mapHost;
        }
        return null;
    }
}
