package com.fenreria.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a VAST document gives the player: the media file to play and the URLs to ping. Filled by
 * VastParser.
 */
public class AdDataSource {
    final List<String> impressionUrls = new ArrayList<>();
    final List<String> clickTrackingUrls = new ArrayList<>();
    final Trackers errorTracker = new Trackers();
    final HashMap<VastEvent, List<String>> trackingEvents = new HashMap<>();
    /** Under VastEvent.progress: the URLs per offset, "25%" or "HH:MM:SS[.mmm]". */
    final Map<VastEvent, HashMap<String, List<String>>> offsetTrackingEvents = new HashMap<>();
    final ClickThrough clickThrough = new ClickThrough();
    MediaFile mediaFile;

    /** The VideoClicks ClickTracking URLs, pinged on a click. */
    public Collection<String> getTrackingUrls() {
        return clickTrackingUrls;
    }

    public Collection<String> getImpressionUrls() {
        return impressionUrls;
    }

    public Trackers getErrorTracker() {
        return errorTracker;
    }

    public HashMap<VastEvent, List<String>> getTrackingEvents() {
        return trackingEvents;
    }

    public Map<VastEvent, HashMap<String, List<String>>> getOffsetTrackingEvents() {
        return offsetTrackingEvents;
    }

    public String getVideoUrl() {
        return mediaFile != null ? mediaFile.getValue() : null;
    }

    /** A progressive file is downloaded before it plays; a streamed one is not. */
    public boolean isNeedDownload() {
        return mediaFile == null || !"streaming".equals(mediaFile.getDelivery());
    }

    public int getWidth() {
        return mediaFile != null && mediaFile.getWidth() != null ? mediaFile.getWidth().intValue() : 0;
    }

    public ClickThrough getClickThrough() {
        return clickThrough;
    }

    public static class Trackers {
        final List<String> urls = new ArrayList<>();

        public Collection<String> getUrls() {
            return urls;
        }
    }

    public static class ClickThrough {
        String url;

        public String getUrl() {
            return url;
        }
    }
}
