package com.qihoo.sdk.report.common;

import android.content.Context;

/**
 * 用户数据缓存类
 *
 */
public final class UserDataStore {
    /**
     * 用户数据存储名称
     */
    private static final String USERDATA_STORE_NAME = "QH_SDK_UserData";

    /**
     * 缓存 long 类型数据
     *
     * @param context
     * @param key
     * @param value
     */
    public static void putLong(Context context, String key, long value) {
        // Every method passes only the application context to UserDataStore2, never the Activity
        // or Service given by the caller.
        Context ctx = context.getApplicationContext();
        UserDataStore2.putUserData(ctx, key, (Object) Long.valueOf(value));
    }

    /**
     * 缓存 String 类型数据
     *
     * @param context
     * @param key
     * @param value
     */
    public static void putString(Context context, String key, String value) {
        Context ctx = context.getApplicationContext();
        UserDataStore2.putUserData(ctx, key, value);
    }

    /**
     * 通过名称缓存 String 类型数据
     *
     * @param context
     * @param key
     * @param value
     */
    public static void putStringWithName(String name, Context context, String key, String value) {
        Context ctx = context.getApplicationContext();
        UserDataStore2.put(name, ctx, key, (Object) value);
    }

    /**
     * 通过key获取 long 类型的数据内容
     *
     * @param context
     * @param key
     * @param defaultValue 默认值
     * @return
     */
    public static long getLong(Context context, String key, long defaultValue) {
        Context ctx = context.getApplicationContext();
        // The default is boxed and returned when the key is absent.
        return UserDataStore2.getUserLong(ctx, key, Long.valueOf(defaultValue));
    }

    /**
     * 通过key获取 String 类型的数据内容
     *
     * @param context
     * @param key
     * @param defaultValue 默认值
     * @return
     */
    public static String getString(Context context, String key, String defaultValue) {
        Context ctx = context.getApplicationContext();
        // getString and removeUserData address the "QH_SDK_UserData" store by name. The WithName
        // variants let the caller choose the store.
        return UserDataStore2.getString2(USERDATA_STORE_NAME, ctx, key, defaultValue);
    }

    /**
     * 通过名称获取 String 类型数据
     *
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */
    public static String getStringWithName(String name, Context context, String key, String defaultValue) {
        Context ctx = context.getApplicationContext();
        return UserDataStore2.getString2(name, ctx, key, defaultValue);
    }

    /**
     * 通过key删除数据内容
     *
     * @param context
     * @param key
     */
    public static void removeUserData(Context context, String key) {
        Context ctx = context.getApplicationContext();
        UserDataStore2.remove(USERDATA_STORE_NAME, ctx, key);
    }
}
