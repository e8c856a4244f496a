/*
 * Runs on reportHandler for recordEventValue and recordEventMap. The event is built only when
 * config flag 16 is set and isSamplingDropped returns true for the sample type's name. At level L9
 * the event is sent directly as a one-item "event" array. If that send returns false, it falls
 * back to the cache at L5. Every other level goes to EventSender with its own level.
 */
package com.qihoo.sdk.report;

import android.content.Context;
import android.os.Handler;

import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.EventJson;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.event.EventRecord;
import com.qihoo.sdk.report.upload.EventSender;

import java.util.HashMap;

import org.json.JSONObject;

final class SamplingTask implements Runnable {
	final Context context;
	final StatAgent.SampleType sampleType;
	final String eventName;
	final String eventLabel;
	final HashMap params;
	final int intValue;
	final Long longValue;
	final StatAgent.UploadLevel uploadLevel;

	SamplingTask(Context ctx, StatAgent.SampleType sampleType, String name,
				 String label, HashMap parameters, int outValue, Long inValue, StatAgent.UploadLevel uploadLevel) {
		context = ctx;
		this.sampleType = sampleType;
		eventName = name;
		eventLabel = label;
		params = parameters;
		// outValue is kept as intValue and inValue as longValue; EventRecord takes them in that
		// order.
		intValue = outValue;
		longValue = inValue;
		this.uploadLevel = uploadLevel;
	}

	@Override
	public final void run() {
		try {
			if (ReportConfig.getItemLimiter(context).isFlagSet(16)) {
				boolean drop = ReportConfig.isSamplingDropped(context, sampleType.name());
				String message = "SamplingPlan:" + sampleType.name() + ",shouldReport:" + drop;
				DeviceInfoUtils.logDebug("QHStatAgent");
				// A true result is the case that records the event; false discards it with only a
				// log line.
				if (drop) {
					EventRecord event = new EventRecord(eventName, eventLabel, params, intValue, longValue);
					JSONObject eventJson;

					if (uploadLevel == StatAgent.UploadLevel.L9) {
						eventJson = EventJson.create(event);
						if (!StatAgent.cacheEvent(context, "event", eventJson)) {
							DeviceInfoUtils.logDebug("QHStatAgent");
							ReportCacheProxy.reportEvent(context, eventJson, false, StatAgent.UploadLevel.L5);
						}
					} else {
						Handler reportHandler = StatAgent.reportHandler;
						EventSender.send(context, event, uploadLevel);
					}
				}
			}
		} catch (Exception e) {
			StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
		}
	}
}
