/*
 * Holds pending download tasks in FIFO order for VideoAdLoader, which polls one at a time and
 * starts it through DownloadManager. A task wraps either a preloaded ExpirableDomainList or a
 * VideoAdInfo from a network load. Only the VideoAdInfo kind can carry a listener, and that is how
 * the loader tells a preload download from one a caller is waiting for. The queue itself only
 * stores tasks; starting a download and detaching its callback on cancel are done by DownloadTask.
 */
package com.fenreria.sdk.core.videoad;

import android.content.Context;

import androidx.annotation.Nullable;

import com.fenreria.sdk.DownloadManager;
import com.fenreria.sdk.ExpirableDomainList;

import java.util.LinkedList;
import java.util.List;

/**
 * 只缓存任务。
 */
class DownloadQueue {

    private final List<DownloadTask> tasks = new LinkedList<>();

    void add(DownloadTask task) {
        tasks.add(task);
    }

    /**
     * Tasks leave in the order add() received them; an empty queue yields null.
     */
    @Nullable DownloadTask poll() {
        if (tasks.size() > 0) {
            DownloadTask task = tasks.get(0);
            tasks.remove(task);
            return task;
        }
        return null;
    }

    /**
     * Drops only the first queued task whose info has this exact listener, compared by reference;
     * preload tasks have no info and never match. Returning right after the remove keeps the
     * for-each from advancing its iterator past the change.
     */
    boolean removeByListener(VideoAdListener listener) {
        for (DownloadTask task : tasks) {
            VideoAdInfo info = task.getInfo();
            if (info != null && info.getListener() == listener) {
                tasks.remove(task);
                return true;
            }
        }
        return false;
    }

    static class DownloadTask {
        private ExpirableDomainList ad;
        private VideoAdInfo info;
        /**
         * Kept by start() so that cancel() can unregister the same callback object from
         * DownloadManager.
         */
        private DownloadManager.DownloadCallback downloadCallback;

        // for preload
        public DownloadTask(ExpirableDomainList ad) {
            this.ad = ad;
        }

        // for loadAd
        public DownloadTask(VideoAdInfo info) {
            this.info = info;
        }

        public ExpirableDomainList getAd() {
            return ad;
        }

        public VideoAdInfo getInfo() {
            return info;
        }

        public VideoAdListener getListener() {
            return info != null ? info.getListener() : null;
        }

        /**
         * The preload ad's URL wins when it is set; a task built from info uses
         * VideoAdInfo.getUrl(), which may itself be null.
         */
        public String getUrl() {
            if (ad != null) {
                return ad.getUrl();
            }
            if (info != null) {
                return info.getUrl();
            }

            return null;
        }

        public void start(Context context, DownloadManager.DownloadCallback callback) {
            this.downloadCallback = callback;
            DownloadManager.getInstance().download(context, getUrl(), callback);
        }

        /**
         * After cancel, any later read of info's listener, including getListener() here, yields
         * null.
         */
        public void cancel() {
            // 将监听置空
            if (info != null) {
                info.setListener(null);
            }

            // 移除下载回调
            String url = getUrl();
            if (url != null && downloadCallback != null) {
                DownloadManager.getInstance().removeCallback(url, downloadCallback);
            }
        }
    }
}
