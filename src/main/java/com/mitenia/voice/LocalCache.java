package com.mitenia.voice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chat SDK's saved values, one preferences file a name (XNSP holds the session settings and
 * the server addresses).
 */
public final class LocalCache {
    private final SharedPreferences prefs;

    private LocalCache(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static LocalCache getInstance(Context context, String name) {
        return new LocalCache(context, name);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /** The saved value, or null. */
    public String get(String key) {
        return prefs.getString(key, null);
    }
}
