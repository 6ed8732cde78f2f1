/*
 * Sends VAST tracking beacons for one video ad as playback events arrive. The event URL lists come
 * from AdDataSource on first use and are kept in fields. Progress offsets are converted to
 * milliseconds once and stored in AdVideoPlayData, which also holds flags so that quartile and
 * completion beacons go out once. The player calls reportProgress repeatedly with the current
 * offset and duration, and calls the other report methods for single events.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VastVideoTracker {

    /**
     * Holds the progress times and the quartile and completion flags, so any tracker built on the
     * same AdVideoPlayData sees them.
     */
    private final AdVideoPlayData state;
    private HashMap<VastEvent, List<String>> trackingUrls;
    private HashMap<String, List<String>> progressUrls;
    private final AdDataSource data;

    public VastVideoTracker(
            AdVideoPlayData data,
            AdDataSource dataSource) {
        this.state = data;
        this.data = dataSource;
    }

    private HashMap<VastEvent, List<String>> getTrackingUrls() {
        // Loaded on first use; while data is null it stays null and is tried again on later calls.
        if (trackingUrls == null) {
            if (data != null) {
                trackingUrls = data.getTrackingEvents();
            }
        }
        return trackingUrls;
    }

    private Map<Long, String> getProgressEvents(long duration) {
        if (progressUrls == null) {
            if (data == null || data.getOffsetTrackingEvents() == null) {
                return null;
            }
            progressUrls = data.getOffsetTrackingEvents().get(VastEvent.progress);
        }

        if (progressUrls == null) {
            return null;
        }

        // Offsets are computed once per AdVideoPlayData, so the duration passed on the first call
        // fixes every percentage offset.
        if (state.getProgressTimes() == null) {
            state.setProgressTimes(new HashMap<>());

            for (String key : progressUrls.keySet()) {
                long progress;
                // For example, key "25%" with a duration of 20000 gives 0.25 × 20000 = 5000 ms. An
                // unparsable percentage maps to 0, which reportProgress never fires.
                if (key.contains("%")) {
                    try {
                        float ratio = (float) (Float.parseFloat(key.replace("%", "").trim()) / 100.0);
                        progress = (int)(ratio * (float)duration);
                    } catch (NumberFormatException e) {
                        progress = 0L;
                    }
                } else {
                    progress = parseDuration(key);
                }

                // Keys that resolve to the same millisecond overwrite each other, so only one of
                // them is kept.
                state.getProgressTimes().put(progress, key);
            }
        }

        return state.getProgressTimes();
    }

    /**
     * Parses an HH:MM:SS or HH:MM:SS.mmm offset into milliseconds.
     */
    public static long parseDuration(String content) {
        // Empty input, or anything without exactly three colon-separated parts, gives 0.
        if (TextUtils.isEmpty(content)) {
            return 0L;
        } else {
            String[] parts = content.split(":");
            if (parts.length != 3) {
                return 0L;
            } else {
                try {
                    int hh = Integer.parseInt(parts[0].trim());
                    int mm = Integer.parseInt(parts[1].trim());
                    if (parts[2].contains(".")) {
                        // The digits after the dot are read as a whole number: "00:01:30.250"
                        // gives 90250, but "00:00:05.5" gives 5005.
                        int ss = Integer.parseInt(parts[2].split("\\.")[0].trim());
                        int ms = Integer.parseInt(parts[2].split("\\.")[1].trim());
                        return (hh * 3600 + mm * 60 + ss) * 1000 + ms;
                    } else {
                        int ss = Integer.parseInt(parts[2].trim());
                        return (hh * 3600 + mm * 60 + ss) * 1000;
                    }
                } catch (NumberFormatException e) {
                    return 0L;
                }
            }
        }
    }

    public void reportImpression() {
        VastLog.formatMessage("AdVastVideoListener", "report imp");
        VastEventReporter.reportImpressionTrackers(data);
        VastLog.formatMessage("AdVastVideoListener", "report start");
        VastEventReporter.reportStart(getTrackingUrls());
    }

    public void reportProgress(long offset, long duration) {
        Map<Long, String> events = this.getProgressEvents(duration);
        if (events != null) {
            // The keys are copied to an array first because fired entries are removed from the map
            // inside the loop.
            Long[] offsets = events.keySet().toArray(new Long[0]);

            for (Long target : offsets) {
                // An offset fires only when it is above zero and the playhead is strictly past it;
                // removing it keeps it from firing again.
                if (target > 0L && offset > target) {
                    String offsetKey = events.remove(target);
                    VastLog.formatMessage("AdVastVideoListener", "report progress: " + offsetKey);
                    VastEventReporter.reportUrlList((List) progressUrls.get(offsetKey));
                }
            }
        }

        // With float division, a duration of 0 and a positive offset give infinity, which fires
        // all three quartiles at once; an offset of 0 gives NaN, and none fire. One call past 75%
        // also fires every quartile not yet sent.
        float ratio = (float) offset / duration;
        if (ratio >= 0.25D && state != null && !state.isHaveReportFirstQuartile()) {
            VastLog.formatMessage("AdVastVideoListener", "report first quartile");
            VastEventReporter.reportFirstQuartile(this.getTrackingUrls());
            this.state.setHaveReportFirstQuartile(true);
        }

        if (ratio >= 0.5D && state != null && !state.isHaveReportMidpoint()) {
            VastLog.formatMessage("AdVastVideoListener", "report midpoint");
            VastEventReporter.reportMidpoint(this.getTrackingUrls());
            this.state.setHaveReportMidpoint(true);
        }

        if (ratio >= 0.75D && state != null && !state.isHaveReportThirdQuartile()) {
            VastLog.formatMessage("AdVastVideoListener", "report third quartile");
            VastEventReporter.reportThirdQuartile(this.getTrackingUrls());
            this.state.setHaveReportThirdQuartile(true);
        }

    }

    public void reportPause() {
        VastLog.formatMessage("AdVastVideoListener", "report pause");
        VastEventReporter.reportPause(this.getTrackingUrls());
    }

    public void reportResume() {
        VastLog.formatMessage("AdVastVideoListener", "report resume");
        VastEventReporter.reportResume(this.getTrackingUrls());
    }

    public void reportComplete() {
        // Completion goes out at most once per AdVideoPlayData, while pause, resume, mute, unmute,
        // skip and close are sent on every call.
        if (state != null && !state.isHaveReportCompletion()) {
            VastLog.formatMessage("AdVastVideoListener", "report complete");
            VastEventReporter.reportComplete(this.getTrackingUrls());
            this.state.setHaveReportCompletion(true);
        }
    }

    public void reportError() {
        VastLog.logError("AdVastVideoListener", "report play error");
        VastEventReporter.reportErrorTrackers(data);
    }

    public void reportUnmute() {
        VastLog.formatMessage("AdVastVideoListener", "report unmute");
        VastEventReporter.reportUnmute(getTrackingUrls());
    }

    public void reportMute() {
        VastLog.formatMessage("AdVastVideoListener", "report mute");
        VastEventReporter.reportMute(getTrackingUrls());
    }

    public void reportSkip() {
        VastLog.formatMessage("AdVastVideoListener", "report skip");
        VastEventReporter.reportSkip(getTrackingUrls());
    }

    public void reportClose() {
        VastLog.formatMessage("AdVastVideoListener", "report closeLinear");
        VastEventReporter.reportCloseLinear(getTrackingUrls());
    }

    public void reportClick() {
        VastLog.formatMessage("AdVastVideoListener", "report click");
        // Clicks are reported through the data source's own tracking, not through the event URL
        // map.
        VastEventReporter.reportTrackingEvents(data);
    }

}
