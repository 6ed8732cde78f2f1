/*
 * Runs one placement's load and download pipeline as two serial queues driven by a main-looper
 * Handler, so queue and flag changes happen on the UI thread. loadAd and preload post LoadTasks,
 * and fetchNext runs one at a time. A task either preloads, queueing the returned ads as
 * downloads, or takes a matching ad out of the cache, or requests from the network when the cache
 * is empty and the config allows it. startDownload also runs one task at a time: finished preload
 * downloads go into the cache and finished caller downloads go to the listener. After each task a
 * delayed message restarts its queue, and each successful download asks VideoAdCacheManager
 * whether to preload again.
 */
package com.fenreria.sdk.core.videoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import com.fenreria.sdk.DownloadManager;
import com.fenreria.sdk.ExpirableDomainList;
import com.fenreria.sdk.ResourceStatus;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.AdLog;

import java.util.LinkedList;
import java.util.List;

/**
 * 所有的同步与并发都需要放在 UI 线程中，与 ui 线程外部交互都使用接口。
 * 要求 loadAd() / preload() 调用与 CacheManager#checkPreload() 都在 ui 线程中调用
 */
class VideoAdLoader {
    private final String placementId;

    private VideoAdList cache;

    private final String tag;

    private final LoadQueue loadQueue = new LoadQueue();
    private final DownloadQueue downloadQueue = new DownloadQueue();

    /**
     * A running task sits here until its callback removes it; fetchNext and startDownload treat a
     * non-empty list as busy, so at most one load and one download run at once.
     */
    private final List<LoadQueue.LoadTask> loadingTasks = new LinkedList<>();
    private final List<DownloadQueue.DownloadTask> downloadingTasks = new LinkedList<>();

    private final VideoAdRequester requester;

    // 至少成功加载过一次广告。
    private boolean hasLoadedAd = false;

    // 预加载状态。
    private boolean preloading = false;

    public  VideoAdLoader(String placementId, VideoAdRequester requester) {
        this.placementId = placementId;
        this.requester = requester;

        tag = "VideoAdLoader-" + placementId;
    }

    void setCache(VideoAdList cache) {
        this.cache = cache;
    }

    /**
     * Only posts a message; the task joins the load queue when the handler processes it.
     */
    void loadAd(VideoAdListener listener) {
        // 模式 2：加载广告
        postFetch(new LoadQueue.LoadTask(this.placementId, this.requester, 2, listener));
    }

    /**
     * Null is ignored because cancellation matches tasks by listener and preload tasks carry null.
     */
    void cancelLoad(VideoAdListener listener) {
        if (listener == null) return;
        postCancel(listener);
    }

    /**
     * The flag blocks a second preload until this one ends. It is cleared on preload failure, when
     * the preload queues no download, or when any of its downloads succeeds, fails or is rejected
     * in startDownload.
     */
    void preload() {
        if (preloading) {
            AdLog.log(tag, "preload, has not finished preload task.");
            return;
        }

        preloading = true;
        // 模式 1：预加载
        postFetch(new LoadQueue.LoadTask(this.placementId, this.requester, 1, null));
    }

    boolean isReady() {
        return hasLoadedAd;
    }

    /**
     * Removes the listener's task from the waiting queues and, if it is already running, cancels
     * it and frees the slot. The scheduleFetch and scheduleDownload calls then let the next
     * waiting task start without relying on the cancelled task's callback.
     */
    private void cancelRequest(final VideoAdListener listener) {
        if (listener == null) return;

        // 原子操作是不需要的（包括请求与下载）。当前操作已经是 UI 线程内的操作了。

        loadQueue.removeByListener(listener);
        // The remove inside the for-each is followed by break, so the iterator never advances
        // after the change.
        for (LoadQueue.LoadTask task : loadingTasks) {
            if (listener == task.getListener()) {
                task.cancel();
                loadingTasks.remove(task);

                scheduleFetch();
                break;
            }
        }

        downloadQueue.removeByListener(listener);
        for (DownloadQueue.DownloadTask task : downloadingTasks) {
            if (listener == task.getListener()) {
                task.cancel();
                downloadingTasks.remove(task);

                scheduleDownload();
                break;
            }
        }
    }

