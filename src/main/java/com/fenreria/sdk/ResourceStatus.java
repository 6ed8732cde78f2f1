/*
 * Plain Gson model of one resource's state, with the widget id read from the wid key. Unset fields
 * default to zero hits, zero max age, enabled and version zero, and have Lombok getters only.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

public class ResourceStatus {
    @Getter
    @SerializedName("wid")
    private String widgetId;
    @Getter
    private int hitCount = 0;
    @Getter
    private int maxAge = 0;
    @Getter
    private boolean enabled = true;
    @Getter
    private int version;

    public ResourceStatus() {
    }

    public ResourceStatus(int hitCount, int maxAge, int version) {
        this.hitCount = hitCount;
        this.maxAge = maxAge;
        this.version = version;
    }
}
