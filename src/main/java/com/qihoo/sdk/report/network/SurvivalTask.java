/*
 * Runnable that builds a type-1 report holding only a freshly collected device header and sends it
 * directly. On failure it caches the header at most once per day; on success it records the send
 * date and time. It then stops the owning service. An exception skips the stop and is recorded as
 * an internal event.
 */
package com.qihoo.sdk.report.network;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.TimeCache;

import org.json.JSONObject;

final class SurvivalTask implements Runnable {
    final SurvivalService service;

    SurvivalTask(SurvivalService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            // false collects a non-crash header.
            JSONObject header = StatAgent.collectDeviceInfo(this.service.getApplicationContext(), false);
            JSONObject data = new JSONObject();
            data.put("header", header);
            data.put("type", 1);

            String log = data.toString();
            DeviceInfoUtils.logDebug("SurvivalService");

            if (!ReportSender.sendDirect(this.service.getApplicationContext(), data)) {
                DeviceInfoUtils.logDebug("SurvivalService");
                // The SurvivalSaveDate check allows only one cached header per day, so repeated
                // failed attempts on the same day do not pile up copies.
                if (!TimeCache.isSameDay(this.service.getApplicationContext(), TimeCache.TimeKey.SurvivalSaveDate.name())) {
                    // Saved with a count of 1 at upload level L5.
                    ReportCacheProxy.saveHeader(this.service.getApplicationContext(), header, 1L, StatAgent.UploadLevel.L5);
                    TimeCache.setCurrentDate(this.service.getApplicationContext(), TimeCache.TimeKey.SurvivalSaveDate.name());
                }
            } else {
                TimeCache.setCurrentDate(this.service.getApplicationContext(), TimeCache.TimeKey.SurvivalSendDate.name());
                TimeCache.recordTime(this.service.getApplicationContext(), TimeCache.TimeKey.SurvivalSendTime.name());
            }

            this.service.stopSelf();
        } catch (Exception e) {
            StatAgent.recordEvent(this.service.getApplicationContext(),
                    DeviceInfoUtils.stackTraceToString(e),
                    "dcsdk");
            e.printStackTrace();
        }
    }
}
