// Stand-in for net.grandcentrix.tray.AppPreferences (Tray, not available here): the app's key-value
// preferences, kept in a SharedPreferences file. Values are stored as strings and parsed by the typed getters.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.ItemNotFoundException;

/**
 * Values sit in this process's SharedPreferences, written with apply(), so the app's other
 * processes may not see a change, unlike Tray, whose content-provider store they share.
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_tray", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public String getString(String key) throws ItemNotFoundException {
        if (!preferences.contains(key)) {
            throw new ItemNotFoundException("Value for Key <" + key + "> not found");
        }
        return preferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = preferences.getString(key, null);
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        String value = preferences.getString(key, null);
        return value != null ? Long.parseLong(value) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = preferences.getString(key, null);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }
}
