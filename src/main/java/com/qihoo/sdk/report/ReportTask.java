/*
 * Posted by NetworkListener: starts the network service with true, then clears reportPending so a
 * later connectivity event may queue another task.
 */
package com.qihoo.sdk.report;

import com.qihoo.sdk.report.common.DeviceInfoUtils;

final class ReportTask implements Runnable
{
	final NetworkListener owner;

	ReportTask(NetworkListener listener) {
		owner = listener;
	}

	@Override
	public final void run() {
		DeviceInfoUtils.startNetworkService(owner.context, true);
		StatAgent.reportPending = false;
	}
}
