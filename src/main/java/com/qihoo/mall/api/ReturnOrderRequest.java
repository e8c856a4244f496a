/*
 * Loads the return details of an order from "user/returnorder", sending the id as "order_id". It
 * builds an OrderInfo2 from the reply's data object; AddReturnOrderRequest takes the same type
 * when a return is submitted.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.OrderInfo2;

import java.util.Map;

import org.json.JSONObject;

public final class ReturnOrderRequest extends ApiRequest {

    private String orderId;

    public ReturnOrderRequest(Context context, String orderId) {
        super(context);
        this.orderId = orderId;
    }

    private OrderInfo2 parseReturnOrder(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        JSONObject jsonRoot = (JSONObject) super.parseResponse(content);
        if (jsonRoot == null) {
            return null;
        }

        try {
            // A missing or non-object data throws, and the catch returns null.
            JSONObject jsonData = jsonRoot.getJSONObject("data");
            if (jsonData == null) {
                return null;
            }

            OrderInfo2 orderInfo = new OrderInfo2(jsonData);
            return orderInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final String requestGet() {
        return "user/returnorder";
    }

    @Override
    public final Object parseResponse(String content) {
        return parseReturnOrder(content);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("order_id", orderId);
        return params;
    }

}
