/*
 * Connectivity callback for NetworkService that restarts the report timer with the configured tick
 * limit on each connectivity change. The screen and no-op callbacks do nothing.
 */
package com.qihoo.sdk.report.network;

import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.NetworkMonitor;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.timer.ReportTimer;

final class NetworkStateListener implements NetworkMonitor.ConnectivityCallback {
    final NetworkService service;

    NetworkStateListener(NetworkService service) {
        this.service = service;
    }

    @Override
    public final void onNoop() {
    }
    @Override
    public final void onScreenOn(boolean active, int type) {
    }

    // 网络变化时重新启动上报定时器
    @Override
    public final void onConnectivityChanged(boolean active, int type) {
        String log = "当前网络名称：" + type;
        DeviceInfoUtils.logDebug("NetworkService");
        // start only takes effect when the timer is stopped, so a network change while the timer
        // is running keeps the current schedule and tick count.
        long maxTimes = ReportConfig.getReportToSleepTimes(this.service);
        ReportTimer.getInstance(this.service.getApplicationContext()).start(
                maxTimes);
    }

}
