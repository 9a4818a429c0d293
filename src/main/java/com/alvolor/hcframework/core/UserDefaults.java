package com.alvolor.hcframework.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom implementation of preference storage.
 */
public final class UserDefaults {
    private static final String TAG = "HCFramework";
    private static final String DEFAULT_PREFERENCES_NAME = "com.alvolor.hcframework.core.UserDefaults";
    private static SharedPreferences.Editor EDITOR;
    private static SharedPreferences PREFERENCES;

    /**
     * Initialize user defaults.
     *
     * @param context Unity context
     */
    public static void init(@NonNull Context context) {
        // Takes effect once per process; later calls keep the preferences file opened by the first
        // call.
        if (PREFERENCES == null || EDITOR == null) {
            PREFERENCES = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
            EDITOR = PREFERENCES.edit();
        }
    }

    /**
     * @param key   Key to write to preferences
     * @param value Value to write to preferences
     */
    public static void putBoolean(@NonNull String key, boolean value) {
        // Only staged on the shared editor; nothing is persisted until synchronize() or
        // putBundle() applies it. init() must run first, since EDITOR is null until then.
        EDITOR.putBoolean(key, value);
    }

    /**
     * @param key   Key to write to preferences
     * @param value Value to write to preferences
     */
    public static void putFloat(@NonNull String key, float value) {
        EDITOR.putFloat(key, value);
    }

    /**
     * @param key   Key to write to preferences
     * @param value Value to write to preferences
     */
    public static void putInt(@NonNull String key, int value) {
        EDITOR.putInt(key, value);
    }

    /**
     * @param key   Key to write to preferences
     * @param value Value to write to preferences
     */
    public static void putLong(@NonNull String key, long value) {
        EDITOR.putLong(key, value);
    }

    /**
     * @param key   Key to write to preferences
     * @param value Value to write to preferences
     */
    public static void putString(@NonNull String key, @NonNull String value) {
        EDITOR.putString(key, value);
    }

    /**
     * @param key     Key to add value to preferences
     * @param value   Value to write to preferences
     * @param maxSize Max size limited, if larger than this, the element will be discarded.
     */
    public static void addToStringSet(String key, String value,int maxSize){
        if(PREFERENCES == null) {
            return;
        }
        if( key == null || value == null) {
            return;
        }
        Set<String> stringSet = UserDefaults.getStringSet(key);
        // A set already holding more than maxSize entries is left unchanged. At exactly maxSize
        // the value is still added, so with maxSize 10 the set can reach 11 entries. Adding a
        // value already present does not change the size.
        if (stringSet == null || stringSet.size() > maxSize){
            return;
        }
        // The set returned by SharedPreferences must not be modified, so write a copy.
        Set<String> updatedSet = new HashSet<>(stringSet);
        updatedSet.add(value);
        // Written through its own editor and applied at once, apart from the shared EDITOR, so
        // changes staged there are not persisted by this call.
        PREFERENCES.edit().putStringSet(key,updatedSet).apply();
    }

    /**
     * @param key   Key to write to preferences
     * @param value Value to write to preferences
     */
    public static void putStringSet(@NonNull String key, @NonNull Set<String> value) {
        EDITOR.putStringSet(key, value);
    }

    public static void putBundle( @NonNull String key, Bundle bundle) {
        JSONObject keyValuePairs = new JSONObject();
        try {
            Set<String> keys = bundle.keySet();
            for(String k : keys) {
                keyValuePairs.put(k, bundle.get(k));
            }
        } catch (JSONException e) {
            // On failure nothing is staged for this key, and earlier staged changes stay
            // unapplied.
            Log.e(TAG, "putMap " + e.getMessage());
            return;
        }
        EDITOR.putString(key, keyValuePairs.toString());
        // Applying the shared editor also persists every change staged earlier by the put, remove
        // and clear methods, not only this bundle.
        EDITOR.apply();
    }

    public static Bundle getBundle(String key) {
        Bundle bundle = new Bundle();
        // When the key is absent the empty default does not parse as JSON, so an absent bundle
        // returns null rather than an empty Bundle.
        String map_string = PREFERENCES.getString(key, "");
        try {
            JSONObject keyValuePairs = new JSONObject(map_string);
            Iterator<String> keys = keyValuePairs.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Every value comes back as a string whatever type it was stored with, so a bundle
                // written with an int reads back the int's text form.
                bundle.putString(k, keyValuePairs.getString(k));
            }
        } catch (JSONException e) {
            Log.e(TAG, "getMap " + e.getMessage());
            return null;
        }
        return bundle;
    }

    /**
     * @param key Key to read from preferences
     * @return default value: false
     */
    public static boolean getBoolean(@NonNull String key) {
        return PREFERENCES.getBoolean(key, false);
    }

    /**
     * @param key          Key to read from preferences
     * @param defaultValue Default value to return if {@code key} does not exist
     * @return default value: {@code defaultValue}
     */
    public static boolean getBoolean(@NonNull String key, boolean defaultValue) {
        return PREFERENCES.getBoolean(key, defaultValue);
    }


    /**
     * @param key Key to read from preferences
     * @return default value: 0
     */
    public static float getFloat(@NonNull String key) {
        return PREFERENCES.getFloat(key, 0.0f);
    }

    /**
     * @param key Key to read from preferences
     * @return default value: 0
     */
    public static int getInt(@NonNull String key) {
        return PREFERENCES.getInt(key, 0);
    }

    /**
     * @param key Key to read from preferences
     * @return default value: 0
     */
    public static long getLong(@NonNull String key) {
        return PREFERENCES.getLong(key, 0L);
    }

    /**
     * @param key Key to read from preferences
     * @return default value: null
     */
    @Nullable
    public static String getString(@NonNull String key) {
        return PREFERENCES.getString(key, null);
    }

    /**
     * @param key Key to read from preferences
     * @return default value: empty set
     */
    @Nullable
    public static Set<String> getStringSet(@NonNull String key) {
        // A missing key yields an empty set rather than null.
        return PREFERENCES.getStringSet(key, new HashSet<>());
    }

    /**
     * @param key Key to read from preferences
     * @return default value: {@code defaultValue}
     */
    public static String getString(@NonNull String key, String defaultValue) {
        return PREFERENCES.getString(key, defaultValue);
    }

    /**
     * Remove element form user default.
     *
     * @param key Key to delete
     */
    public static void remove(@NonNull String key) {
        // Staged only, like the put methods; applied by synchronize().
        EDITOR.remove(key);
    }

    /**
     * Synchronize stored values. This may be block the main thread, so we use {@link SharedPreferences.Editor#apply()} here.
     */
    public static void synchronize() {
        EDITOR.apply();
    }

    /**
     * Check whether this key exist
     *
     * @param key Key to check
     * @return True if exists otherwise false
     */
    public static boolean contains(String key) {
        return PREFERENCES.contains(key);
    }

    /**
     * Clear all preferencecs, use with caution!
     */
    public static void clear() {
        // On apply, clear runs before any puts in the same batch, so values put before or after
        // clear() in that batch survive.
        EDITOR.clear();
    }

}
