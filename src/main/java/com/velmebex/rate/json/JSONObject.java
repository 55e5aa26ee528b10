package com.velmebex.rate.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Set;

/**
 * The JSON object the pricing rules are read from and written to (RateHelper): getters that throw
 * {@link JSONException} when a key is missing or of another type, opt getters that fall back, and a
 * constructor that turns a rule bean into JSON. Parsing and writing are done by Gson.
 */
public class JSONObject {
    final JsonObject json;

    JSONObject(JsonObject json) {
        this.json = json;
    }

    /** Parses JSON text. */
    public JSONObject(String source) {
        this(parse(source));
    }

    /** The JSON form of a bean (its fields, nulls left out). */
    public JSONObject(Object bean) {
        this(bean instanceof String ? parse((String) bean) : toTree(bean));
    }

    private static JsonObject parse(String source) {
        try {
            JsonElement element = JsonParser.parseString(source);
            if (!element.isJsonObject()) {
                throw new JSONException("A JSONObject text must begin with '{'");
            }
            return element.getAsJsonObject();
        } catch (RuntimeException e) {
            if (e instanceof JSONException) throw e;
            throw new JSONException("Invalid JSON object: " + e.getMessage(), e);
        }
    }

    private static JsonObject toTree(Object bean) {
        JsonElement element = new Gson().toJsonTree(bean);
        if (!element.isJsonObject()) {
            throw new JSONException("Not an object: " + bean);
        }
        return element.getAsJsonObject();
    }

    public Set<String> keySet() {
        return json.keySet();
    }

    public boolean has(String key) {
        return json.has(key);
    }

    private JsonElement require(String key) {
        JsonElement value = json.get(key);
        if (value == null || value.isJsonNull()) {
            throw new JSONException("JSONObject[\"" + key + "\"] not found.");
        }
        return value;
    }

    private JsonPrimitive primitive(String key, String type) {
        JsonElement value = require(key);
        if (!value.isJsonPrimitive()) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a " + type + ".");
        }
        return value.getAsJsonPrimitive();
    }

    public int getInt(String key) {
        JsonPrimitive value = primitive(key, "int");
        try {
            return value.isNumber() ? value.getAsNumber().intValue() : Integer.parseInt(value.getAsString().trim());
        } catch (NumberFormatException e) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a int.", e);
        }
    }

    public boolean getBoolean(String key) {
        JsonPrimitive value = primitive(key, "Boolean");
        if (value.isBoolean()) return value.getAsBoolean();
        String text = value.getAsString();
        if ("true".equalsIgnoreCase(text)) return true;
        if ("false".equalsIgnoreCase(text)) return false;
        throw new JSONException("JSONObject[\"" + key + "\"] is not a Boolean.");
    }

    public String getString(String key) {
        JsonPrimitive value = primitive(key, "string");
        if (!value.isString()) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a string.");
        }
        return value.getAsString();
    }

    public JSONObject getJSONObject(String key) {
        JsonElement value = require(key);
        if (!value.isJsonObject()) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a JSONObject.");
        }
        return new JSONObject(value.getAsJsonObject());
    }

    public JSONArray getJSONArray(String key) {
        JsonElement value = require(key);
        if (!value.isJsonArray()) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a JSONArray.");
        }
        return new JSONArray(value.getAsJsonArray());
    }

    /** The value as text, or "" when the key is missing or null. */
    public String optString(String key) {
        JsonElement value = json.get(key);
        if (value == null || value.isJsonNull()) return "";
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** The value as a number (numeric strings are parsed), or null when missing or not a number. */
    public Number optNumber(String key) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive()) return null;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isNumber()) return primitive.getAsNumber();
        if (primitive.isString()) {
            try {
                return new java.math.BigDecimal(primitive.getAsString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
