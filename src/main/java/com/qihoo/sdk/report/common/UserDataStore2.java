/*
 * Reads and writes named shared-preference files through MultiprocessSharedPreferences. When a
 * lookup throws, the getters report it through StatAgent.recordEvent with tag "dcsdk" and return
 * the caller's default. put picks the typed setter from the value's runtime type and commits
 * synchronously. getUserLong and putUserData use the fixed file "QH_SDK_UserData". remove does not
 * catch, so its exceptions reach the caller.
 */
package com.qihoo.sdk.report.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.qihoo.sdk.report.StatAgent;

/**
 * Utils-methods to read and write shared-preferences.
 */
public final class UserDataStore2 {
    @SuppressLint("InlinedApi")
    private static SharedPreferences getPreferences(Context context, String name) {
        // MODE_MULTI_PROCESS is used from Honeycomb on, where Context provides it; older versions
        // open the file in private mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return MultiprocessSharedPreferences.getSharedPreferences(context, name, Context.MODE_MULTI_PROCESS);
        } else {
            return MultiprocessSharedPreferences.getSharedPreferences(context, name, Context.MODE_PRIVATE);
        }
    }

    public static Boolean getBoolean2(String spName, Context context, String key,
                                      Boolean defaultValue) {
        try {
            SharedPreferences prefs = getPreferences(context, spName);
            return prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
        }
        return defaultValue;
    }

    public static Long getUserLong(Context context, String key, Long defaultValue) {
        return getLong2("QH_SDK_UserData", context, key, defaultValue);
    }


    public static Long getLong2(String spName, Context context, String key, Long defaultValue) {
        try {
            SharedPreferences prefs = getPreferences(context, spName);
            return prefs.getLong(key, defaultValue);
        } catch (Exception e) {
            StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
        }
        return defaultValue;
    }


    public static String getString2(String spName, Context context, String key, String defaultValue) {
        try {
            SharedPreferences prefs = getPreferences(context, spName);
            return prefs.getString(key, defaultValue);
        } catch (Exception e) {
            StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
        }
        return defaultValue;
    }

    public static void putUserData(Context context, String key, Object value) {
        put("QH_SDK_UserData", context, key, value);
    }

    public static void remove(String spName, Context context, String key) {
        SharedPreferences prefs = getPreferences(context, spName);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        // commit writes synchronously; its result is ignored.
        editor.commit();
    }

    /**
     * 将数据按类型存储到SharedPreferences，其他类型存为字符串
     *
     * @param spName  SharedPreferences名称
     * @param context 上下文
     * @param key     关键key
     * @param object  需要存储的数据
     */

    public static void put(String spName, Context context, String key, Object object) {
        try {
            SharedPreferences prefs = getPreferences(context, spName);
            SharedPreferences.Editor editor = prefs.edit();
            // A null value goes through putString with null.
            if (object == null) {
                editor.putString(key, null);
            } else if (object instanceof String) {
                editor.putString(key, (String) object);
            } else if (object instanceof Integer) {
                editor.putInt(key, (Integer) object);
            } else if (object instanceof Boolean) {
                editor.putBoolean(key, (Boolean) object);
            } else if (object instanceof Float) {
                editor.putFloat(key, (Float) object);
            } else if (object instanceof Long) {
                editor.putLong(key, (Long) object);
            } else {
                editor.putString(key, object.toString());
            }
            editor.commit();

        } catch (Exception e) {
            StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(e),
                    "dcsdk");
            e.printStackTrace();
        }
    }

}
