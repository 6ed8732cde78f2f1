/*
 * Keeps an in-memory map of offline configs keyed by page URL, in step with the files held by
 * OfflineConfigStore. The constructor registers for store change events and loads every stored
 * config on an I/O thread. The map is then filled on the main thread and the listener is notified.
 * A written file causes that one config to reload, and a deleted file removes its entry.
 * saveConfig and removeConfig update the map on the caller's thread.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineConfigManager {
    private OfflineConfigStore store;
    private OnConfigChangedListener listener;
    /**
     * Keyed by html URL; OfflineConfigStore.toConfigFileName maps a key back to its file.
     */
    private Map<String, OfflineConfig> configs = new HashMap<>();

    public OfflineConfigManager(Context context) {
        store = new OfflineConfigStore(context);
        store.setChangeListener(new OfflineConfigStore.ConfigChangeListener() {
            @Override
            public void onConfigCreated(String fileName) {
                // nothing
            }

            @Override
            public void onConfigWritten(String fileName) {
                // A file that matches a known key reloads only if it is newer; a file with no
                // matching key is always loaded.
                String key = findConfigKey(fileName);
                if (key != null) {
                    OfflineConfig oldConfig = configs.get(key);
                    File newFile = store.getCachedFile(fileName);
                    // reload only when the file is newer than the loaded config
                    if (oldConfig != null && newFile != null &&
                            oldConfig.getLastModified() < newFile.lastModified()) {
                        loadConfigAsync(fileName);
                    }
                } else {
                    loadConfigAsync(fileName);
                }
            }

            @Override
            public void onConfigDeleted(String fileName) {
                String key = findConfigKey(fileName);
                if (key != null) {
                    configs.remove(key);
                }
            }
        });
        // The first load runs on an I/O thread and its results arrive on the main thread. A
        // listener set by setListener hears of the load only if it is set before the load
        // finishes.
        Observable.create(new ObservableOnSubscribe<List<OfflineConfig>>() {
            @Override
            public void subscribe(ObservableEmitter<List<OfflineConfig>> emitter) {
                List<OfflineConfig> result = store.listConfigs();
                if (result != null) {
                    emitter.onNext(result);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<OfflineConfig>>() {
                    @Override
                    public void accept(List<OfflineConfig> list) {
                        for (OfflineConfig config: list) {
                            // Keyed by getHtmlUrl, while saveConfig keys by the URL of the html
                            // asset.
                            configs.put(config.getHtmlUrl(), config);
                        }
                        if (listener != null && list.size() > 0) {
                            listener.onConfigChanged();
                        }
                    }
                });
    }

    /**
     * Scans a copy of the keys and turns each into its file name until one equals filename;
     * returns null if none does.
     */
    private String findConfigKey(String filename) {
        for (String key: configs.keySet().toArray(new String[0])) {
            if (TextUtils.equals(OfflineConfigStore.toConfigFileName(key), filename)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Loads one file off the main thread. A null result emits nothing, and a config without an
     * html URL is logged and not stored.
     */
    private void loadConfigAsync(final String filename) {
        Observable.create(new ObservableOnSubscribe<OfflineConfig>() {
            @Override
            public void subscribe(ObservableEmitter<OfflineConfig> emitter) {
                OfflineConfig result = store.loadConfig(filename);
                if (result != null) {
                    emitter.onNext(result);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<OfflineConfig>() {
                    @Override
                    public void accept(OfflineConfig offlineConfig) {
                        if (!TextUtils.isEmpty(offlineConfig.getHtmlUrl())) {
                            configs.put(offlineConfig.getHtmlUrl(), offlineConfig);
                            if (listener != null) {
                                listener.onConfigChanged();
                            }
                        } else {
                            Log.e("OfflineConfigManager", "asyncUpdateConfig fail: " + filename);
                        }
                    }
                });
    }

    public Collection<OfflineConfig> getConfigs() {
        return configs.values();
    }

    /**
     * Reads from the store, not from the map, using the URL with its query stripped.
     */
    public OfflineConfig getConfig(String htmlUrl) {
        if (htmlUrl == null || htmlUrl.length() == 0) {
            return null;
        }
        return store.getConfig(UrlUtils.stripQuery(htmlUrl));
    }

    /**
     * The store gets the URL as given, while the map entry is removed under the URL with its query
     * stripped.
     */
    public boolean removeConfig(String htmlUrl) {
        if (htmlUrl == null || htmlUrl.length() == 0) {
            return false;
        }

        boolean success = store.deleteConfig(htmlUrl);
        if (success) {
            configs.remove(UrlUtils.stripQuery(htmlUrl));
        }
        return success;
    }

    /**
     * Saves through the store and, on success, caches the returned config under its html asset
     * URL; returns whether the store gave back a result.
     */
    public boolean saveConfig(OfflineConfig config) {
        OfflineConfig result = store.saveConfig(config);
        if (result != null) {
            OfflineConfig.AssetConfig html = result.getHtml();
            if (html != null) {
                configs.put(html.getUrl(), result);
            }
        }
        return result != null;
    }

    public void setListener(OnConfigChangedListener listener) {
        this.listener = listener;
    }

    public interface OnConfigChangedListener {
        void onConfigChanged();
    }
}
