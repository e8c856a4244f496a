/*
 * Android service that keeps the report timer running. On creation it registers for connectivity
 * changes, makes sure the cache and sender are initialized, attaches a listener that stops the
 * service when the timer goes idle, and starts the timer with the configured tick limit.
 * onStartCommand applies the debug-logging and immediate-upload extras and resets the tick count.
 * onDestroy unregisters the connectivity callback and stops the timer.
 */
package com.qihoo.sdk.report.network;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.NetworkMonitor;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.timer.ReportTimer;

public class NetworkService extends Service {

    /**
     * Package-visible so that TimerStopListener can skip stopSelf once onDestroy has run.
     */
    boolean destroyed;
    private boolean firstStart;
    private IBinder binder;
    private NetworkMonitor.ConnectivityCallback connectionListener;
    /**
     * Guards the connectivity registration so it happens only once per instance.
     */
    private boolean initialized;

    public NetworkService() {
        this.binder = new NetworkBinder();
        this.initialized = false;
        this.destroyed = false;
        this.firstStart = true;
        this.connectionListener = new NetworkStateListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        if (!this.initialized) {
            NetworkMonitor.register(this.getApplicationContext(),
                    this.connectionListener);
            initialized = true;
        }

        // The cache and sender are prepared before the timer starts, because the timer's upload
        // task flushes through ReportSender.
        if (!ReportCacheProxy.isInitialized()) {
            ReportCacheProxy.init(this.getApplicationContext());
        }
        if(!ReportSender.isSenderReady()){
            ReportSender.initSender(this.getApplicationContext());
        }
        // The listener is set before start, so a timer that stops at once (first delay above 1800
        // seconds) still reaches this service.
        ReportTimer.getInstance(this.getApplicationContext()).setListener(
                new TimerStopListener(this));

        long maxTimes = ReportConfig.getReportToSleepTimes(this);
        ReportTimer.getInstance(this.getApplicationContext()).start(maxTimes);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        StatAgent.isDebugModeFlag();
        this.destroyed = true;
        this.firstStart = true;
        this.getApplicationContext();
        NetworkMonitor
                .unregister(this.connectionListener);
        ReportTimer.getInstance(this.getApplicationContext())
                .stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (StatAgent.isDebugModeFlag()) {
            String msg1 = "onStartCommand:" + "isDestroy=" + (this.destroyed)
                    + ",isFrist=" + this.firstStart;
        }

        if (intent != null) {
            if (intent.hasExtra("EnableLogging")) {
                StatAgent.setDebug(intent.getBooleanExtra("EnableLogging",
                        false));
            }

            if (intent.hasExtra("immediately")) {
                // The immediate upload is ignored on the first start command after onCreate or
                // onDestroy, while firstStart is still true.
                if (!this.firstStart) {
                    DeviceInfoUtils.logDebug("NetworkService");
                    ReportTimer.getInstance(this.getApplicationContext())
                            .uploadAsync();
                }
            }
        }

        this.firstStart = false;
        this.destroyed = false;

        // Reset the tick count after the service (re)starts
        ReportTimer.getInstance(this.getApplicationContext())
                .resetTickCount();
        // START_STICKY asks the system to recreate the service after it is killed, and it then
        // calls onStartCommand with a null intent, which the null check above handles.
        return START_STICKY;
    }

    public final class NetworkBinder extends Binder {
    }
}
