/*
 * Runs on reportHandler for each StatAgent.recordEvent call. It builds the event JSON from name,
 * context and label and hands it to the cache proxy under the current session id. In debug mode,
 * with a network available, it then starts the network service at once.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.EventJson;
import com.qihoo.sdk.report.common.SessionManager;

import org.json.JSONObject;

final class EventReportTask implements Runnable {
	final Context context;
	final String eventName;
	final String eventLabel;

	EventReportTask(Context ctx, String name, String label) {
		context = ctx;
		eventName = name;
		eventLabel = label;
	}

	@Override
	public final void run() {
		try {
			// init only does work on the first call in the process, so calling it on every run
			// costs little; it must come first because the cache proxy is set up there.
			StatAgent.init(context);
			JSONObject event = EventJson.create(eventName, context, eventLabel);
			event.toString();
			DeviceInfoUtils.logDebug("QHStatAgent");
			ReportCacheProxy.reportException(context.getApplicationContext(),
					SessionManager.getSessionId(context.getApplicationContext()), event);

			if (StatAgent.isDebugMode(context.getApplicationContext()) &&
					DeviceInfoUtils.isNetworkAvailable( context.getApplicationContext())) {
				DeviceInfoUtils.startNetworkService(context, true);
			}
		} catch (Exception e) {
			// A failure here is itself reported, which queues a new EventReportTask,
			// unless this task was already such a failure report.
			if (!"dcsdk".equals(eventLabel)) {
				StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
			}
		}
	}
}
