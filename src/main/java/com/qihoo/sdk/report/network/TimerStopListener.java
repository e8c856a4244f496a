/*
 * Timer listener that stops NetworkService when the report timer goes idle, unless the service has
 * already been destroyed.
 */
package com.qihoo.sdk.report.network;

import com.qihoo.sdk.report.timer.ReportTimer;

final class TimerStopListener implements ReportTimer.TimerListener {
    final NetworkService service;

    TimerStopListener(NetworkService service) {
        this.service = service;
    }
    // 定时器停止时,NetworkService自动关闭
    @Override
    public final void onIdle() {
        if (!this.service.destroyed) {
            this.service.stopSelf();
        }
    }
}
