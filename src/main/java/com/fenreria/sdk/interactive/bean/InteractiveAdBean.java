/*
 * Holds one interactive ad as Gson builds it from JSON. Each private field is bound by
 * @SerializedName to the key image, landing, impl or click. AdRequestInfo.loadAdRequest passes
 * this class to GsonResultParse, and callers read the values back through the getters.
 */
package com.fenreria.sdk.interactive.bean;

import com.google.gson.annotations.SerializedName;

public class InteractiveAdBean {
    @SerializedName("image")
    private String image;

    @SerializedName("landing")
    private String landing;

    @SerializedName("impl")
    private String impl;

    @SerializedName("click")
    private String click;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLanding() {
        return landing;
    }

    public void setLanding(String landing) {
        this.landing = landing;
    }

    public String getImpl() {
        return impl;
    }

    public void setImpl(String impl) {
        this.impl = impl;
    }

    public String getClick() {
        return click;
    }

    public void setClick(String click) {
        this.click = click;
    }
}
