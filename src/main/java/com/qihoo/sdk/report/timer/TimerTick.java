/*
 * Scheduled runnable that forwards each fixed-rate firing to ReportTimer.onTick.
 */
package com.qihoo.sdk.report.timer;

final class TimerTick implements Runnable {
    final ReportTimer timer;

    TimerTick(ReportTimer timer) {
        this.timer = timer;
    }

    @Override
    public final void run() {
        this.timer.onTick();
    }
}
