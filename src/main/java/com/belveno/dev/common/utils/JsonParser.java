package com.belveno.dev.common.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class JsonParser {
    public static <T extends Object> String marshall(T value) {
        Type type = new TypeToken<T>(){}.getType();
        String output = new Gson().toJson(value, type);
        return output;
    }

    public static <T extends Object> T unmarshall(String input, Class<T> type) {
        T value = new Gson().fromJson(input, type);
        return value;
    }

    public static <T extends Object> T unmarshall(String input, Type type) {
        T value = new Gson().fromJson(input, type);
        return value;
    }
}
