/*
 * Reads and writes boolean, float and string values in the app-private SharedPreferences file
 * welrivel_sdk. Every wrapper opened in the same app reaches the same file, so a value set through
 * one wrapper is read by the others.
 */
package org.welrivel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, one store shared by AbtoPhone and the SIP service.
 */
public class PreferencesWrapper {
    private final SharedPreferences prefs;

    public PreferencesWrapper(Context context) {
        prefs = context.getSharedPreferences("welrivel_sdk", Context.MODE_PRIVATE);
    }

    public boolean getPreferenceBooleanValue(String key) {
        // A key that was never set reads as false.
        return prefs.getBoolean(key, false);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        // apply updates the in-memory values at once and writes them to disk in the background, so
        // a get right after a set sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public float getPreferenceFloatValue(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public void setPreferenceFloatValue(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public String getPreferenceStringValue(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setPreferenceStringValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
