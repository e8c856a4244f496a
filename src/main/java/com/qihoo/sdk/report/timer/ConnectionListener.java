/*
 * Connectivity callback registered by ReportTimer. Only onNoop acts: it spawns a thread that may
 * stop the timer after a short delay.
 */
package com.qihoo.sdk.report.timer;

import com.qihoo.sdk.report.common.NetworkMonitor;

final class ConnectionListener implements NetworkMonitor.ConnectivityCallback {
    final ReportTimer timer;

    ConnectionListener(ReportTimer timer) {
        this.timer = timer;
    }

    @Override
    public final void onNoop() {
        // A separate thread is used so the one-second sleep does not block the caller of the
        // callback.
        new Thread(new ConnectionRetryTask(this)).start();
    }

    @Override
    public final void onConnectivityChanged(boolean active, int type) {}

    @Override
    public final void onScreenOn(boolean active, int type) {
    }

}
