/* Stand-in for the app framework's settings store: a named SharedPreferences file read by load(), changed in
   memory by set() and delete(), and written by save(). */
package com.renvolia.framework.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class Settings {

    private SharedPreferences preferences;
    private final Map<String, Object> values = new HashMap<>();

    public synchronized void load(Context context, String storeName) {
        preferences = context.getApplicationContext().getSharedPreferences(storeName, Context.MODE_PRIVATE);
        values.clear();
        values.putAll(preferences.getAll());
    }

    /** Writes the values to the store; does nothing before load(). */
    public synchronized void save() {
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
            else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
            else editor.putString(entry.getKey(), String.valueOf(value));
        }
        editor.commit();
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    public synchronized void delete(String key) {
        values.remove(key);
    }

    public synchronized void set(String key, String value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    public synchronized void set(String key, boolean value) {
        values.put(key, value);
    }

    public synchronized void set(String key, int value) {
        values.put(key, value);
    }

    public synchronized void set(String key, long value) {
        values.put(key, value);
    }

    /** null when absent. */
    public synchronized String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /** false when absent. */
    public synchronized boolean getBoolean(String key) {
        Object value = values.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /** 0 when absent or not a number. */
    public synchronized int getInt(String key) {
        return (int) getLong(key);
    }

    /** 0 when absent or not a number. */
    public synchronized long getLong(String key) {
        Object value = values.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return 0;
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized Map<String, ?> getAll() {
        return new HashMap<>(values);
    }
}
