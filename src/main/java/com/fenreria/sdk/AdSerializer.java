/*
 * Turns a JSON element, or a JSON string, into an object of a given class using one shared Gson
 * instance that maps snake_case keys and handles AdvertData through AdTypeAdapter. An optional key
 * path first walks down nested objects, so only that sub-tree is converted.
 */
package com.fenreria.sdk;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class AdSerializer<T> implements JsonConverter<T> {
    /**
     * Built in the static block below and used by convert for every instance.
     */
    public static Gson gson;

    static {
        GsonBuilder builder = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        AdTypeAdapter adapter = new AdTypeAdapter();
        gson = builder.registerTypeAdapter(AdvertData.class, adapter).create();
    }

    public final Class<T> type;
    public final String[] path;

    /**
     * 解析 json 对象路径
     *
     * @param type 要解析为的类型
     */
    public AdSerializer(Class<T> type) {
        this(type, new String[0]);
    }

    /**
     * @param type 要解析为的类型
     * @param path 解析的json的路径，如 data.item， 表示将 json 的 data 属性下的 item 属性解析为 type 类型
     */
    public AdSerializer(Class<T> type, String... path) {
        this.type = type;
        this.path = path;
    }

    @Override
    public T convert(JsonElement json) {
        T data;
        JsonElement jsonObject = json;
        if (path != null && path.length > 0) {
            for (String key : path) {
                // Each key steps one object deeper; with path {"data","item"},
                // {"data":{"item":{...}}} becomes the inner item object.
                jsonObject = jsonObject.getAsJsonObject().get(key);
            }
        }

        try {
            data = gson.fromJson(jsonObject, type);
            // A null result, as for a JSON null, is reported with the whole input pretty-printed,
            // not just the sub-tree.
            if (data == null) {
                GsonBuilder builder = new GsonBuilder().setPrettyPrinting();
                String string = builder.create().toJson(json);
                throw new JsonParseException("json parse error: \n" + string);
            }
        } catch (Exception e) {
            // Every failure, including the one thrown above, is rethrown as JsonParseException
            // carrying only the message.
            throw new JsonParseException(e.getMessage());
        }
        return data;
    }

    public T parse(String json) {
        JsonElement element = JsonParser.parseString(json);
        return convert(element);
    }
}