    /**
     * Bound to the main looper so every queue and flag change below runs on the UI thread. Message
     * codes: 2 adds a load task, 3 adds a download task, 4 retries the fetch, 5 retries the
     * download, 6 cancels by listener.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                // add load task
                LoadQueue.LoadTask obj = (LoadQueue.LoadTask) msg.obj;
                loadQueue.add(obj);
                fetchNext();
            } else if (msg.what == 3) {
                // add download task
                DownloadQueue.DownloadTask obj = (DownloadQueue.DownloadTask) msg.obj;
                downloadQueue.add(obj);
                startDownload();
            } else if (msg.what == 4) {
                fetchNext();
            } else if (msg.what == 5) {
                startDownload();
            } else if (msg.what == 6) {
                // cancel request
                VideoAdListener obj = (VideoAdListener) msg.obj;
                cancelRequest(obj);
            }
        }
    };

    private void postFetch(LoadQueue.LoadTask obj) {
        Message message = new Message();
        message.what = 2;
        message.obj = obj;
        handler.sendMessage(message);
    }

    private void postDownload(DownloadQueue.DownloadTask obj) {
        Message message = new Message();
        message.what = 3;
        message.obj = obj;
        handler.sendMessage(message);
    }

    private void scheduleFetch() {
        // The next load starts no sooner than 1 s after the previous one ends.
        handler.sendEmptyMessageDelayed(4, 1000);
    }

    private void scheduleDownload() {
        // The next download starts no sooner than 2 s after the previous one ends.
        handler.sendEmptyMessageDelayed(5, 2000);
    }

    private void postCancel(VideoAdListener listener) {
        Message message = new Message();
        message.what = 6;
        message.obj = listener;
        handler.sendMessage(message);
    }

    private void enqueueAdDownload(ExpirableDomainList ad) {
        postDownload(new DownloadQueue.DownloadTask(ad));
    }

    private void enqueueAdDownload(VideoAdInfo ad) {
        postDownload(new DownloadQueue.DownloadTask(ad));
    }

    /**
     * 每次启动加载时，提取下一个任务。直到没有任务了再停止重新启动。
     */
    private void fetchNext() {
        // 如果有请求在执行，直接等待
        if (loadingTasks.size() > 0) {
            return;
        }

        // Reached only when the load slot is free; an empty queue ends the chain until a new
        // message arrives.
        LoadQueue.LoadTask task = loadQueue.poll();

        // 不用重新安排任何任务了
        if (task == null) {
            return;
        }

        // Mode 1 preloads. Mode 2 prefers the cache, falls back to the network only if the
        // config's isEnabled() is true, and otherwise fails with 4000. Example: an empty cache
        // with isEnabled() false reports 4000 to the listener, and the queue moves on after 1 s.
        // Any other mode is skipped.
        int mode = task.getMode();
        if (mode == 1) {
            startPreload(task);
        } else if (mode == 2) {
            if (cache.size() > 0) {
                startLoadFromCache(task);
            } else if (VideoAdCacheManager.getInstance(placementId).getConfig().isEnabled()) {
                // 允许缓存为空才可以请求
                startLoadFromNetwork(task);
            } else {
                AdLog.log(tag, "loadAd, no cache, and not allow cache empty");
                VideoAdListener listener = task.getListener();
                if (listener != null) {
                    listener.onAdLoadFailure(new VideoAdError(4000, "No avaliable cache"));
                }
                // 最后，继续加载下一个任务
                scheduleFetch();
            }
        } else {
            scheduleFetch();
        }
    }

    // 预加载广告列表，未超出缓存上限时把广告加入下载队列。
    private void startPreload(final LoadQueue.LoadTask task) {
        // Keeps the load slot busy until one of the callbacks below removes the task.
        loadingTasks.add(task);
        task.preload(new PreloadListener() {
            @Override
            public void onPreloaded(ResourceStatus config, List<ExpirableDomainList> adList) {
                // A config is adopted only when its getWidgetId() equals this placement id.
                if (config != null) {
                    if (TextUtils.equals(config.getWidgetId(), placementId)) {
                        VideoAdCacheManager.getInstance(placementId).setConfig(config);
                    }
                }

                boolean hasDownload = false;
                for(ExpirableDomainList ad : adList) {
                    // The limit is read from the config just stored. The cache grows only when a
                    // download succeeds, so downloads still queued do not count toward
                    // getHitCount(). Example: a limit of 3 with 3 cached entries queues nothing.
                    int maxCount = VideoAdCacheManager.getInstance(placementId).getConfig().getHitCount();

                    if (cache.size() >= maxCount) {
                        break;
                    }

                    hasDownload = true;
                    enqueueAdDownload(ad);
                }

                // With no download queued, no download callback would clear preloading, so it is
                // cleared here.
                if (!hasDownload) {
                    preloading = false;
                }

                // 最后，继续加载下一个任务
                loadingTasks.remove(task);
                scheduleFetch();
            }

            @Override
            public void onPreloadFailure(AdError error) {
                AdLog.log(tag, "preload, onAdLoadFailure.");

                preloading = false; // 预加载失败，重置标志，允许后续预加载。

                if (task.getListener() != null) {
                    task.getListener().onAdLoadFailure(error);
                }

                // 最后，继续加载下一个任务
                loadingTasks.remove(task);
                scheduleFetch();
            }
        });
    }

