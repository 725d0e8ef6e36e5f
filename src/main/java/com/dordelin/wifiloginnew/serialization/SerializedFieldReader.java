package com.dordelin.wifiloginnew.serialization;

import java.lang.reflect.Field;

public class SerializedFieldReader {

    /**
     * The named String field of the stored object, or the fallback when it is missing or null.
     */
    public static String readField(Object stored, String field, String fallback) {
        if (stored == null) {
            return fallback;
        }
        try {
            Field f = stored.getClass().getDeclaredField(field);
            f.setAccessible(true);
            Object value = f.get(stored);
            if (value instanceof String) {
                return (String) value;
            }
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            // missing or unreadable: the fallback
        }
        return fallback;
    }
}
