/*
 * Submits a return for an order to "user/addreturnorder" by copying fields of an OrderInfo2 into
 * the form, on top of ApiRequest's shared parameters. An empty reply gives null; otherwise the
 * base class checks errno and returns the JSON object or null.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.OrderInfo2;

import java.util.Map;

public final class AddReturnOrderRequest extends ApiRequest {

    private OrderInfo2 returnOrder;

    public AddReturnOrderRequest(Context context, OrderInfo2 orderInfo) {
        super(context, "请求中", "请稍后");
        this.returnOrder = orderInfo;
    }

    @Override
    public final Object parseResponse(String content) {
        return (TextUtils.isEmpty(content)) ? null : super.parseResponse(content);
    }

    @Override
    public final String requestGet() {
        return "user/addreturnorder";
    }
    
    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        // With a null order, only the shared parameters are sent.
        if (this.returnOrder != null) {
            params.put("type", this.returnOrder.displayIndex + "");
            params.put("order_id", this.returnOrder.orderId);
            params.put("item_info", this.returnOrder.trackingNo);
            params.put("return_desc", this.returnOrder.trackingCompany);
            params.put("return_reason", this.returnOrder.orderStatus + "");
        }
        return params;
    }

}