    // 从缓存中加载广告
    private void startLoadFromCache(final LoadQueue.LoadTask task) {
        // The requester gets a snapshot of the cache and picks an ad; that pick is shown only if
        // it can still be taken out of the cache below.
        loadingTasks.add(task);
        task.loadFromCache(this.cache.toList(), new VideoAdListener() {
            @Override
            public void onAdLoaded(VideoAdInfo data) {

                // If the task was cancelled its listener is null, so the result is dropped, but
                // the slot is still freed below.
                if (task.getListener() != null) {
                    String crid = data.getAd() != null ? data.getAd().getCrid() : null;
                    String url = data.getUrl();
                    // An ad counts only with a non-empty crid and URL. removeMatching then takes
                    // the entry out, so it reaches one caller only; a null return is reported as
                    // 4000.
                    if (TextUtils.isEmpty(crid) || TextUtils.isEmpty(url)) {
                        task.getListener().onAdLoadFailure(new VideoAdError(4001, "No avaliable cache"));
                    } else if (cache.removeMatching(crid, url) != null) {
                        // 移除成功，表示可以展示
                        task.getListener().onAdLoaded(data);
                        hasLoadedAd = true;

                        // 启动缓存检查定时器
                        VideoAdCacheManager.getInstance(placementId).startTimerIfForeground();
                    } else {
                        task.getListener().onAdLoadFailure(new VideoAdError(4000, "No avaliable cache"));
                    }
                }

                // 最后，继续加载下一个任务
                loadingTasks.remove(task);
                scheduleFetch();
            }

            @Override
            public void onAdLoadFailure(AdError error) {
                AdLog.log(tag, "loadAd by cache, onAdLoadFailure: " + error);
                if (task.getListener() != null) {
                    task.getListener().onAdLoadFailure(error);
                }

                // 最后，继续加载下一个任务
                loadingTasks.remove(task);
                scheduleFetch();
            }
        });
    }

    // 无缓存时直接请求广告。
    private void startLoadFromNetwork(final LoadQueue.LoadTask task) {
        loadingTasks.add(task);
        task.loadFromNetwork(new VideoAdListener() {
            @Override
            public void onAdLoaded(VideoAdInfo data) {
                // A cacheable result is not delivered yet: the listener moves onto the VideoAdInfo
                // and a download task reports to it later, so this load slot frees at once while
                // the download queue finishes the job. A non-cacheable result goes straight to the
                // listener.
                if (data.isCacheable()) {
                    data.setListener(task.getListener());
                    enqueueAdDownload(data);
                } else {
                    if (task.getListener() != null) {
                        task.getListener().onAdLoaded(data);
                        hasLoadedAd = true;

                        // 启动缓存检查定时器
                        VideoAdCacheManager.getInstance(placementId).startTimerIfForeground();
                    }
                }

                // 最后，继续加载下一个任务
                loadingTasks.remove(task);
                scheduleFetch();
            }

            @Override
            public void onAdLoadFailure(AdError error) {
                AdLog.log(tag, "loadAd without cache, onAdLoadFailure: " + error);
                if (task.getListener() != null) {
                    task.getListener().onAdLoadFailure(error);
                }

                // 最后，继续加载下一个任务
                loadingTasks.remove(task);
                scheduleFetch();
            }
        });
    }

    private void startDownload() {
        // 如果有下载在执行，直接等待
        if (downloadingTasks.size() > 0) {
            return;
        }

        // Reached only when the download slot is free; an empty queue ends the chain.
        final DownloadQueue.DownloadTask task = downloadQueue.poll();

        // 不用重新安排任何任务了
        if (task == null) {
            return;
        }

        // Null for preload downloads, which is why the failure branches clear preloading instead
        // of reporting.
        final VideoAdListener listener = task.getListener();
        final Context context = FenreRiaSdk.getInstance().getContext();
        if (context == null) {
            if (listener != null) {
                listener.onAdLoadFailure(new VideoAdError(5008, "Sdk initialize error, context is null."));
            } else {
                preloading = false;
            }

            // 最后，继续下载任务
            scheduleDownload();
            return;
        }

        String url = task.getUrl();
        // Empty or malformed URLs fail with 4001, or end the preload, without calling
        // DownloadManager.
        if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url)) {
            if (listener != null) {
                listener.onAdLoadFailure(new VideoAdError(4001, "Invalid data format."));
            } else {
                preloading = false;
            }

            // 最后，继续下载任务
            scheduleDownload();
            return;
        }

        // 其他情况下都开始下载。
        downloadingTasks.add(task);
        task.start(context, new DownloadManager.DownloadCallback() {
            @Override
            public void onSuccess(String url, String file) {
                // A caller download reports its VideoAdInfo. A preload download instead stores its
                // ad in the cache, where later loadAd calls can find it.
                if (listener != null) {
                    listener.onAdLoaded(task.getInfo());
                    hasLoadedAd = true;

                    // 启动缓存检查定时器
                    VideoAdCacheManager.getInstance(placementId).startTimerIfForeground();
                } else {
                    preloading = false; // 下载成功，关闭标志。
                    if (task.getAd() != null) {
                        // call on ui-thread.
                        cache.add(task.getAd());
                    }
                }

                // Runs after every successful download, so the cache manager can request another
                // preload while the cache is below its getMaxAge() target.
                VideoAdCacheManager.getInstance(placementId).checkPreload();

                downloadingTasks.remove(task);
                scheduleDownload();
            }

            @Override
            public void onError(String err) {
                AdLog.log(tag, "download error; " + err);
                if (listener != null) {
                    listener.onAdLoadFailure(new VideoAdError(5008, "Video download error."));
                } else {
                    preloading = false; // 下载失败，关闭标志。
                }

                // 最后，继续下载任务
                downloadingTasks.remove(task);
                scheduleDownload();
            }
        });
    }
}
