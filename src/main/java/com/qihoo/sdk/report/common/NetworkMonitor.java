package com.qihoo.sdk.report.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered callbacks when the connectivity changes and when the screen goes on or
 * off. One receiver serves them all; it is registered with the first callback and unregistered
 * with the last.
 */
public final class NetworkMonitor {

    public interface ConnectivityCallback {
        /** The screen went off. */
        void onNoop();

        /** The connectivity changed; networkClass as DeviceInfoUtils.getNetworkCategory gives it. */
        void onConnectivityChanged(boolean connected, int networkClass);

        /** The screen went on. */
        void onScreenOn(boolean connected, int networkClass);
    }

    private static final List<ConnectivityCallback> callbacks = new ArrayList<ConnectivityCallback>();
    private static Context appContext;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int networkClass = DeviceInfoUtils.getNetworkCategory(context);
            boolean connected = networkClass != -1;
            for (ConnectivityCallback callback : snapshot()) {
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    callback.onNoop();
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    callback.onScreenOn(connected, networkClass);
                } else {
                    callback.onConnectivityChanged(connected, networkClass);
                }
            }
        }
    };

    private static synchronized List<ConnectivityCallback> snapshot() {
        return new ArrayList<ConnectivityCallback>(callbacks);
    }

    public static synchronized void register(Context context, ConnectivityCallback callback) {
        if (callback == null || callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
        if (appContext == null) {
            appContext = context.getApplicationContext();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            appContext.registerReceiver(receiver, filter);
        }
    }

    public static synchronized void unregister(ConnectivityCallback callback) {
        callbacks.remove(callback);
        if (callbacks.isEmpty() && appContext != null) {
            appContext.unregisterReceiver(receiver);
            appContext = null;
        }
    }
}
