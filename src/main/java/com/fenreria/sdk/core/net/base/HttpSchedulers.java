/*
 * Supplies an RxJava scheduler backed by one shared pool of five threads with an unbounded queue,
 * created lazily and again if it has been shut down.
 */
package com.fenreria.sdk.core.net.base;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpSchedulers {
    public static volatile ExecutorService executor;

    public static Scheduler http() {
        if (executor == null || executor.isShutdown()) {
            synchronized (HttpSchedulers.class) {
                // Checked again under the lock so racing threads create only one pool; volatile
                // makes the new pool visible to others.
                if (executor == null || executor.isShutdown()) {
                    executor = new ThreadPoolExecutor(5, 5, 60L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
                }
            }
        }
        return Schedulers.from(executor);
    }

}
