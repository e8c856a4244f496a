/*
 * Requests one page of the user's orders for a given status and turns the reply's data array into
 * OrderSummary objects.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.OrderSummary;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单列表<br>
 *
 */
public final class MyOrderListRequest extends ApiRequest {
    private int status;
    private int page;

    public MyOrderListRequest(Context context, boolean loading, int status, int page) {
        // When loading is true, empty strings are passed as title and message; when it is false,
        // null is passed for both.
        super(context, loading ? "" : null, loading ? "" : null);
        this.status = status;
        this.page = page;
    }

    /**
     * The base parser's result is cast to JSONObject. A missing or non-array data field throws
     * inside the try and yields null, and an empty array yields null too, so null covers both "no
     * orders" and failure.
     */
    private OrderSummary[] parseOrders(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        JSONObject root = (JSONObject) super.parseResponse(response);
        if (root == null) {
            return null;
        }

        try {
            JSONArray orders = root.getJSONArray("data");
            if (orders == null || orders.length() == 0) {
                return null;
            }

            // One OrderSummary per element, kept in server order.
            OrderSummary[] results = new OrderSummary[orders.length()];
            for (int i = 0; i < orders.length(); i++) {
                JSONObject jsonObject = orders.getJSONObject(i);
                results[i] = new OrderSummary(jsonObject);
            }

            return results;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public final Object parseResponse(String response) {
        return parseOrders(response);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        // status and page are both sent as decimal text, for example 1 becomes "1".
        params.put("status", status + "");
        params.put("page", page + "");
        
        return params;
    }

    @Override
    public final String requestGet() {
        return "app/myorder";
    }
}
