/*
 * Adds a quantity of one item to the cart through "shop/addtocart" and parses the cart that the
 * server returns. getParams adds the item id and the count to the shared parameters. parseResponse
 * lets ApiRequest vet the top-level errno, then reads data.cart into CartItem2 objects and pairs
 * them with data.errno.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.qihoo.mall.model.CartItem2;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AddToCartRequest extends ApiRequest {
    private String itemId;
    private int quantity;

    public AddToCartRequest(Context context, String itemId, int quantity) {
        super(context, "请求中", "请稍后");

        this.itemId = itemId;
        this.quantity = quantity;
    }

    @Override
    public final String requestGet() {
        return "shop/addtocart";
    }

    @Override
    public final Object parseResponse(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        JSONObject jsonRoot = (JSONObject) super.parseResponse(content);
        if (jsonRoot == null) {
            return null;
        }

        JSONObject jsonData = jsonRoot.optJSONObject("data");
        if (jsonData == null) {
            return null;
        }
        
        JSONArray jsonCarts = jsonData.optJSONArray("cart");
        // A missing or empty cart array yields null rather than a Pair holding an empty array.
        if (jsonCarts == null || jsonCarts.length() == 0) {
            return null;
        }

        CartItem2[] items = new CartItem2[jsonCarts.length()];
        for (int i = 0; i < jsonCarts.length(); i++) {
            JSONObject jsonObject = jsonCarts.optJSONObject(i);
            // Entries that are not JSON objects leave a null slot, so the array length always
            // equals the JSON array length.
            if (jsonObject != null) {
                items[i] = new CartItem2(jsonObject);
            }
        }
        
        // This errno is read from data, not from the root; the base class has already required the
        // root errno to be 0.
        return new Pair<Integer, CartItem2[]>(jsonData.optInt("errno"), items);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("item_id", this.itemId);
        params.put("num", this.quantity + "");
        return params;
    }

}
