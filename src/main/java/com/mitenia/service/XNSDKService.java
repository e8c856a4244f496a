/*
 * Android service that starts the network watchdog on every start command and stops both the
 * polling manager and the watchdog when it is destroyed.
 */
package com.mitenia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mitenia.chatnet.PollingManager;
import com.mitenia.voice.NetworkWatchdog;

public class XNSDKService extends Service {

    private static XNSDKService instance = null;

    public static boolean sdkRunning = false;
    public static boolean sdkInitialized = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        PollingManager.getInstance().stop();
        NetworkWatchdog.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NetworkWatchdog.getInstance().start(getApplicationContext());
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless a
        // new start intent arrives.
        return START_NOT_STICKY;
    }
}
