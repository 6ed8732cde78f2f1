package com.fenreria.sdk;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * One VastLoader per VAST tag, so a tag is fetched and parsed once and its result is there for the
 * show activity.
 */
public class MediaSourceRegistry {
    private static final MediaSourceRegistry instance = new MediaSourceRegistry();
    private final Map<String, VastLoader> loaders = new HashMap<>();

    public static MediaSourceRegistry getInstance() {
        return instance;
    }

    /** Loads the tag, sized for the screen, and calls back on the main thread (null on failure). */
    public synchronized void load(String vastTag, VastLoader.LoadListener listener) {
        VastLoader loader = loaders.get(vastTag);
        if (loader == null) {
            DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
            loader = new VastLoader(vastTag, screen.widthPixels, screen.heightPixels);
            loaders.put(vastTag, loader);
        }
        loader.load(listener);
    }

    /** The tag's parsed result, or null when it has not loaded. */
    public synchronized AdDataSource resolve(String vastTag) {
        VastLoader loader = loaders.get(vastTag);
        return loader != null ? loader.getResult() : null;
    }
}
