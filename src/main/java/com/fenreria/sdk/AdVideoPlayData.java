/*
 * Lombok's @Data generates the accessors for a video ad's URLs, play position and report flags,
 * except setPosition, which is written by hand. Setting a position below 1000 calls reset, which
 * clears the four report flags and the progress-time map; url, finish and position itself are
 * kept.
 */
package com.fenreria.sdk;

import java.util.Map;

import lombok.Data;

@Data
public class AdVideoPlayData {
    private String url;
    private String fileUrl;
    private String cover;
    private String linkText;
    private long position;
    private boolean finish;
    private boolean haveReportFirstQuartile;
    private boolean haveReportMidpoint;
    private boolean haveReportThirdQuartile;
    private boolean haveReportCompletion;
    private Map<Long, String> progressTimes;

    public void reset() {
        if (haveReportFirstQuartile) {
            haveReportFirstQuartile = false;
        }
        if (haveReportMidpoint) {
            haveReportMidpoint = false;
        }
        if (haveReportThirdQuartile) {
            haveReportThirdQuartile = false;
        }
        if (progressTimes != null) {
            progressTimes = null;
        }
        if (haveReportCompletion) {
            haveReportCompletion = false;
        }
    }

    public void setPosition(long position) {
        this.position = position;
        // For example, 999 resets and 1000 does not.
        if (position < 1000) {
            reset();
        }
    }
}
