/*
 * Fetches one product's details from "shop/item" by id and builds a ProductDetail directly from
 * the raw reply.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.ProductDetail;

import java.util.Map;

public final class ShopItemRequest extends ApiRequest {
    private String itemId;

    public ShopItemRequest(Context context, String itemId) {
        this(context, itemId, false);
    }

    public ShopItemRequest(Context context, String itemId, boolean syncRequest) {
        // Only a sync request passes a progress message and tip; otherwise both are null. The
        // one-argument constructor passes false.
        super(context, (syncRequest) ? "请求中" : null, (syncRequest) ? "请稍后" : null);

        this.itemId = itemId;
    }

    /**
     * This method is static and does not use the base parse, so no errno check, toast or logout
     * happens. An empty body or any constructor exception gives null.
     */
    private static ProductDetail parseItem(String content) {
        try {
            if (TextUtils.isEmpty(content)) {
                return null;
            }

            ProductDetail item = new ProductDetail(content);
            return item;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public final String requestGet() {
        return "shop/item";
    }

    @Override
    public final Object parseResponse(String content) {
        return parseItem(content);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("item_id", this.itemId);
        return params;
    }

}
