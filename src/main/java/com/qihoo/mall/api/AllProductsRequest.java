/*
 * Fetches the full product list from "app/allproduct" using only ApiRequest's shared parameters.
 * parseResponse delegates to parseProducts, which lets the base class vet errno and then turns the
 * root "data" array into GoodsItem objects.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.GoodsItem;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AllProductsRequest extends ApiRequest {

    public AllProductsRequest(Context context) {
        super(context);
    }
    
    private GoodsItem[] parseProducts(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        
        JSONObject jsonRoot = (JSONObject) super.parseResponse(content);
        if (jsonRoot == null) {
            return null;
        }

        try {
            JSONArray jsonProds = jsonRoot.optJSONArray("data");
            // An empty body, a rejected reply, or a missing or empty data array each give null,
            // never an empty array.
            if (jsonProds == null || jsonProds.length() == 0) {
                return null;
            }

            GoodsItem[] products = new GoodsItem[jsonProds.length()];
            for (int i = 0; i < products.length; i++) {
                JSONObject jsonObject = jsonProds.optJSONObject(i);
                products[i] = new GoodsItem(jsonObject);

            }
            
            return products;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public final String requestGet() {
        return "app/allproduct";
    }
    
    @Override
    public final Object parseResponse(String content) {
        return parseProducts(content);
    }

}
