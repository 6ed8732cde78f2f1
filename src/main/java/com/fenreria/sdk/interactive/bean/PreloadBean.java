/*
 * Carries a preload entry's url, click string and cache settings, filled by Gson from matching
 * JSON keys. Callers read url, click and cacheEnum through getters, and there are no setters.
 */
package com.fenreria.sdk.interactive.bean;

import com.google.gson.annotations.SerializedName;

public class PreloadBean {
    @SerializedName("url")
    private String url;
    @SerializedName("click")
    private String click;
    @SerializedName("cacheEnum")
    private int cacheEnum;
    @SerializedName("cacheTime")
    private int cacheTime;
    @SerializedName("cacheMaxSize")
    private long cacheMaxSize;

    public String getUrl() {
        return url;
    }

    public String getClick() {
        return click;
    }

    public int getCacheEnum() {
        return cacheEnum;
    }
}
