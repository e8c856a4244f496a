package com.qihoo360.pushsdk.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This device's own register id, for when the app gives none: made once and kept in the "push"
 * preferences.
 */
public final class RegisterIdProvider {

    public static synchronized String get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        String id = prefs.getString("deviceRegisterId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("deviceRegisterId", id).commit();
        }
        return id;
    }
}
