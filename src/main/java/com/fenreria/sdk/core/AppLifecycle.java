/*
 * Counts started activities to decide whether the app is in the foreground and keeps a weak
 * reference to the last resumed activity. Going from zero to one started activity fires
 * onForeground on every listener, and dropping back to zero fires onBackground. Listeners are
 * walked over an array copy, so a listener may add another during a notification.
 * createdActivities follows create and destroy calls, and lastCreatedTime keeps the newest
 * creation time in milliseconds.
 */
package com.fenreria.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * 跟踪Activity生命周期, 用于判断app是否处于前台, 并记录当前resumed的Activity
 */
public class AppLifecycle implements Application.ActivityLifecycleCallbacks {

    /**
     * Non-empty means at least one activity is between onStart and onStop, which is the whole
     * foreground test.
     */
    private final List<Activity> startedActivities = new LinkedList<>();
    private final List<Activity> createdActivities = new LinkedList<>();
    private final List<AppLifecycleListener> listeners = new LinkedList<>();
    /**
     * Weak so that this object does not keep a resumed activity alive.
     */
    private WeakReference<Activity> resumedActivityRef;
    long lastCreatedTime;

    public AppLifecycle(Context context) {
        context.getApplicationContext();
    }

    private void notifyForeground() {
        for (AppLifecycleListener listener : listeners.toArray(new AppLifecycleListener[0])) {
            listener.onForeground();
        }
    }

    private void notifyBackground() {
        for (AppLifecycleListener listener : listeners.toArray(new AppLifecycleListener[0])) {
            listener.onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        lastCreatedTime = System.currentTimeMillis();
        createdActivities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities.add(activity);
        // 第一个started的Activity表示app进入前台
        if (startedActivities.size() == 1) {
            notifyForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (resumedActivityRef != null) {
            // Any pause clears the reference, so getCurrentActivity returns null until the next
            // resume.
            resumedActivityRef.clear();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
        // When activity A starts B, B's start arrives before A's stop, so the count goes 1, 2, 1
        // and no background event fires.
        if (startedActivities.size() <= 0) {
            notifyBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        createdActivities.remove(activity);
    }

    public boolean isForeground() {
        return startedActivities.size() > 0;
    }

    /**
     * Null before the first resume, or once the activity has been garbage collected.
     */
    public Activity getCurrentActivity() {
        WeakReference<Activity> ref = resumedActivityRef;
        return ref != null ? ref.get() : null;
    }

    /**
     * Adding the same listener twice makes it receive each event twice.
     */
    public void addListener(AppLifecycleListener listener) {
        listeners.add(listener);
    }
}
