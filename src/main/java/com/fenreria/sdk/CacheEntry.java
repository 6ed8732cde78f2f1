package com.fenreria.sdk;

import java.io.InputStream;

/** One ResourceCache entry: whether the page's stream is prepared, the stream, and its lock. */
class CacheEntry {
    private final Boolean prepared;
    private final InputStream stream;
    private final Object value;

    CacheEntry(Boolean prepared, InputStream stream, Object value) {
        this.prepared = prepared;
        this.stream = stream;
        this.value = value;
    }

    Boolean getBoolean() {
        return prepared;
    }

    InputStream getStream() {
        return stream;
    }

    Object getValue() {
        return value;
    }
}
