/*
 * Requests the order history for a user id and wraps the reply's data array in a TrackInfo.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.TrackInfo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取订单历史信息
 */
public final class OrderHistoryRequest extends ApiRequest {
    private String userId;

    public OrderHistoryRequest(Context context, String userId) {
        super(context);
        this.userId = userId;
    }

    @Override
    public final Object parseResponse(String response) {
        // 返回模型 TrackInfo
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        JSONObject root = (JSONObject) super.parseResponse(response);
        if (root == null) {
            return null;
        }

        // optJSONArray gives null when data is missing or not an array, and TrackInfo is still
        // built from that null. There is no catch here, so exceptions from TrackInfo reach the
        // caller.
        JSONArray data = root.optJSONArray("data");
        return new TrackInfo(data);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        // The user id is sent under the key id.
        params.put("id", userId);

        return params;
    }

    @Override
    public final String requestGet() {
        return "user/orderhis";
    }
}
