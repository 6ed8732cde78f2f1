/*
 * Holds pending load tasks in FIFO order until VideoAdLoader is free to run one. Each LoadTask
 * binds a placement id, a requester and a mode (1 for preload, 2 for a caller's load) and forwards
 * to the matching requester call. It keeps the returned Cancelable so that cancel() can stop the
 * request and drop the listener.
 */
package com.fenreria.sdk.core.videoad;

import androidx.annotation.Nullable;

import com.fenreria.sdk.ExpirableDomainList;

import java.util.LinkedList;
import java.util.List;

/**
 * 只缓存任务。
 */
class LoadQueue {

    private final List<LoadTask> tasks = new LinkedList<>();

    void add(LoadTask task) {
        tasks.add(task);
    }

    @Nullable
    LoadTask poll() {
        if (tasks.size() > 0) {
            LoadTask task = tasks.get(0);
            tasks.remove(task);
            return task;
        }
        return null;
    }

    /**
     * Removes only the first queued task with this exact listener, compared by reference; preload
     * tasks carry a null listener.
     */
    boolean removeByListener(VideoAdListener listener) {
        for (LoadTask task : tasks) {
            if (task.getListener() == listener) {
                tasks.remove(task);
                return true;
            }
        }
        return false;
    }

    /**
     * 加载任务
     */
    static class LoadTask {
        private final int mode;
        private final String cacheKey;
        private VideoAdListener listener;
        private final VideoAdRequester requester;

        /**
         * Set by loadFromCache and loadFromNetwork; preload does not store its result here.
         */
        private Cancelable request;

        public LoadTask(String placementId, VideoAdRequester requester, int mode, VideoAdListener listener) {
            this.cacheKey = placementId;
            this.requester = requester;
            this.mode = mode;
            this.listener = listener;
        }

        public int getMode() {
            return mode;
        }

        public VideoAdListener getListener() {
            return listener;
        }

        public void preload(final PreloadListener callback) {
            requester.preload(cacheKey, callback);
        }

        public void loadFromCache(List<ExpirableDomainList> adList, final VideoAdListener listener) {
            request = requester.loadFromCache(cacheKey, adList, listener);
        }

        public void loadFromNetwork(VideoAdListener listener) {
            request = requester.loadFromNetwork(cacheKey, listener);
        }

        /**
         * Clearing the listener makes the loader's callbacks, which test getListener() for null,
         * skip reporting to the caller even if the request still completes.
         */
        public void cancel() {
            if (request != null) {
                request.cancel();
                request = null;
            }
            listener = null;
        }
    }
}
