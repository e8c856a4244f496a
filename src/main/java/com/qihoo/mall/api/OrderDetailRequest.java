/*
 * Loads one order's details from "app/myorderdetail" by id and builds an OrderInfo from the reply.
 * ApiRequest checks errno first, then the "data" object is passed to the OrderInfo constructor.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.OrderInfo;

import java.util.Map;

import org.json.JSONObject;

public final class OrderDetailRequest extends ApiRequest {

    private String orderId;

    public OrderDetailRequest(Context context, String orderId) {
        super(context);
        this.orderId = orderId;
    }

    private OrderInfo parseOrderDetail(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        JSONObject jsonRoot = (JSONObject) super.parseResponse(content);
        if (jsonRoot == null) {
            return null;
        }

        try {
            // A missing or non-object data throws here, and the catch returns null.
            JSONObject jsonData = jsonRoot.getJSONObject("data");
            if (jsonData == null) {
                return null;
            }

            OrderInfo orderInfo = new OrderInfo(jsonData);
            return orderInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("id", orderId);
        return params;
    }

    @Override
    public final String requestGet() {
        return "app/myorderdetail";
    }
    
    @Override
    public final Object parseResponse(String content) {
        return parseOrderDetail(content);
    }

}
