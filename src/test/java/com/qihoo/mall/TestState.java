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

    /**
     * A finger's tap at the middle of the view as the user sees it: scrolled into sight, and handed
     * down from the window's root, so it reaches the view only if the view has a size and nothing
     * above it takes the touch.
     */
    public static void tap(android.view.View view) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError("no size to tap: " + view.getResources().getResourceEntryName(view.getId()));
        }
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // A list takes its row's tap only after the pressed state has shown.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The row that the list shows for the adapter position, once scrolled to it. */
    public static android.view.View shown(android.widget.AbsListView list, int position) {
        list.setSelection(position);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return list.getChildAt(position - list.getFirstVisiblePosition());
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
        // and the report cache keeps that application's (deleted) folders and storage choice.
        com.qihoo.sdk.report.timer.ReportTimer timer = (com.qihoo.sdk.report.timer.ReportTimer)
                drop(com.qihoo.sdk.report.timer.ReportTimer.class, "instance");
        if (timer != null) {
            timer.stop();
        }
        drop(com.qihoo.sdk.report.cache.FileReportCache.class, "instance");
        drop(com.qihoo.sdk.report.cache.ReportCacheProxy.class, "store");
        drop(com.qihoo.sdk.report.common.FileUtils.class, "cacheDir");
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
