/*
 * Upload job that flushes queued reports when the network is available or on the timer's first
 * upload, then clears the pending flag so later runs need the network.
 */
package com.qihoo.sdk.report.timer;

import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.network.ReportSender;

final class TimerUploadTask implements Runnable {
    final ReportTimer timer;

    TimerUploadTask(ReportTimer timer) {
        this.timer = timer;
    }

    @Override
    public final void run() {
        DeviceInfoUtils.logDebug("Timer");
        if (DeviceInfoUtils.isNetworkAvailable(timer.context) || timer.pending) {
            ReportSender.flushSender();
        }
        // Cleared whether or not a flush happened, so the exception for a missing network applies
        // only once per timer instance.
        timer.pending = false;
    }
}
