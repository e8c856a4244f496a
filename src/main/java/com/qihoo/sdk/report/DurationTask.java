/*
 * Runs on timelyHandler after onPause with the session's start and end stamps. It initialises the
 * agent if needed and records the elapsed milliseconds against the session id. When duration
 * tracking is on, it also queues a PageRefererTask for the same span on reportHandler.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.SessionManager;

final class DurationTask implements Runnable {
	final Context context;
	final String sessionId;
	final long endTime;
	final long startTime;

	DurationTask(Context ctx, String sid, long start, long end) {
		context = ctx;
		sessionId = sid;
		startTime = start;
		endTime = end;
	}

	@Override
	public final void run() {
		try {
			if (!StatAgent.initialized) {
				StatAgent.init(context);
			}
			SessionManager.recordActivity(context, sessionId, endTime - startTime);
			if (StatAgent.durationTrackEnabled) {
				StatAgent.postPageRefer(context, sessionId, startTime, endTime);
			}
		} catch (Exception e) {
			StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
		}
	}
}
