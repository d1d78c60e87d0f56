package com.fennelia.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * JSON through Gson: toJson gives a tree whose toString is the JSON text, and fromJson reads a
 * JSON object into nested Maps and Lists.
 */
public class Json {

    private static final Gson gson = new Gson();

    public static JsonElement toJson(Object value) {
        return gson.toJsonTree(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
