/*
 * Carries a landing page address with its cacheEnum, cacheTime and cacheMaxSize settings, filled
 * by Gson from matching JSON keys; only landing and cacheEnum have getters.
 */
package com.fenreria.sdk.interactive.bean;

import com.google.gson.annotations.SerializedName;

public class LandingCacheBean {
    @SerializedName("landing")
    private String landing;
    @SerializedName("cacheEnum")
    private int cacheEnum;
    @SerializedName("cacheTime")
    private int cacheTime;
    @SerializedName("cacheMaxSize")
    private long cacheMaxSize;

    public String getLanding() {
        return landing;
    }

    public int getCacheEnum() {
        return cacheEnum;
    }
}
