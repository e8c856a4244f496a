/*
 * Service that, on creation, loads the configuration, prepares the cache and sender, and starts a
 * background thread named "ss" that runs SurvivalTask. That task sends one device-info report and
 * then stops this service. Setup failures are printed, and the service is created anyway.
 */
package com.qihoo.sdk.report.network;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.ReportConfig;

public class SurvivalService extends Service {

    private IBinder binder;

    public SurvivalService() {
        this.binder = new SurvivalBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        try {
            ReportConfig.loadConfig(this.getApplicationContext());
            if (!ReportCacheProxy.isInitialized()) {
                ReportCacheProxy.init(this.getApplicationContext());
            }
            if (!ReportSender.isSenderReady()) {
                ReportSender.initSender(this.getApplicationContext());
            }
            DeviceInfoUtils.logDebug("SurvivalService");
            Runnable task = new SurvivalTask(this);
            // The send runs off the main thread because onCreate is called on it, and Android
            // rejects network I/O on the main thread.
            Thread thread = new Thread(task, "ss");
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The report is sent only from onCreate, so further start commands to an instance that is
        // already running send nothing.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    public final class SurvivalBinder extends Binder {
    }
}
