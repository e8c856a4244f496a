/*
 * StatAgent.init registers this callback with NetworkMonitor. On a connectivity change or on
 * screen-on, and only while connected, it pushes pending reports. If nothing has been sent yet
 * today and reportOnNetwork is set, it posts a ReportTask to reportHandler. On the same day as the
 * last send, it starts a DelayedCheckTask on a new thread instead.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.NetworkMonitor;
import com.qihoo.sdk.report.common.TimeCache;

final class NetworkListener implements NetworkMonitor.ConnectivityCallback {
	final Context context;

	NetworkListener(Context ctx) {
		context = ctx;
	}

	@Override
	public final void onNoop() {
	}

	@Override
	public final void onConnectivityChanged(boolean connected, int networkType) {
		String message = "onConnectivityChanged:networkIsAvailable=" + connected + ",networkClass=" + networkType;
		DeviceInfoUtils.logDebug("QHStatAgent");

		if (connected) {
			sendPendingReport();
		}
	}

	@Override
	public final void onScreenOn(boolean connected, int networkType) {
		String message = "onScreenOn:networkIsAvailable=" + connected + ",networkClass=" + networkType;
		DeviceInfoUtils.logDebug("QHStatAgent");

		if (connected) {
			sendPendingReport();
		}
	}

	private void sendPendingReport() {
		if (!TimeCache.isSameDay(context, TimeCache.TimeKey.LastSendDate.name())) {
			if (StatAgent.reportOnNetwork) {
				DeviceInfoUtils.logDebug("QHStatAgent");
				// ReportTask clears reportPending after it has run, so repeated callbacks before
				// then do not queue a second task.
				if (!StatAgent.reportPending) {
					StatAgent.reportPending = true;
					Runnable task = new ReportTask(this);
					StatAgent.reportHandler.post(task);
				}
			}
		} else {
			Thread t = new Thread(new DelayedCheckTask(this));
			t.start();
		}
	}
}
