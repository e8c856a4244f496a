/*
 * Static facade over one NetworkSender, which initSender sets to the HTTP sender. It also reads
 * and increments the stored total send count.
 */
package com.qihoo.sdk.report.network;

import android.content.Context;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.ReportConfig;

import org.json.JSONObject;

public final class ReportSender {
    private static NetworkSender sender;
    public static long getSendCount(Context context) {
        // Falls back to 1 when the stored total cannot be read.
        long times = 1;
        try {
             times = ReportConfig.getTotalTimes(context);
        } catch (Exception e) {
            if(StatAgent.isDebugModeFlag()){
                e.printStackTrace();
                e.toString();
                DeviceInfoUtils.logDebug("QHStatAgent");
            }
        }
        return times;
    }

    public static boolean isSenderReady(){
        return sender != null;
    }

    public static boolean sendDirect(Context context, JSONObject data) {
        // Returns false, without queuing anything, when initSender has not run yet.
        if (sender == null)
            return false;

        return sender.sendData(context, data);
    }

    public static void flushSender(){
        if(sender != null){
            try {
                // Exceptions from flush are printed and swallowed, so the timer's upload task
                // keeps running.
                sender.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized read-modify-write, so concurrent callers of this method do not lose an
     * increment.
     */
    public static synchronized void increaseSendCount(Context context) {
        ReportConfig.saveTotalTimes(context, ReportConfig.getTotalTimes(context) + 1);
    }

    public static void initSender(Context context){
        sender = HttpSender.getInstance(context);
    }
}
