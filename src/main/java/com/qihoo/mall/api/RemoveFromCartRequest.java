/*
 * Removes an item from the cart through "shop/delfromcart", sending its id as "item_id". The reply
 * is ApiRequest's JSON object when errno is 0, and null otherwise or when the body is empty.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public final class RemoveFromCartRequest extends ApiRequest {

    private String itemId;

    public RemoveFromCartRequest(Context context, String itemId) {
        super(context, "请求中", "请稍后");

        this.itemId = itemId;
    }

    @Override
    public final String requestGet() {
        return "shop/delfromcart";
    }
    
    @Override
    public final Object parseResponse(String content) {
        return (TextUtils.isEmpty(content)) ? null : super.parseResponse(content);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("item_id", itemId);
        return params;
    }

}
