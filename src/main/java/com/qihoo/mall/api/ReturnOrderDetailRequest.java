/*
 * Requests a single return order by id and turns the reply's data object into an OrderDetail.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.OrderDetail;

import java.util.Map;

import org.json.JSONObject;

/**
 * 申请退货单详情<br>
 */
public final class ReturnOrderDetailRequest extends ApiRequest {
    private String returnOrderId;

    public ReturnOrderDetailRequest(Context context, String returnOrderId) {
        super(context);
        this.returnOrderId = returnOrderId;
    }

    private OrderDetail parseReturnDetail(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        // Empty text and a null base parse both stop here with null.
        JSONObject root = (JSONObject) super.parseResponse(response);
        if (root == null) {
            return null;
        }

        try {
            // getJSONObject throws when data is missing or not an object. The catch turns that,
            // and any OrderDetail constructor failure, into null.
            JSONObject jsonObject = root.getJSONObject("data");
            if (jsonObject == null) {
                return null;
            }

            return new OrderDetail(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public final Object parseResponse(String response) {
        return parseReturnDetail(response);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        // The return order id is sent under the key id.
        params.put("id", returnOrderId);
        
        return params;
    }

    @Override
    public final String requestGet() {
        return "user/returnorderdetail";
    }
}
