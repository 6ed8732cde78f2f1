package com.fenreria.sdk.interactive.bean;

import com.google.gson.annotations.SerializedName;

/** The /popupbanner/query reply: the page and its offline mode (1 or 2 prefetch it). */
public class PopupBannerBean {
    @SerializedName("url")
    private String url;
    @SerializedName("cacheEnum")
    private int cacheEnum;

    public String getUrl() {
        return url;
    }

    public int getOfflineMode() {
        return cacheEnum;
    }
}
