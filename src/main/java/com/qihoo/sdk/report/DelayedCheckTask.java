/*
 * Runs on its own thread when the network comes back on a day a report was already sent: it sleeps
 * one second, then starts the network service with false if ReportCacheProxy.canReport returns
 * false.
 */
package com.qihoo.sdk.report;

import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;

final class DelayedCheckTask implements Runnable {
	final NetworkListener owner;

	DelayedCheckTask(NetworkListener listener) {
		owner = listener;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(1000L);
			if (!ReportCacheProxy.canReport(owner.context)) {
				DeviceInfoUtils.logDebug("QHStatAgent");
				DeviceInfoUtils.startNetworkService(owner.context, false);
			}
		} catch (Exception ignored) {
		}
	}
}
