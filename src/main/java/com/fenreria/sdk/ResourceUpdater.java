/*
 * Refreshes cached offline HTML pages, either on a direct update call or when the app goes to the
 * background more than two hours after the recorded refresh time. A run collects the configs that
 * have a saved HTML path and orders their files with the offline cache's last-modified comparator.
 * It then drops pages that were refreshed within the last hour or that the resource manager
 * reports as current, and prefetches up to ten of the rest one at a time. The updating flag blocks
 * overlapping runs from the start of a run until the last prefetch callback returns.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ResourceUpdater {
    private static final String TAG = "ResourceUpdater";
    private Context context;
    private OfflineManager resourceManager;
    private OfflineConfigManager repository;
    private boolean updating = false;
    private long updateStartTime = 0;
    /**
     * Zero means no update has run yet, so the first move to the background always triggers one;
     * afterwards it holds the first update's start time or the time of the last background
     * trigger.
     */
    private long firstUpdateTime = 0;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Counts started minus stopped activities across the process to detect moves between
        // foreground and background.
        private int startedActivities = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            int previousCount = startedActivities;
            startedActivities++;
            boolean switchToForeground = previousCount <= 0 && startedActivities > 0;
            if (switchToForeground) {
                // 切换到前台
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
            // Zero or fewer started activities means no activity is visible, which counts as the
            // app going to the background.
            boolean switchToBackground = !(startedActivities > 0);
            if (switchToBackground) {
                // 切换到后台
                if (System.currentTimeMillis() -
                        firstUpdateTime > 2 * 60 * 60 * 1000) {
                    // The threshold is two hours in milliseconds. The timestamp is reset before
                    // update is called, so it moves forward even when update returns early because
                    // there is no network or a run is already in progress.
                    firstUpdateTime = System.currentTimeMillis();
                    update();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };



    /**
     * The lifecycle hook is registered only when the application is non-null and only in the
     * package's own process, as ProcessUtils decides.
     */
    public ResourceUpdater(Application application, OfflineManager resourceManager, OfflineConfigManager repository) {
        if (application != null) {
            this.context = application.getApplicationContext();
            if (ProcessUtils.isPackageProcess(context)) {
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
        this.resourceManager = resourceManager;
        this.repository = repository;
    }

    private void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Prefetches one config's HTML and, on either success or failure, recurses with the same
     * iterator, so pages load strictly one after another; only running out of configs clears the
     * updating flag.
     */
    private void updateNext(Iterator<OfflineConfig> iterator) {
        if (!iterator.hasNext()) {
            setUpdating(false);
            return;
        }
        OfflineConfig config = iterator.next();
        resourceManager.prefetchHtml(config.getHtmlUrl(), new OfflinePageLoader.Callback() {
            @Override
            public void onSuccess(String url, String savePath) {
                updateNext(iterator);
            }

            @Override
            public void onFailure(String url) {
                updateNext(iterator);
            }
        });
    }

    /**
     * True only when the HTML asset was updated less than one hour ago; a missing config or a
     * missing HTML asset counts as not recent.
     */
    private static boolean isRecentlyUpdated(OfflineConfig workingConfig) {
        if (workingConfig == null) return false;
        OfflineConfig.AssetConfig html = workingConfig.getHtml();
        if (html == null) return false;
        return System.currentTimeMillis() - html.getUpdateTime() < 1 * 60 * 60 * 1000;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * 检查网络，筛选需要更新的离线资源并逐个更新。
     */
    public synchronized void update() {
        if (isUpdating()) {
            Log.e(TAG,"already updating.");
            return;
        }
        if (!NetworkChecker.isNetworkAvailable(context)) {
            Log.e(TAG,"network not avaliable.");
            return;
        }

        setUpdating(true);
        updateStartTime = System.currentTimeMillis();
        if (firstUpdateTime == 0) {
            firstUpdateTime = updateStartTime;
        }
        // Only configs with a saved HTML path take part; each path maps back to its page URL so
        // that the sorted files can be turned back into configs.
        Collection<OfflineConfig> configs = repository.getConfigs();
        List<File> files = new LinkedList<>();
        Map<String, String> fileUrlMap = new HashMap<>();
        for(OfflineConfig config : configs) {
            String path = config.getHtml() != null ? config.getHtml().getPath() : null;
            if (path != null) {
                files.add(new File(path));
                fileUrlMap.put(path, config.getHtmlUrl());
            }
        }
        // Sorted with the offline cache's last-modified comparator, so the ten-item cap below
        // keeps the files that come first in that order.
        Collections.sort(files, new OfflineWebCache.LastModifiedComparator());
        List<OfflineConfig> workingConfigs = new ArrayList<>();
        for(File file : files) {
            // Maps each sorted file back to its page URL by absolute path and looks the config up
            // again; configs the repository no longer returns are skipped.
            String url = fileUrlMap.get(file.getAbsolutePath());
            OfflineConfig config = repository.getConfig(url);
            if (config != null) {
                workingConfigs.add(config);
            }
        }
        for(Iterator<OfflineConfig> iterator = workingConfigs.iterator();
            iterator.hasNext();) {
            OfflineConfig config = iterator.next();

            // Incomplete downloads stay in the list for another prefetch, while complete ones are
            // removed if they were refreshed within the hour or if the resource manager reports
            // them current.
            if (!config.isComplete()) {
                // 资源还没有下载完整
            } else if (isRecentlyUpdated(config)) {
                iterator.remove();

            } else if (!resourceManager.needsUpdate(config)) {
                iterator.remove();
            }
        }

        // At most ten configs are refreshed per run; with an empty list, updateNext clears the
        // updating flag at once.
        List<OfflineConfig> needUpdateConfigs = workingConfigs.subList(0, Math.min(workingConfigs.size(), 10));
        Iterator<OfflineConfig> iterator = needUpdateConfigs.iterator();
        updateNext(iterator);
    }

}
