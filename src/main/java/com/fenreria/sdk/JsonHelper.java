package com.fenreria.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Lenient readers: a missing key or a value of the wrong type gives the default instead of an
 * exception.
 */
public class JsonHelper {

   /**
    * Returns null for a null object, a missing key, or a member that is not a JSON object.
    */
   public static JsonObject getJsonObject(JsonObject jsonObject, String key) {
        if (jsonObject == null) {
            return null;
        }

        JsonObject result = null;
        try {
            result = jsonObject.get(key).getAsJsonObject();
        } catch (Exception e) {
            // no member or null object, do not handle
        }

        return result;
    }

    /**
     * get string from json object. if key not exists, return default string.
     *
     * @param data json object
     * @param key key of string
     * @param defaultValue if key not exists, return default value
     * @return string from json or default string
     */
    public static String getString(JsonObject data, String key, String defaultValue) {
        // Unlike getJsonObject, data must not be null here.
        if (!data.has(key)) {
            return defaultValue;
        }

        try {
            // A JSON null member passes has(), but getAsString throws on it, so the default is
            // returned.
            return data.get(key).getAsString();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * get int from json object.
     *
     * @param data json object
     * @param key key of int
     * @return int or default value if key not exists
     */
    public static int getInt(JsonObject data, String key, int defaultValue) {
        if (!data.has(key)) {
            return defaultValue;
        }

        try {
            return data.get(key).getAsInt();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    public static boolean getBoolean(JsonObject data, String key, boolean defaultValue) {
        if (!data.has(key)) {
            return defaultValue;
        }

        try {
            return data.get(key).getAsBoolean();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns null, not an empty array, when the key is missing or any element cannot be read as a
     * string. An empty JSON array gives a zero-length array.
     */
    public static String[] getStringArray(JsonObject data, String key) {
        if (!data.has(key)) {
            return null;
        }
        String[] array = null;
        try {
            JsonArray jarray = data.get(key).getAsJsonArray();
            array = new String[jarray.size()];
            for (int i = 0; i < jarray.size(); i++) {
                array[i] = jarray.get(i).getAsString();
            }
        } catch (Exception ignored) {
            return null;
        }
        return array;
    }
}
