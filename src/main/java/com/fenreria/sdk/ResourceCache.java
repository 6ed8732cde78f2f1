/*
 * Process-wide singleton mapping URL-derived keys to CacheEntry objects. Three readers return an
 * entry's Boolean, its InputStream or its Object value; each returns null for a null or empty url
 * or a missing key, and only the stream reader removes the entry.
 */
package com.fenreria.sdk;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ResourceCache {
    private static volatile ResourceCache instance = null;
    private final static Object LOCK = new Object();

    private Map<String, CacheEntry> cache = new HashMap<>();

    public static ResourceCache getInstance() {
        // Double-checked locking: the volatile field together with a second null check under LOCK
        // lets only one instance be created when threads race.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ResourceCache();
                }
            }
        }
        return instance;
    }

    private ResourceCache() {
    }

    public Boolean getCachedBoolean(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        // Lookups use UrlUtils.stripQuery(url) as the key, not the raw URL.
        final String key = UrlUtils.stripQuery(url);
        CacheEntry entry = cache.get(key);
        if (entry != null) {
            return entry.getBoolean();
        }
        return null;
    }

    public InputStream takeCachedStream(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        final String key = UrlUtils.stripQuery(url);
        CacheEntry entry = cache.get(key);
        if (entry != null) {
            InputStream stream = entry.getStream();
            // Removing after reading hands each cached stream out at most once; a second call for
            // the same URL returns null.
            cache.remove(key);
            return stream;
        }
        return null;
    }

    public Object getCachedObject(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        final String key = UrlUtils.stripQuery(url);
        CacheEntry entry = cache.get(key);
        if (entry != null) {
            return entry.getValue();
        }
        return null;
    }
}
