/*
 * Fetches the cart item count from "app/cartnum". After ApiRequest vets errno, it builds an
 * ItemCount from the reply's data object.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.ItemCount;

import org.json.JSONObject;

public final class CartNumRequest extends ApiRequest {

    public CartNumRequest(Context context) {
        super(context);
    }

    private ItemCount parseCartNum(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        JSONObject jsonRoot = (JSONObject) super.parseResponse(content);
        if (jsonRoot == null) {
            return null;
        }
        
        try {
            // getJSONObject throws when data is missing or is not an object, and the catch below
            // then returns null.
            JSONObject jsonData = jsonRoot.getJSONObject("data");
            if (jsonData == null) {
                return null;
            }
            
            ItemCount cartCount = new ItemCount(jsonData);
            return cartCount;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final String requestGet() {
        return "app/cartnum";
    }
    
    @Override
    public final Object parseResponse(String content) {
        return parseCartNum(content);
    }

}
