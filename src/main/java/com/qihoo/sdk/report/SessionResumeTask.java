/*
 * Runs on timelyHandler after each onResume and decides whether a new session header must be
 * written. It writes one on the first run in the process, when the time since the last pause
 * reaches the configured timeout, or when refreshSession marks the session stale. The header is
 * cached, then sent now if the network is up. Otherwise reportOnNetwork is set so that
 * NetworkListener sends it later.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.SessionManager;

import org.json.JSONObject;

final class SessionResumeTask implements Runnable {
	final Context context;

	SessionResumeTask(Context ctx) {
		context = ctx;
	}

	@Override
	public final void run() {
		try {
			StatAgent.init(context);
			// lastReportTime is set by onPause, so this is the gap since the app last went to the
			// background.
			long elapsed = System.currentTimeMillis() - StatAgent.lastReportTime;
			Boolean stale = SessionManager.refreshSession(context);

			if (StatAgent.firstReport || elapsed >= ReportConfig.getSessionTimeout(context) || stale) {
				StatAgent.firstReport = false;
				JSONObject header = StatAgent.collectDeviceInfo(context, false);
				header.toString();
				DeviceInfoUtils.logDebug("QHStatAgent");
				// A stale session saves the header with type 3, any other new session with 0.
				ReportCacheProxy.saveHeader(context, header, stale ? 3L: 0L, StatAgent.UploadLevel.L5);

				if (DeviceInfoUtils.isNetworkAvailable(context)) {
					DeviceInfoUtils.startNetworkService(context, stale);
				} else {
					header.toString();
					DeviceInfoUtils.logDebug("clientData");
					StatAgent.reportOnNetwork = true;
				}
			}
		} catch (Exception e) {
			StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
		}
	}
}
