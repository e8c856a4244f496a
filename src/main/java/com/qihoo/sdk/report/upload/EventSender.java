/*
 * Hands one event to the report cache for upload and, in debug mode with a network connection,
 * starts the upload service at once.
 */
package com.qihoo.sdk.report.upload;

import android.content.Context;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.EventJson;
import com.qihoo.sdk.report.event.EventRecord;

public final class EventSender {

    /**
     * Returns true only when queueing succeeded in debug mode with the network available. A
     * failure to start the service still returns true, while any exception from queueing or from
     * the checks returns false.
     */
    public static boolean send(Context context, EventRecord eventRecord, StatAgent.UploadLevel uploadLevel) {
        boolean flag = false;
        try {
            ReportCacheProxy.reportEvent(context, EventJson.create(eventRecord), true, uploadLevel);
            if(StatAgent.isDebugMode(context) && DeviceInfoUtils.isNetworkAvailable(context)) {
                flag = true;
                try {
                    DeviceInfoUtils.startNetworkService(context, true);
                } catch (Exception e) {
                    DeviceInfoUtils.logDebug("QHStatAgent");
                }
            }
        } catch (Exception e) {
            flag = false;
            DeviceInfoUtils.logDebug("QHStatAgent");
            e.printStackTrace();
        }
        return flag;
    }

}
