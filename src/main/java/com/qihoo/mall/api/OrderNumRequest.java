/*
 * Fetches order counts from "app/ordernum". Once ApiRequest accepts the errno, it builds an
 * OrderCount from the reply's data object.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.OrderCount;

import org.json.JSONObject;

public final class OrderNumRequest extends ApiRequest {

    public OrderNumRequest(Context context) {
        super(context);
    }

    private OrderCount parseOrderNum(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        JSONObject jsonRoot = (JSONObject) super.parseResponse(content);
        if (jsonRoot == null) {
            return null;
        }

        try {
            // optJSONObject returns null for a missing data object instead of throwing, and the
            // check below turns that into a null result.
            JSONObject jsonData = jsonRoot.optJSONObject("data");
            if (jsonData == null) {
                return null;
            }

            OrderCount orderNum = new OrderCount(jsonData);
            return orderNum;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    @Override
    public final String requestGet() {
        return "app/ordernum";
    }
    
    @Override
    public final Object parseResponse(String content) {
        return parseOrderNum(content);
    }

}
