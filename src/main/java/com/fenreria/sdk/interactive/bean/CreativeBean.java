/*
 * Holds a creative's impl, click, image and landing strings, filled by Gson from the JSON keys of
 * the same names and exposed only through getters.
 */
package com.fenreria.sdk.interactive.bean;

import com.google.gson.annotations.SerializedName;

public class CreativeBean {
    @SerializedName("impl")
    private String impl;
    @SerializedName("click")
    private String click;
    @SerializedName("image")
    private String image;
    @SerializedName("landing")
    private String landing;

    public String getImage() {
        return image;
    }

    public String getLanding() {
        return landing;
    }

    public String getImpl() {
        return impl;
    }

    public String getClick() {
        return click;
    }
}
