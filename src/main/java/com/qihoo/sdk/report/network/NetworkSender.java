/*
 * Contract for immediate single-report sends and draining queued reports.
 */
package com.qihoo.sdk.report.network;

import android.content.Context;

import org.json.JSONObject;

public interface NetworkSender {

    boolean sendData(Context context, JSONObject data);
    void flush();
}
