package com.fenreria.sdk.core;

import com.fenreria.sdk.tracker.FailedTrackerSaver;
import com.fenreria.sdk.tracker.TrackerReportSubscribe;
import com.fenreria.sdk.tracker.FailedTrackersConsumer;
import com.fenreria.sdk.tracker.FailedTrackersSubscribe;
import com.fenreria.sdk.tracker.SingleTrackerSubscribe;
import com.fenreria.sdk.tracker.TrackerSuccessConsumer;
import com.fenreria.sdk.tracker.TrackerErrorConsumer;
import com.fenreria.sdk.tracker.TrackerCompleteAction;

import android.util.Log;
import android.webkit.URLUtil;

import com.fenreria.sdk.core.net.base.HttpObservables;
import com.fenreria.sdk.core.net.base.HttpSchedulers;
import com.fenreria.sdk.core.utils.SerializeObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide singleton. Tracker URLs whose report failed are persisted under
 * OBJECT_REPORT_FAILED_TRACKERS and retried at startup and on each return to foreground.
 */
public class AdTrackersManager {

  public static class InstanceHolder {
    public static final AdTrackersManager INSTANCE = new AdTrackersManager();
  }

  public static final String OBJECT_REPORT_FAILED_TRACKERS = "fenreria.report_failed_trackers";

  public static synchronized AdTrackersManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public final List<String> reportedTrackers = new ArrayList<>();
  public final List<String> failedTrackers = new ArrayList<>();
  public final List<TrackerReportCallback> callbacks = new LinkedList<>();

  public AdTrackersManager() {
    // Reads the persisted list on an IO thread, then merges it on the main thread so the lists are
    // only touched there. Only http/https entries are kept before retrying.
    Observable.create((ObservableOnSubscribe<String[]>) emitter -> {
        String[] list = SerializeObject.loadDataFromLocal(FenreRiaSdk.getInstance().getApplication(), OBJECT_REPORT_FAILED_TRACKERS, String[].class);
        if (list != null) {
          emitter.onNext(list);
        }
        emitter.onComplete();
    })
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe((l) -> {
        for (String u : l) {
          if (URLUtil.isNetworkUrl(u)) {
            failedTrackers.add(u);
          }
        }
        reportFailedTrackers();
      });

    AppLifecycle lifecycle = FenreRiaSdk.getInstance().getAppLifecycle();
    if (lifecycle != null) {
      lifecycle.addAppLifecycleListener(new AppLifecycleListener() {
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

  public void reportTrackers(String[] args) {
    for (String url : args) {
      // A URL already reported is skipped unless it is also in the failed list, so failed ones are
      // sent again.
      if (reportedTrackers.contains(url) && !failedTrackers.contains(url)) {
        continue;
      }

      // Non-network URLs are logged and dropped; they are never added to the failed list.
      if (!URLUtil.isNetworkUrl(url)) {
        Log.e("AdTrackersManager", "invalid tracker: " + url);
        continue;
      }

      Observable.create(new SingleTrackerSubscribe(this, url))
        .subscribeOn(AndroidSchedulers.mainThread())
        .subscribe();
      sendTracker(url);
    }
  }

  public void reportFailedTrackers() {
    if (failedTrackers.size() == 0) {
      return;
    }
    
    // Snapshot so this pass works on a fixed array even if failedTrackers grows meanwhile.
    String[] failedTrackers = this.failedTrackers.toArray(new String[0]);

    Observable.create(new FailedTrackersSubscribe(this))
      .subscribeOn(AndroidSchedulers.mainThread())
      .observeOn(Schedulers.io())
      .subscribe(new FailedTrackersConsumer(this));
    reportTrackers(failedTrackers);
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
        // Duplicates emit nothing, so nothing is saved. Otherwise the whole current list is
        // written again.
        if (!failedTrackers.contains(url)) {
          failedTrackers.add(url);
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

  public static void saveFailedTrackers(AdTrackersManager manager, String[] failed) {
    SerializeObject.saveDataToLocal(FenreRiaSdk.getInstance().getApplication(), OBJECT_REPORT_FAILED_TRACKERS, failed);
  }

  private void onSendTrackerError(String url, Throwable throwable) {
    addFailedTracker(url);
    notifyTrackerFailed(url);
  }

  public final void notifyTrackerFailed(String url) {
    // Iterate a copy so a callback may remove itself during notification.
    for (TrackerReportCallback callback : callbacks.toArray(new TrackerReportCallback[0])) {
      callback.onTackerReportFailed(url);
    }
  }

  public static void retryTracker(AdTrackersManager manager, String url) {
    Observable.create(new TrackerReportSubscribe(manager, url))
      .subscribeOn(AndroidSchedulers.mainThread())
      .observeOn(Schedulers.io())
      .doOnNext(new FailedTrackerSaver(manager))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new TrackerSuccessConsumer(manager), new TrackerErrorConsumer(manager), new TrackerCompleteAction(manager));
  }

  /**
   * The request runs on the HTTP scheduler and its result is handled on the main thread.
   */
  public final void sendTracker(String url) {
    Single.create(HttpObservables.getString(url, null))
    .subscribeOn(HttpSchedulers.http())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe((response) -> {
        int code = response.code;
        if (code == 200) {
          retryTracker(this, url);
          for (TrackerReportCallback callback : callbacks.toArray(new TrackerReportCallback[0])) {
            callback.onTackerReportSuccessed(url);
          }
          return;
        }
        // 3xx and 4xx are not stored as failed and fire no callback; e.g. 404 / 100 == 4. Every
        // other code, such as 204 or 500, is treated as a failure.
        if (code / 100 == 3 || code / 100 == 4) {
          retryTracker(this, url);
          return;
        }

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
