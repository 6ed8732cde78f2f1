/*
 * Hands out RxJava schedulers backed by one shared fixed pool of five threads, created lazily and
 * created again if it has been shut down.
 */
package com.fenreria.sdk;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IoScheduler {

    private static volatile ExecutorService executor;

    private static ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            synchronized (HttpRequests.class) {
                if (executor == null || executor.isShutdown()) {
                    // Core and max are both 5 and the queue is unbounded, so extra tasks wait in
                    // the queue rather than adding threads.
                    executor = new ThreadPoolExecutor(5, 5, 60L, TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>());
                }
            }
        }
        return executor;
    }

    public static Scheduler getScheduler() {
        return Schedulers.from(getExecutor());
    }
}
