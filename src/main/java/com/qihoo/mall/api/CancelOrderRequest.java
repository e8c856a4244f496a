/*
 * Cancels an order by id, choosing the endpoint from the order's pay status, and returns the JSON
 * object that ApiRequest accepts.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Map;

public final class CancelOrderRequest extends ApiRequest {

    private String orderId;
    private int payStatus;

    public CancelOrderRequest(Context context, String orderId, int payStatus) {
        super(context, "请求中", "请稍后");

        this.orderId = orderId;
        this.payStatus = payStatus;
    }

    @Override
    public final String requestGet() {
        // Only payStatus 1 picks the paid-order endpoint; both 0 and 2 go to "app/cancelmyorder".
        return (this.payStatus == 1) ? "app/cancelmypayedorder" : "app/cancelmyorder";
    }
    
    @Override
    public final Object parseResponse(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        JSONObject jsonRoot = null;
        try {
            // Any exception from the base parse or the cast is logged, and the method returns
            // null.
            jsonRoot = (JSONObject) super.parseResponse(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return jsonRoot;
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("id", this.orderId);
        return params;
    }

}
