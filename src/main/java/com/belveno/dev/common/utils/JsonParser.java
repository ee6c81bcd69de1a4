/*
 * Converts objects to and from JSON with Gson, creating a new Gson instance on each call.
 */
package com.belveno.dev.common.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class JsonParser {
    public static <T extends Object> String marshall(T value) {
        Type type = new TypeToken<T>(){}.getType();
        return new Gson().toJson(value, type);
    }

    public static <T extends Object> T unmarshall(String input, Class<T> type) {
        return new Gson().fromJson(input, type);
    }

    /**
     * Takes a Type instead of a Class, so generic targets such as a list of a type can be read.
     */
    public static <T extends Object> T unmarshall(String input, Type type) {
        return new Gson().fromJson(input, type);
    }
}
