package com.qihoo.mall;

import com.qihoo.mall.helper.PrefsHelper;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric gives each test a new application, while the app's singletons live as long as the
 * JVM; this drops the ones that hold an earlier application's state.
 */
public final class TestState {
    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Robolectric's buildActivity, the screen being destroyed by close() after the test. */
    public static <T extends Activity> ActivityController<T> buildActivity(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller;
    }

    public static <T extends Activity> ActivityController<T> buildActivity(Class<T> type) {
        return buildActivity(type, null);
    }

    public static <T extends Activity> T setupActivity(Class<T> type) {
        return buildActivity(type).setup().get();
    }

    /** Destroys the screens the test opened, latest first, so that none hears a later test's events. */
    public static void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) {
                opened.get(i).destroy();
            }
        }
        opened.clear();
    }

    public static void reset() {
        drop(PrefsHelper.class, "instance");
        // The statistics timer keeps running on its threads with an earlier application's context,
        // and the report cache keeps that application's (deleted) folders.
        com.qihoo.sdk.report.timer.ReportTimer timer = (com.qihoo.sdk.report.timer.ReportTimer)
                drop(com.qihoo.sdk.report.timer.ReportTimer.class, "instance");
        if (timer != null) {
            timer.stop();
        }
        drop(com.qihoo.sdk.report.cache.FileReportCache.class, "instance");
        drop(com.qihoo.sdk.report.cache.ReportCacheProxy.class, "store");
    }

    /** Clears the class's static field, giving what it held. */
    private static Object drop(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object old = field.get(null);
            field.set(null, null);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Wi-Fi connection that names its type, as a device's does (Robolectric's default has no name). */
    public static void onWifi() {
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }
}
