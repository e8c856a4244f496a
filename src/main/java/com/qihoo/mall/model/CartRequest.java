/*
 * Requests the shop cart endpoint and turns its reply into a Pair of cart items and the
 * express_free_min string. Parsing walks the response, then data, then the cart array, and returns
 * null at the first missing or empty level. Callers therefore get null both for failed replies and
 * for an empty cart.
 */
package com.qihoo.mall.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.qihoo.mall.api.ApiRequest;

public final class CartRequest extends ApiRequest {

    public CartRequest(Context context) {
        super(context);
    }

    @Override
    public String requestGet() {
        return "shop/shopcart";
    }

    @Override
    public Object parseResponse(String responseStr) {
        if (TextUtils.isEmpty(responseStr)) {
            return null;
        }

        JSONObject responseJson = (JSONObject) super.parseResponse(responseStr);
        if (responseJson == null) {
            return null;
        }

        JSONObject data = responseJson.optJSONObject("data");
        if (data == null) {
            return null;
        }

        JSONArray itemJSONArray = data.optJSONArray("cart");
        if (itemJSONArray == null || itemJSONArray.length() == 0) {
            return null;
        }

        CartItem2[] items = new CartItem2[itemJSONArray.length()];
        for (int i = 0; i < itemJSONArray.length(); i++) {
            JSONObject json = itemJSONArray.optJSONObject(i);
            // A non-object entry leaves a null slot, so the array keeps the server's length and
            // order but may hold nulls.
            if (json != null) {
                items[i] = new CartItem2(json);
            }
        }

        String amount = data.optString("express_free_min");
        return new Pair<CartItem2[], String>(items, amount);
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        // Adds qikooapp=1 to whatever parameters the parent supplies.
        params.put("qikooapp", "1");
        return params;
    }
}
