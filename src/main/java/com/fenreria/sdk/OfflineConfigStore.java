/*
 * Persists OfflineConfig objects as JSON files in the offline web cache directory, one file per
 * HTML URL, and reports changes to those files. Writes go through saveConfig, which merges the new
 * config with any config already on disk. Reads go through readConfig, which stamps each result
 * with its file's modification time. listConfigs scans the directory and, by default, checks that
 * each referenced resource file and its header file still exist; it clears missing entries and
 * saves the corrected config back. An optional FileObserver forwards create, close-after-write and
 * delete events for config files to the registered listener.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.fenreria.sdk.OfflineConfig.AssetConfig;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class OfflineConfigStore {
    private Context context;
    private Gson gson;
    /**
     * Stays null when no cache directory is available or watching was not requested, so no events
     * are delivered in that case.
     */
    private ConfigFileObserver observer;
    private ConfigChangeListener changeListener;

    public OfflineConfigStore(Context context) {
        this(context, true);
    }

    public OfflineConfigStore(Context context, boolean startWatching) {
        this.context = context;
        // The snake_case naming policy maps a Java field such as responseTime to the JSON key
        // response_time, both when reading and when writing.
        gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        String cachePath = OfflineWebCache.getCacheDirectory(context);
        if (cachePath != null && startWatching) {
            observer = new ConfigFileObserver(cachePath);
            observer.startWatching();
        }
    }

    /**
     * The same URL always produces the same name ending in "_config". saveConfig, getConfig and
     * deleteConfig all rely on this to reach the same file, and isConfigFileName recognises the
     * file by that suffix.
     */
    public static String toConfigFileName(String url) {
        return OfflineWebCache.buildFileName(url, true) + "_config";
    }

    public static boolean isConfigFileName(String filename) {
        return filename != null && filename.endsWith("_config");
    }

    /**
     * Returns null both when the file cannot be read and when Gson rejects its content.
     * lastModified comes from the file's modification time, not from the JSON.
     */
    private OfflineConfig readConfig(File file) {
        String content = null;
        try {
            content = FileUtils.readFile(file, CharsetUtils.toCharset("utf-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            OfflineConfig config = gson.fromJson(content, OfflineConfig.class);
            if (config != null) {
                config.setLastModified(file.lastModified());
            }
            return config;
        } catch (Exception e) {
            // malformed config file
        }
        return null;
    }

    /**
     * Mutates the config in place. For the HTML asset and each resource, the data file and its
     * header file (from DiskResourceCache.getHeaderPath) must both be regular files; otherwise the
     * path is cleared, the response time is set to 0, and the result becomes false. For example,
     * if the HTML file exists but its header does not, the HTML path becomes null and false is
     * returned. Null assets and assets without a path are skipped and do not affect the result.
     */
    public static boolean checkResourcePaths(OfflineConfig config) {
        if (config == null) {
            return false;
        }
        boolean valid = true;
        AssetConfig html = config.getHtml();
        if (html != null && html.getPath() != null) {
            String path = html.getPath();
            File file = new File(path);
            if (!file.exists() || !file.isFile()) {
                valid = false;
                html.setPath(null);
                html.setResponseTime(0);
            }
            file = new File(DiskResourceCache.getHeaderPath(path));
            if (!file.exists() || !file.isFile()) {
                valid = false;
                html.setPath(null);
                html.setResponseTime(0);
            }
        }
        List<AssetConfig> assets = config.getResources();
        if (assets != null) {
            for (AssetConfig asset : assets) {
                if (asset != null && asset.getPath() != null) {
                    String path = asset.getPath();
                    File file = new File(path);
                    if (!file.exists() || !file.isFile()) {
                        valid = false;
                        asset.setPath(null);
                        asset.setResponseTime(0);
                    }
                    file = new File(DiskResourceCache.getHeaderPath(path));
                    if (!file.exists() || !file.isFile()) {
                        valid = false;
                        asset.setPath(null);
                        asset.setResponseTime(0);
                    }
                }
            }
        }
        return valid;
    }

    @Nullable
    public List<OfflineConfig> listConfigs() {
        return listConfigs(true);
    }

    @Nullable
    public List<OfflineConfig> listConfigs(boolean checkPaths) {
        String cachePath = OfflineWebCache.getCacheDirectory(context);
        if (cachePath == null) {
            return null;
        }
        File cacheDir = new File(cachePath);
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            return null;
        }
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return null;
        }
        List<OfflineConfig> configs = new ArrayList<>();
        for (File file : files) {
            if (isConfigFileName(file.getName())) {
                OfflineConfig config = readConfig(file);
                if (config != null) {
                    // Saving persists the cleared paths. The list receives the in-memory checked
                    // object, not the merged object that saveConfig returns.
                    if (checkPaths && !checkResourcePaths(config)) {
                        saveConfig(config);
                    }
                    configs.add(config);
                }
            }
        }
        return configs;
    }

    /**
     * The file is keyed by the HTML asset's URL, so a config without an HTML asset cannot be
     * saved. If a config is already on disk, resolve combines the two before writing. Returns the
     * written config, or null on any failure.
     */
    public OfflineConfig saveConfig(OfflineConfig config) {
        AssetConfig htmlAssetConfig = config.getHtml();
        if (htmlAssetConfig == null) {
            Log.e("OfflineConfigStore", "saveConfig error: htmlAssetConfig is null.");
            return null;
        }
        String cachePath = OfflineWebCache.getCacheDirectory(context);
        if (cachePath == null) {
            Log.e("OfflineConfigStore", "saveConfig error: cachePath is null.");
            return null;
        }
        String fileName = toConfigFileName(htmlAssetConfig.getUrl());
        String filePath = cachePath + File.separator + fileName;
        final File file = new File(filePath);
        if (file.exists()) {
            OfflineConfig historical = readConfig(file);
            if (historical != null) {
                config = config.resolve(historical);
            }
        }
        String json = gson.toJson(config);
        if (json == null) {
            Log.e("OfflineConfigStore", "saveConfig error: convert config to json error.");
            return null;
        }
        try {
            FileUtils.writeText(file, json, Charset.forName("utf-8"), false);
        } catch (IOException e) {
            Log.e("OfflineConfigStore", "saveConfig error", e);
            return null;
        }
        // The timestamp is taken after the write so that it matches the file as it now exists on
        // disk.
        config.setLastModified(file.lastModified());
        return config;
    }

    /**
     * Returns false when there is no cache directory or no such file; otherwise returns the result
     * of File.delete.
     */
    public boolean deleteConfig(String url) {
        String cachePath = OfflineWebCache.getCacheDirectory(context);
        if (cachePath == null) {
            Log.e("OfflineConfigStore", "deleteConfig error: cachePath is null.");
            return false;
        }
        String fileName = toConfigFileName(url);
        String filePath = cachePath + File.separator + fileName;
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e("OfflineConfigStore", "deleteConfig error: file '" + fileName + "' not exists.");
            return false;
        }
        return file.delete();
    }

    /**
     * Looks the file up by its bare name inside the cache directory and returns it only if it is a
     * regular file.
     */
    public File getCachedFile(String fileName) {
        String cachePath = OfflineWebCache.getCacheDirectory(context);
        if (cachePath == null) {
            return null;
        }
        File file = new File(cachePath, fileName);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        return file;
    }

    /**
     * getConfig looks a config up by URL. loadConfig, below, takes a file name directly, such as
     * the path given in observer events.
     */
    public OfflineConfig getConfig(String url) {
        String cachePath = OfflineWebCache.getCacheDirectory(context);
        if (cachePath == null) {
            Log.e("OfflineConfigStore", "getConfig error: cachePath is null.");
            return null;
        }
        String fileName = toConfigFileName(url);
        String filePath = cachePath + File.separator + fileName;
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e("OfflineConfigStore", "getConfig error: file not exists.");
            return null;
        }
        return readConfig(file);
    }

    public OfflineConfig loadConfig(String fileName) {
        File cachedFile = getCachedFile(fileName);
        if (cachedFile == null) {
            return null;
        }
        return readConfig(cachedFile);
    }

    /**
     * Watches only creation, close after write, and deletion in the cache directory. Android runs
     * onEvent on the observer's own thread, so listener callbacks arrive off the caller's thread.
     */
    private class ConfigFileObserver extends FileObserver {

        public ConfigFileObserver(String path) {
            super(path, FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.DELETE);
        }

        @Override
        public void onEvent(int event, String path) {
            // FileObserver gives the path relative to the watched directory, and it may be null.
            // isConfigFileName returns false for null, so such events are ignored.
            if (!isConfigFileName(path)) {
                return;
            }
            // Events are matched by equality, so only an event value exactly equal to one of the
            // three constants reaches the listener.
            if (event == FileObserver.CREATE) {
                String tag = "onEvent create: " + path;
                if (changeListener != null) {
                    changeListener.onConfigCreated(path);
                }
            } else if (event == FileObserver.CLOSE_WRITE) {
                String tag = "onEvent closeWrite: " + path;
                if (changeListener != null) {
                    changeListener.onConfigWritten(path);
                }
            } else if (event == FileObserver.DELETE) {
                if (changeListener != null) {
                    changeListener.onConfigDeleted(path);
                }
            }
        }
    }

    public interface ConfigChangeListener {
        void onConfigCreated(String path);

        void onConfigWritten(String path);

        void onConfigDeleted(String path);
    }

    /**
     * Events that arrive while no listener is set are dropped. Passing null stops notifications.
     */
    public void setChangeListener(ConfigChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}
