package com.fenreria.sdk;

import com.fenreria.sdk.config.BannerConfig;
import com.fenreria.sdk.config.InterstitialConfig;
import com.google.gson.JsonElement;

/**
 * The init reply: user and publisher data, the unit lists, the play rules and where statistics go.
 */
public class InitConfig {

    private String uid;
    private JsonElement publisherInfo;
    private String publisherName;
    private String trackingId;
    private int width;
    private int height;
    private ReportConfig reportConfig;
    private BannerConfig bannerConfig;
    private InterstitialConfig interstitialConfig;

    public String getUid() {
        return uid;
    }

    public JsonElement getPublisherInfo() {
        return publisherInfo;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ReportConfig getReportConfig() {
        return reportConfig;
    }

    public BannerConfig getBannerConfig() {
        return bannerConfig;
    }

    public InterstitialConfig getInterstitialConfig() {
        return interstitialConfig;
    }

    /**
     * The statistics upload address (scheme, host, path), the secret its body is signed with and
     * the key sent in each upload.
     */
    public static class ReportConfig {
        private String scheme;
        private String host;
        private String path;
        private String secret;
        private String key;

        public String getScheme() {
            return scheme;
        }

        public String getHost() {
            return host;
        }

        public String getPath() {
            return path;
        }

        public String getSecret() {
            return secret;
        }

        public String getKey() {
            return key;
        }
    }
}
