/*
 * Converts ad JSON to and from AdvertData subclasses chosen by the "type" member. deserialize
 * binds the top level to the registered class, then passes "admnative" and a style id to
 * deserializeNative, which picks the native class and copies asset data into fields marked with
 * AdAssetId. serialize writes the ad and puts its ad object back under "admnative".
 */
package com.fenreria.sdk;

import com.fenreria.sdk.core.annotation.AdAssetId;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AdTypeAdapter implements JsonSerializer<AdvertData>, JsonDeserializer<AdvertData> {

    /**
     * Keys are JSON "type" values; only "ssp" is present until registerType adds more.
     */
    private Map<String, Class<? extends AdvertData>> typeRegistry = new HashMap<>();

    public AdTypeAdapter() {
        registerType("ssp", AdData.class);
    }

    /**
     * Registering an existing name replaces its class.
     */
    public void registerType(String typename, Class<? extends AdvertData> typeClass) {
        typeRegistry.put(typename, typeClass);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AdvertData deserialize(JsonElement element, Type type,
            JsonDeserializationContext jdc) {
        if (element == null) {
            return null;
        }
        JsonObject jsonObject;
        AdvertData addata;
        String typename;
        jsonObject = element.getAsJsonObject();

        typename = jsonObject.get("type").getAsString();

        // A fresh Gson without this adapter, so binding the concrete class does not call back into
        // deserialize; with this policy a field styleId reads the key "style_id".
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        // An unregistered type yields null instead of an exception.
        Class<? extends AdvertData> typeClass = typeRegistry.get(typename);
        if (typeClass == null) {
            return null;
        }
        addata = gson.fromJson(jsonObject, typeClass);

        String styleId = null;

        // deal default ad
        if ("sdk".equals(typename)) {
            // Reached only if a class is registered for "sdk"; such ads keep no native object
            // unless "default_ad" is true, and then a present "default_ad_styleid" overrides the
            // style id.
            boolean defaultad = false;
            JsonElement def, sid;
            def = jsonObject.get("default_ad");
            sid = jsonObject.get("default_ad_styleid");
            if (def != null) {
                defaultad = def.getAsBoolean();
            }
            if (sid != null) {
                styleId = sid.getAsString();
            }
            if (!defaultad) {
                return addata;
            }
        }

        // if not default ad, styleId from response will be null
        if (styleId == null) {
            // Every other type takes the style id from the bound ad itself.
            styleId = addata.getStyleId();
        }
        addata.setAdObject(deserializeNative(gson, jsonObject.get("admnative"), styleId));
        return addata;
    }

    @Override
    public JsonElement serialize(AdvertData src, Type type,
            JsonSerializationContext jdc) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        JsonObject jsonObject = gson.toJsonTree(src).getAsJsonObject();
        // A null ad object is written as JSON null.
        JsonElement admnative = gson.toJsonTree(src.getAdObject());
        jsonObject.add("admnative", admnative);

        return jsonObject;
    }

    /**
     * deserialize native object.
     *
     * @param gson GSON object
     * @param element native json element
     * @param styleId style id used to look up the real native type
     * @return native object or null if element or native type is missing
     */
    public static AdObject deserializeNative(Gson gson, JsonElement element, String styleId) {
        if (element == null) {
            return null;
        }

        // A style id with no native class leaves the ad without a native object.
        Class<? extends AdObject> nativeClass = AdFormat.getAdClass(styleId);
        if (nativeClass == null) {
            return null;
        }

        AdObject adObject = gson.fromJson(element, nativeClass);
        Map<Integer, JsonObject> assetMap = new HashMap<>();

        // Assets are indexed by id; if two share an id, the later one wins.
        if (adObject.getAssets() != null) {
            for (AdAsset asset : adObject.getAssets()) {
                assetMap.put(asset.getId(), asset.getData());
            }
        }
        // getDeclaredFields covers only fields declared on the native class, not inherited ones. A
        // field whose asset id is absent gets null, because Gson returns null for a null element;
        // a failed set is printed and the field keeps Gson's value.
        for (Field field : nativeClass.getDeclaredFields()) {
            AdAssetId annotation = field.getAnnotation(AdAssetId.class);
            if (annotation != null) {
                int assetId = annotation.id();
                JsonObject data = assetMap.get(assetId);
                Object value = gson.fromJson(data, field.getType());

                try {
                    field.setAccessible(true);
                    field.set(adObject, value);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        return adObject;
    }
}
