/*
 * Sends tracker URLs over HTTP and keeps the failed ones for retry. One shared instance holds
 * in-memory lists of reported and failed URLs. The failed list is saved to file storage, reloaded
 * in the constructor, and resent on load and on each move to the foreground. track skips a URL
 * that was already reported unless it is still failed, marks it and sends it. sendTracker then
 * either removes the URL from the failed list or adds it there and notifies callbacks. List
 * changes are scheduled on the main thread and saves run on IO threads.
 */
package com.fenreria.sdk.core;

import android.util.Log;
import android.webkit.URLUtil;

import com.fenreria.sdk.FileStorage;
import com.fenreria.sdk.HttpRequests;
import com.fenreria.sdk.IoScheduler;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TrackerManager {

  public static class InstanceHolder {
    /**
     * Created on the first getInstance call; the constructor calls FenreRiaSdk.getInstance() for
     * the application and the lifecycle, so that object must be ready first.
     */
    public static final TrackerManager INSTANCE = new TrackerManager();
  }

  /**
   * Storage key under which the failed list is written as a String[].
   */
  public static final String OBJECT_REPORT_FAILED_TRACKERS = "fenreria.report_failed_trackers";

  public static synchronized TrackerManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public final List<String> reportedTrackers = new ArrayList<>();
  public final List<String> failedTrackers = new ArrayList<>();
  public final List<TrackerReportCallback> callbacks = new LinkedList<>();

  public TrackerManager() {
    Observable.create((ObservableOnSubscribe<String[]>) emitter -> {
        String[] list = FileStorage.readObject(FenreRiaSdk.getInstance().getApplication(), OBJECT_REPORT_FAILED_TRACKERS, String[].class);
        // With no saved array only onComplete fires, so the subscriber below is not called.
        if (list != null) {
          emitter.onNext(list);
        }
        emitter.onComplete();
    })
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe((l) -> {
        for (String u : l) {
          // Only network URLs are restored into memory; other saved entries are dropped here.
          if (URLUtil.isNetworkUrl(u)) {
            failedTrackers.add(u);
          }
        }
        reportFailedTrackers();
      });

    AppLifecycle lifecycle = FenreRiaSdk.getInstance().getAppLifecycle();
    if (lifecycle != null) {
      lifecycle.addListener(new AppLifecycleListener() {
        @Override
        public void onForeground() {
          reportFailedTrackers();
        }
  
        @Override
        public void onBackground() {
        }
      });
    }

  }

  public void track(String[] args) {
    for (String url : args) {
      // e.g. a URL reported and not failed is skipped, while one reported and still failed, as in
      // a resend from reportFailedTrackers, goes out again.
      if (reportedTrackers.contains(url) && !failedTrackers.contains(url)) {
        continue;
      }

      if (!URLUtil.isNetworkUrl(url)) {
        Log.e("TrackerManager", "invalid tracker: " + url);
        continue;
      }

      // Marks the URL reported, on the main thread where the lists are kept.
      Observable.create(emitter -> {
          if (!reportedTrackers.contains(url)) {
            reportedTrackers.add(url);
          }
          emitter.onComplete();
        })
        .subscribeOn(AndroidSchedulers.mainThread())
        .subscribe();
      sendTracker(url);
    }
  }

  public void reportFailedTrackers() {
    if (failedTrackers.size() == 0) {
      return;
    }
    
    // Snapshot array, so the list can change while it is being saved and resent.
    String[] failedTrackers = this.failedTrackers.toArray(new String[0]);

    // Persists the snapshot on an IO thread, then sends each URL again.
    Observable.create((ObservableOnSubscribe<String[]>) emitter -> {
        emitter.onNext(failedTrackers);
        emitter.onComplete();
      })
      .subscribeOn(AndroidSchedulers.mainThread())
      .observeOn(Schedulers.io())
      .subscribe(l -> saveFailedTrackers(this, l));
    track(failedTrackers);
  }

  public boolean isReported(String url) {
    return reportedTrackers.contains(url);
  }

  public boolean isFailed(String url) {
    return failedTrackers.contains(url);
  }

  public void addTrackerReportCallback(TrackerReportCallback callback) {
    callbacks.add(callback);
  }
  public void removeTrackerReportCallback(TrackerReportCallback callback) {
    callbacks.remove(callback);
  }

  public final void addFailedTracker(final String url) {
    Observable.create(new ObservableOnSubscribe<String[]>() {
      @Override
      public void subscribe(ObservableEmitter<String[]> emitter) {
        if (!failedTrackers.contains(url)) {
          failedTrackers.add(url);
          // A URL already in the list emits nothing, so no save happens for it.
          emitter.onNext(failedTrackers.toArray(new String[0]));
          emitter.onComplete();
        }
      }
    })
      .subscribeOn(AndroidSchedulers.mainThread())
      .observeOn(Schedulers.io())
      .subscribe((l) -> {
        saveFailedTrackers(this, l);
      });
  }

  public static void saveFailedTrackers(TrackerManager manager, String[] failed) {
    // Overwrites the whole stored array with the given snapshot.
    FileStorage.writeObject(FenreRiaSdk.getInstance().getApplication(), OBJECT_REPORT_FAILED_TRACKERS, failed);
  }

  private void onSendTrackerError(String url, Throwable throwable) {
    addFailedTracker(url);
    notifyTrackerFailed(url);
  }

  public final void notifyTrackerFailed(String url) {
    // Loops over an array copy, so a callback may add or remove callbacks during the loop.
    for (TrackerReportCallback callback : callbacks.toArray(new TrackerReportCallback[0])) {
      callback.onTackerReportFailed(url);
    }
  }

  /**
   * A URL that is done with leaves the failed list, and the rest of the list is saved.
   */
  public static void retryTracker(TrackerManager manager, String url) {
    Observable.create((ObservableOnSubscribe<String[]>) emitter -> {
        // Saves only when the URL was actually removed; a URL that was never failed causes no
        // write.
        if (manager.failedTrackers.remove(url)) {
          emitter.onNext(manager.failedTrackers.toArray(new String[0]));
        }
        emitter.onComplete();
      })
      .subscribeOn(AndroidSchedulers.mainThread())
      .observeOn(Schedulers.io())
      .subscribe(l -> saveFailedTrackers(manager, l),
        throwable -> Log.e("TrackerManager", "save failed trackers: " + throwable));
  }

  public final void sendTracker(String url) {
    // The response is handled on the main thread; a thrown error counts as a failure, the same as
    // a 5xx code.
    Single.create(HttpRequests.createStringRequest(url, null))
    .subscribeOn(IoScheduler.getScheduler())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe((response) -> {
        int code = response.statusCode;
        // e.g. 204 / 100 == 2, so the URL leaves the failed list and success callbacks run.
        if (code / 100 == 2) {
          retryTracker(this, url);
          for (TrackerReportCallback callback : callbacks.toArray(new TrackerReportCallback[0])) {
            callback.onTackerReportSuccessed(url);
          }
          return;
        }
        // 3xx and 4xx are not stored as failed and fire no callback; e.g. 404 / 100 == 4. Every
        // other code, such as 500, is treated as a failure.
        if (code / 100 == 3 || code / 100 == 4) {
          retryTracker(this, url);
          return;
        }

        // Reached for 1xx, 5xx and other codes; e.g. 500 / 100 == 5.
        addFailedTracker(url);
        notifyTrackerFailed(url);
      }, throwable -> onSendTrackerError(url, throwable));
  }

  /**
   * 上报统计回调
   */
  public interface TrackerReportCallback {
    /**
     * 上报成功
     * @param url 上报的网址
     */
    void onTackerReportSuccessed(String url);
    /**
     * 上报失败
     * @param url 上报的网址
     */
    void onTackerReportFailed(String url);
  }
}
