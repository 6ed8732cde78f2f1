/*
 * Keeps a single process-wide tracker that fires an ad's tracking URLs through TrackerManager at
 * most once per identifier. track asks isTracked first and only records the identifier and hands
 * the trackers on when that check fails. The set of identifiers lives only in memory, in the one
 * instance that the nested holder class creates.
 */
package com.fenreria.sdk.nativead;

import com.fenreria.sdk.core.TrackerManager;

import java.util.HashSet;
import java.util.Set;

public class NativeAdTracker {

    private final Set<String> requested = new HashSet<>();

    public static synchronized NativeAdTracker getInstance() {
        return NativeAdTracker.SingletonHolder.instance;
    }

    public void track(String identifier, String[] trackers) {
        if (this.isTracked(identifier, trackers)) {
            return;
        }
        this.requested.add(identifier);
        TrackerManager.getInstance().track(trackers);
    }

    /**
     * Returns true only if every tracker is covered: the identifier was already requested or
     * TrackerManager reports that URL, and TrackerManager has not marked it failed. An empty array
     * returns true, so track records and sends nothing. If any URL of an identifier tracked
     * earlier is later marked failed, track passes the whole array to TrackerManager again.
     */
    public boolean isTracked(String identifier, String[] trackers) {
        String[] list = trackers;
        int count = trackers.length;

        for (int i = 0; i < count; ++i) {
            String t = list[i];
            boolean tracked = this.requested.contains(identifier) || TrackerManager.getInstance().isReported(t);
            tracked = tracked && !TrackerManager.getInstance().isFailed(t);
            if (!tracked) {
                return false;
            }
        }
        return true;
    }

    private static class SingletonHolder {
        static final NativeAdTracker instance = new NativeAdTracker();

        private SingletonHolder() {
        }
    }
}
