/*
 * Runnable that stops the timer one second after a no-op connectivity event when the stored
 * "enableBackgroundUpload" value is 0. That value is also the default when the key is unset.
 * Errors and interruption are ignored, and the timer is then left running.
 */
package com.qihoo.sdk.report.timer;

import com.qihoo.sdk.report.common.UserDataStore;

final class ConnectionRetryTask implements Runnable {

    final ConnectionListener listener;

    ConnectionRetryTask(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // 未开启后台上传时，1 秒后停止定时器
        try {
            if (0 == UserDataStore.getLong(listener.timer.context,
                    "enableBackgroundUpload", 0)) {

                Thread.sleep(1 * 1000);
                listener.timer.stop();
            }
        } catch (Exception e) {

        }
    }
}
