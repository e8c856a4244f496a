/*
 * Static helpers around org.json. The read helpers fall back to a default the caller passes in.
 * The write helpers return a boolean instead of throwing. putJsonObject appends into an array that
 * getOrCreateJsonArray makes on demand, and putIntoNested writes through putSafe into a child
 * object it makes on demand.
 */
package com.qihoo.sdk.report.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    /**
     * Returns the default when the object is null, the key is absent, or getLong throws (for
     * example on a non-numeric string value); the exception is only printed.
     */
    public static Long optLong(JSONObject jsonObject, String key, Long value) {
        try {
            if (jsonObject != null && jsonObject.has(key))
                value = jsonObject.getLong(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String optString(JSONObject jsonObject, String key,
                                   String value) {
        try {
            if (jsonObject != null && jsonObject.has(key))
                value = jsonObject.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Precondition: src is non-null. If name already maps to a value that is not an array,
     * getJSONArray throws JSONException to the caller instead of replacing that value.
     */
    public static JSONArray getOrCreateJsonArray(JSONObject src, String name) throws JSONException {
        JSONArray result;
        if (src.has(name)) {
            result = src.getJSONArray(name);
        } else {
            result = new JSONArray();
            src.put(name, result);
        }

        return result;
    }

    public static boolean putSafe(JSONObject src, String key, Object value) {
        try {
            src.put(key, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds value to the array under key rather than setting it, so calling twice with the same key
     * leaves two elements.
     */
    public static boolean putJsonObject(JSONObject src, String key, JSONObject value) {
        try {
            JSONArray array = getOrCreateJsonArray(src, key);
            array.put(value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean putIntoNested(JSONObject src, String key, Object value) {
        try {
            JSONObject nested;
            if (src.has("")) {
                nested = src.getJSONObject("");
            } else {
                nested = new JSONObject();
                src.put("", nested);
            }
            return putSafe(nested, key, value);
        } catch (Exception e) {
            return false;
        }
    }
}
