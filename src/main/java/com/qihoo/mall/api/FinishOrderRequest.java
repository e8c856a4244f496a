/*
 * Marks an order finished through "user/finishmyorder", sending the order id and a token with the
 * shared parameters. It uses the constructor that takes no message or tip.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public final class FinishOrderRequest extends ApiRequest {

    private String orderId;
    private String token;

    public FinishOrderRequest(Context context, String orderId, String token) {
        super(context);

        this.orderId = orderId;
        this.token = token;
    }

    @Override
    public final String requestGet() {
        return "user/finishmyorder";
    }
    
    @Override
    public final Object parseResponse(String content) {
        // An empty body gives null without reaching the base errno check.
        return (TextUtils.isEmpty(content)) ? null : super.parseResponse(content);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("id", this.orderId);
        params.put("token", this.token);
        return params;
    }

}
