package com.qihoo360.pushsdk.support;

import android.util.Log;

/**
 * The push SDK's log, on when the "QPush" tag is loggable at DEBUG.
 */
public final class Logger {
    private static final String TAG = "QPush";

    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
