/*
 * Wraps a Gson array for the rule reader. It is built by parsing text, by serialising a
 * collection, or by JSONObject.getJSONArray, and it is read through index getters that throw
 * JSONException on a missing element or a wrong type.
 */
package com.velmebex.rate.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Collection;

/**
 * The JSON array counterpart of {@link JSONObject} for the pricing rules, backed by Gson.
 */
public class JSONArray {
    final JsonArray json;

    /**
     * Keeps the given array itself, so reads see the same elements as the object it came from.
     */
    JSONArray(JsonArray json) {
        this.json = json;
    }

    /** Parses JSON text. */
    public JSONArray(String source) {
        JsonElement element;
        try {
            element = JsonParser.parseString(source);
        } catch (RuntimeException e) {
            throw new JSONException("Invalid JSON array: " + e.getMessage(), e);
        }
        if (!element.isJsonArray()) {
            throw new JSONException("A JSONArray text must start with '['");
        }
        this.json = element.getAsJsonArray();
    }

    /** The JSON form of a collection of beans. */
    public JSONArray(Collection<?> collection) {
        this.json = new Gson().toJsonTree(collection).getAsJsonArray();
    }

    public int length() {
        return json.size();
    }

    public JSONObject getJSONObject(int index) {
        JsonElement value = get(index);
        if (!value.isJsonObject()) {
            throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
        }
        return new JSONObject(value.getAsJsonObject());
    }

    public String getString(int index) {
        JsonElement value = get(index);
        // Only JSON strings pass: for [1], getString(0) throws instead of returning "1".
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new JSONException("JSONArray[" + index + "] is not a String.");
        }
        return value.getAsString();
    }

    private JsonElement get(int index) {
        // A JSON null counts as missing, like an index out of range: for [null], any getter at 0
        // throws "not found".
        if (index < 0 || index >= json.size() || json.get(index).isJsonNull()) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return json.get(index);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
