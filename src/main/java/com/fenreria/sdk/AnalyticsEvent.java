/*
 * Base for analytics events. toJson wraps the subclass's module and event names, the creation
 * time, and the subclass's fields serialized by Gson into a JSON string.
 */
package com.fenreria.sdk;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class AnalyticsEvent {

    public static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public abstract String getModule();

    public abstract String getEvent();

    /**
     * Marked transient so Gson leaves the timestamp out of the data string.
     */
    private final transient long createdAt = System.currentTimeMillis();

    public JsonElement toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("module", getModule());
        jsonObject.addProperty("event", getEvent());
        jsonObject.addProperty("eventMs", createdAt);
        // data holds JSON text as a string, not a nested object.
        jsonObject.addProperty("data", gson.toJsonTree(this).toString());
        return jsonObject;
    }
}
