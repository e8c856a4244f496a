package com.qihoo.mall;

import com.qihoo.mall.helper.PrefsHelper;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application, while the app's singletons live as long as the
 * JVM; this drops the ones that hold an earlier application's state.
 */
public final class TestState {

    public static void reset() {
        try {
            Field prefs = PrefsHelper.class.getDeclaredField("instance");
            prefs.setAccessible(true);
            prefs.set(null, null);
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
