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
}
