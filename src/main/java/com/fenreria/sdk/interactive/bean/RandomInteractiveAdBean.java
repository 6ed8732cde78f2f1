/*
 * Models the random icon ad response that Gson reads: a landing page, a widget-level tracker, the
 * rotation interval, the asset list and cache settings, with nested Tracker and FloatIconAsset
 * types. RandomIconAdLoader reads assertInterval as seconds and prefetches the landing page for
 * cacheEnum 1 and 2. It uses each Tracker's tracked flag so that impressions are sent once per
 * parsed response.
 */
package com.fenreria.sdk.interactive.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

public class RandomInteractiveAdBean {
    @SerializedName("landing")
    private String landing;
    @SerializedName("widgetTracker")
    private Tracker widgetTracker;
    @SerializedName("assertInterval")
    private int assertInterval;
    @SerializedName("assertList")
    private FloatIconAsset[] assertList;
    @SerializedName("cacheEnum")
    private int cacheEnum;
    @SerializedName("cacheTime")
    private int cacheTime;
    @SerializedName("cacheMaxSize")
    private long cacheMaxSize;

    public String getLanding() {
        return landing;
    }

    public Tracker getWidgetTracker() {
        return widgetTracker;
    }

    public int getAssertInterval() {
        return assertInterval;
    }

    public FloatIconAsset[] getAssertList() {
        return assertList;
    }

    public int getCacheEnum() {
        return cacheEnum;
    }

    public static class Tracker {
        @SerializedName("impl")
        private String impl;
        @SerializedName("click")
        private String click;
        @SerializedName("close")
        private String close;
        /**
         * transient keeps Gson from reading or writing this flag, so every deserialized Tracker
         * starts unsent.
         */
        private transient boolean tracked = false;

        public String getImpl() {
            return impl;
        }

        public String getClick() {
            return click;
        }

        public String getClose() {
            return close;
        }

        public void markTracked() {
            tracked = true;
        }

        public boolean isTracked() {
            return tracked;
        }
    }

    @Keep
    public static class FloatIconAsset {
        @SerializedName("assertId")
        private String assertId;
        @SerializedName("img")
        private String img;
        @SerializedName("tracker")
        private Tracker tracker;

        public String getAssertId() {
            return assertId;
        }

        public String getImg() {
            return img;
        }

        public Tracker getTracker() {
            return tracker;
        }
    }
}
