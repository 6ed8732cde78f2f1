package com.fenreria.sdk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The offline web cache on disk: each body under OfflineWebCache's name for its URL (pages without
 * their query), its response headers beside it as JSON. A body is fresh while its Cache-Control
 * max-age has not run out since the headers were saved.
 */
public class DiskResourceCache {
    private static final Gson gson = new Gson();
    /**
     * Over this size freeCache also drops the oldest files still in use.
     */
    private static final long MAX_CACHE_SIZE = 50 * 1024 * 1024;

    private final Context context;
    private final OfflineConfigManager configManager;

    public DiskResourceCache(Context context, OfflineConfigManager configManager) {
        this.context = context;
        this.configManager = configManager;
    }

    public static String getHeaderPath(String bodyPath) {
        return bodyPath + "_headers";
    }

    private static boolean isPage(String url) {
        String ext = FileExtensionUtils.getFileExtension(url);
        return ext.isEmpty() || ext.equals(".html") || ext.equals(".htm");
    }

    public File getCachedFile(String url) {
        String dir = OfflineWebCache.getCacheDirectory(context);
        return dir == null ? null : new File(dir, OfflineWebCache.buildFileName(url, isPage(url)));
    }

    /**
     * The cached body, or null when there is none.
     */
    public File findCacheFile(String url) {
        File file = getCachedFile(url);
        return file != null && file.isFile() ? file : null;
    }

    public Object getEntry(String url) {
        return findCacheFile(url);
    }

    public boolean contains(String url) {
        return findCacheFile(url) != null;
    }

    public String saveBytes(String url, byte[] data) {
        File file = getCachedFile(url);
        if (file == null) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveHeaders(String url, Map<String, List<String>> headers) {
        File file = getCachedFile(url);
        if (file == null || headers == null) {
            return;
        }
        // The status line comes under a null name; only named headers are kept.
        Map<String, List<String>> named = new HashMap<>(headers);
        named.remove(null);
        try {
            FileUtils.writeText(new File(getHeaderPath(file.getPath())), gson.toJson(named), Charset.forName("utf-8"), false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Map<String, List<String>> getHeaders(String url) {
        File file = getCachedFile(url);
        File headerFile = file == null ? null : new File(getHeaderPath(file.getPath()));
        if (headerFile == null || !headerFile.isFile()) {
            return null;
        }
        try {
            return gson.fromJson(FileUtils.readFile(headerFile, Charset.forName("utf-8")),
                    new TypeToken<Map<String, List<String>>>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True without a body or headers, and when Cache-Control has no max-age, says no-cache or
     * no-store, or its max-age has passed since the headers were saved.
     */
    public boolean isExpired(String url) {
        File file = findCacheFile(url);
        Map<String, List<String>> headers = getHeaders(url);
        if (file == null || headers == null) {
            return true;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (!"Cache-Control".equalsIgnoreCase(entry.getKey()) || entry.getValue().isEmpty()) {
                continue;
            }
            for (String directive : entry.getValue().get(0).split(",")) {
                directive = directive.trim().toLowerCase();
                if (directive.startsWith("max-age=")) {
                    try {
                        long maxAge = Long.parseLong(directive.substring(8)) * 1000;
                        long savedAt = new File(getHeaderPath(file.getPath())).lastModified();
                        return System.currentTimeMillis() - savedAt >= maxAge;
                    } catch (NumberFormatException e) {
                        return true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Drops the page's config, body and headers.
     */
    public void evict(String url) {
        configManager.removeConfig(UrlUtils.stripQuery(url));
        File file = getCachedFile(url);
        if (file != null) {
            file.delete();
            new File(getHeaderPath(file.getPath())).delete();
        }
    }

    /**
     * Deletes bodies and headers no page config refers to; then, while the folder is over
     * MAX_CACHE_SIZE, the oldest of the rest.
     */
    public void freeCache() {
        String dir = OfflineWebCache.getCacheDirectory(context);
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return;
        }
        Set<String> used = new HashSet<>();
        for (OfflineConfig config : configManager.getConfigs()) {
            if (config.getHtml() != null && config.getHtml().getPath() != null) {
                used.add(config.getHtml().getPath());
            }
            if (config.getResources() != null) {
                for (OfflineConfig.AssetConfig asset : config.getResources()) {
                    if (asset != null && asset.getPath() != null) {
                        used.add(asset.getPath());
                    }
                }
            }
        }
        long size = OfflineWebCache.getDirectorySize(dir);
        Arrays.sort(files, new OfflineWebCache.LastModifiedComparator());
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (OfflineConfigStore.isConfigFileName(file.getName()) || path.endsWith("_headers")) {
                continue;
            }
            if (!used.contains(path) || size > MAX_CACHE_SIZE) {
                size -= file.length();
                file.delete();
                new File(getHeaderPath(path)).delete();
            }
        }
    }
}
