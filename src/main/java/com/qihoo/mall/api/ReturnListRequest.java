/*
 * Requests one page of the user's return orders and turns the reply's data array into ReturnOrder
 * objects.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.ReturnOrder;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 申请退货单列表<br>
 */
public final class ReturnListRequest extends ApiRequest {
    private int page;

    public ReturnListRequest(Context context, int page) {
        super(context);
        this.page = page;
    }

    private ReturnOrder[] parseReturnList(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        // A missing or non-array data field throws and is caught. That case and an empty list both
        // return null, not an empty array.
        JSONObject root = (JSONObject) super.parseResponse(response);
        if (root == null) {
            return null;
        }

        try {
            JSONArray orders = root.getJSONArray("data");
            if (orders == null || orders.length() == 0) {
                return null;
            }

            // One ReturnOrder per element, in server order. A single malformed element makes the
            // whole result null through the catch.
            ReturnOrder[] results = new ReturnOrder[orders.length()];
            for (int i = 0; i < orders.length(); i++) {
                JSONObject jsonObject = orders.getJSONObject(i);
                results[i] = new ReturnOrder(jsonObject);
            }

            return results;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public final Object parseResponse(String response) {
        return parseReturnList(response);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        // The page number is sent as decimal text, for example 2 becomes "2".
        params.put("page", page + "");
        
        return params;
    }

    @Override
    public final String requestGet() {
        return "user/myreturnlist";
    }
}
