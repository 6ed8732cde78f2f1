package com.fenreria.sdk.interactive.bean;

import com.google.gson.annotations.SerializedName;

/** The /lp/query reply: the page, its offline mode (1 prefetch and open offline, 2 prefetch) and impression tracker. */
public class LandingPageBean {
    @SerializedName("url")
    private String url;
    @SerializedName("cacheEnum")
    private int cacheEnum;
    @SerializedName("impl")
    private String impl;

    public String getUrl() {
        return url;
    }

    public int getOfflineMode() {
        return cacheEnum;
    }

    public String getImpressionTracker() {
        return impl;
    }
}
