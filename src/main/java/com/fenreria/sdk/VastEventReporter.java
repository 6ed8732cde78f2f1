/*
 * Reports VAST tracking events by requesting each tracking url and only logging the outcome.
 * Public methods select a url list, from an AdDataSource or from an event-to-urls map, and pass it
 * to reportUrls, which reports each url separately; reportUrl skips empty urls and sendReport
 * issues the request on the IO scheduler. No result ever reaches the caller.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class VastEventReporter {

    private static final String TAG = "VastReporter";

    private static void reportUrl(String url) {
        // Null and empty urls are logged as errors and skipped, so one bad entry does not stop the
        // rest of a list.
        if (TextUtils.isEmpty(url)) {
            VastLog.logError(TAG, "report null url");
            return;
        }
        VastLog.formatMessage(TAG, "report url = " + url);
        sendReport(url);
    }

    private static void sendReport(String url) {

        // The Disposable from subscribe is not kept, so the caller has no handle to cancel a
        // report; outcomes are only logged on the main thread, and any status other than 200 is
        // logged as an error.
        Single.create(HttpRequests.createStringRequest(url, null))
                .subscribeOn(IoScheduler.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                            if (resp.statusCode != 200) {
                                String msg = "report error : status = " + resp.statusCode;
                                VastLog.logError(TAG, msg);
                            }
                        },
                        error -> {
                            // The lambda captures url so the log names the failing url; a null
                            // message is printed as "null" by string concatenation.
                            String msg = "report error: " + url + "\n" + (error.getMessage());
                            VastLog.logError(TAG, msg);
                        });
    }

    private static void reportUrls(Collection<String> urls) {
        if (urls == null) {
            return;
        }

        // Duplicate urls are each reported, in the collection's iteration order.
        for (String url : urls) {
            reportUrl(url);
        }
    }

    private static void reportEvent(HashMap<VastEvent, List<String>> eventMap, VastEvent vastEvent) {
        if (eventMap == null) {
            return;
        }

        // An event with no entry in the map yields null, which reportUrls ignores.
        List<String> urlList = eventMap.get(vastEvent);
        reportUrls(urlList);
    }

    public static void reportTrackingEvents(AdDataSource ctx) {
        if (ctx == null) {
            return;
        }

        reportUrls(ctx.getTrackingUrls());
    }

    /**
     * Each of these event methods only selects one VastEvent key; a null map or an event without
     * urls reports nothing.
     */
    public static void reportStart(HashMap<VastEvent, List<String>> eventMap) {
        reportEvent(eventMap, VastEvent.start);
    }

    public static void reportFirstQuartile(HashMap<VastEvent, List<String>> eventMap) {
        reportEvent(eventMap, VastEvent.firstQuartile);
    }

    public static void reportMidpoint(HashMap<VastEvent, List<String>> eventMap) {
        reportEvent(eventMap, VastEvent.midpoint);
    }

    public static void reportThirdQuartile(HashMap<VastEvent, List<String>> eventMap) {
        reportEvent(eventMap, VastEvent.thirdQuartile);
    }

    public static void reportComplete(HashMap<VastEvent, List<String>> eventMap) {
        reportEvent(eventMap, VastEvent.complete);
    }

    public static void reportUnmute(HashMap<VastEvent, List<String>> eventMap) {
        reportEvent(eventMap, VastEvent.unmute);
    }

    public static void reportMute(HashMap<VastEvent, List<String>> eventMap) {
        reportEvent(eventMap, VastEvent.mute);
    }

    public static void reportPause(HashMap<VastEvent, List<String>> eventMap) {
        reportEvent(eventMap, VastEvent.pause);
    }

    public static void reportResume(HashMap<VastEvent, List<String>> eventMap) {
        reportEvent(eventMap, VastEvent.resume);
    }

    public static void reportSkip(HashMap<VastEvent, List<String>> eventMap) {
        reportEvent(eventMap, VastEvent.skip);
    }

    public static void reportCloseLinear(HashMap<VastEvent, List<String>> eventMap) {
        reportEvent(eventMap, VastEvent.closeLinear);
    }

    public static void reportErrorTrackers(AdDataSource ctx) {
        if (ctx == null) {
            return;
        }
        // A source without an error tracker reports nothing.
        if (ctx.getErrorTracker() == null) {
            return;
        }
        reportUrls(ctx.getErrorTracker().getUrls());
    }

    public static void reportImpressionTrackers(AdDataSource ctx) {
        if (ctx == null) {
            return;
        }

        reportUrls(ctx.getImpressionUrls());
    }

    public static void reportUrlList(List<String> urlList) {
        if (urlList == null) {
            return;
        }

        reportUrls(urlList);
    }

}
