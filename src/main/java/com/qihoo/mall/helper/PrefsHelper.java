/*
 * Wraps one private SharedPreferences file behind a lazily created singleton that offers string
 * and boolean accessors. The first getInstance call fixes the file name and context; later calls
 * return that same instance whatever name they pass.
 */
package com.qihoo.mall.helper;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {
    private static PrefsHelper instance;

    private SharedPreferences prefs;

    private PrefsHelper(Context context, String prefsName) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static PrefsHelper getInstance(Context context, String prefsName) {
        if (instance == null) {
            instance = new PrefsHelper(context, prefsName);
        }

        return instance;
    }

    public final String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public final void putBoolean(String key, boolean value) {
        // commit writes synchronously, and its success result is discarded.
        prefs.edit().putBoolean(key, value).commit();
    }

    public final boolean getBoolean(String key) {
        // Missing keys read as true, so a flag counts as set until false is stored.
        return prefs.getBoolean(key, true);
    }

    public final void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
