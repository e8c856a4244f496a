/*
 * Hands out one lazily created Handler bound to the main Looper, so work posted through it runs on
 * the UI thread.
 */
package com.qihoo.mall.util;

import android.os.Handler;
import android.os.Looper;

public final class MainHandler {
    private static Handler mainHandler = null;
    
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

}
