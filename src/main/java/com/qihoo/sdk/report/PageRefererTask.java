/*
 * Runs on reportHandler for each ended page. It swaps the stored previous page for this one, so
 * the value read becomes this visit's referer, and bumps a stored depth counter. When config flag
 * 11 is set and isSamplingDropped returns true for "activity", it builds the page JSON and caches
 * it at the upload level stored for Page. In debug mode with a network it also starts the network
 * service.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.SessionManager;
import com.qihoo.sdk.report.common.UserDataStore;

import org.json.JSONObject;

final class PageRefererTask implements Runnable {
	final Context context;
	final String pageName;
	final long endTime;
	final long startTime;
	final String label;

	PageRefererTask(Context ctx, String name, long end, long start) {
		context = ctx;
		pageName = name;
		endTime = end;
		startTime = start;
		// With label null, the org.json put in buildPageObject removes the key, so page records
		// carry no "label" field.
		label = null;
	}

	@Override
	public final void run() {
		try {
			if (!StatAgent.initialized) {
				StatAgent.init(context);
			}

			// The read must come before the write below; reversed, each page would name itself as
			// its own referer.
			String lastPage = UserDataStore.getString(context, "prePage", null);
			String refererMessage = "referer=" + lastPage;
			DeviceInfoUtils.logDebug("QHStatAgent");
			UserDataStore.putString(context, "prePage", pageName);
			String setRefererMessage = "setReferer=" + pageName;
			DeviceInfoUtils.logDebug("QHStatAgent");
			// Depth defaults to 1: the first page gets 1 and the store then holds 2, so the next
			// page gets 2.
			long pageIndex = UserDataStore.getLong(context, "PageDepths", 1L);
			String depthMessage = "pageDepths=" + pageIndex;
			DeviceInfoUtils.logDebug("QHStatAgent");
			UserDataStore.putLong(context, "PageDepths", pageIndex + 1L);
			// Example: start 1000 and end 4500 give a duration of 3500 ms.
			long duration = endTime - startTime;

			if (ReportConfig.getItemLimiter(context).isFlagSet(11) &&
					ReportConfig.isSamplingDropped(context, "activity")) {
				// The level is stored under "DataUploadLevelPage" with L5 as default; a name other
				// than L1, L5 or L9 makes valueOf throw, which the catch reports as a "dcsdk"
				// event.
				String level = UserDataStore.getString(context, "DataUploadLevel" + StatAgent.PageLevel.Page.name(),
						"L5");

				JSONObject pageInfo = StatAgent.buildPageObject(pageName, startTime, endTime, duration,
						label, lastPage, pageIndex);
				pageInfo.toString();
				DeviceInfoUtils.logDebug("QHStatAgent");
				ReportCacheProxy.reportActivity(context, SessionManager.getSessionId(context), pageInfo,
						StatAgent.UploadLevel.valueOf(level));

				if (StatAgent.isDebugMode(context) && DeviceInfoUtils.isNetworkAvailable(context)) {
					pageInfo.toString();
					DeviceInfoUtils.logDebug("activityInfo");
					DeviceInfoUtils.startNetworkService(context, true);
				}
			} else {
				String flagMessage = "ActivityFlag:" + ReportConfig.getItemLimiter(context).isFlagSet(11)
						+ ",shouldReport:" + ReportConfig.isSamplingDropped(context, "activity");
				DeviceInfoUtils.logDebug("QHStatAgent");
			}
		} catch (Exception e) {
			StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
		}
	}
}
