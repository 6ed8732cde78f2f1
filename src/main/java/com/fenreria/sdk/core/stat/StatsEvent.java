/*
 * Base for statistics events: subclasses name their module and event, and toJsonTree wraps the
 * subclass's own fields, keyed in snake_case, in an envelope with the module, event name and
 * creation time.
 */
package com.fenreria.sdk.core.stat;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class StatsEvent {

    public static Gson gson;

    static {
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }

    /**
     * Set when the event is created; transient keeps it out of the data object, since it is sent
     * as ts instead.
     */
    public transient long timestamp = System.currentTimeMillis();

    /**
     * 获取事件所在模块
     *
     * @return String
     */
    public abstract String getModule();

    /**
     * 获取事件名称
     *
     * @return String
     */
    public abstract String getEventName();

    /**
     * 快速转成 json 对象
     *
     * @return JsonElement
     */
    public JsonElement toJsonTree() {
        JsonObject object = new JsonObject();
        object.addProperty("module", getModule());
        object.addProperty("event", getEventName());
        object.addProperty("ts", timestamp);
        // Gson serializes the runtime class, so the data holds the subclass's fields.
        object.add("data", gson.toJsonTree(this));
        return object;
    }
}
