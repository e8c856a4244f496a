/*
 * Updates an order's invoice settings via "user/updateorderbill", sending the token, the order id
 * and, when a BillInfo is given, the bill type and content, then returns the base parser's result.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.BillInfo;

import java.util.Map;

public final class UpdateBillRequest extends ApiRequest {

    private String token;
    private BillInfo billInfo;
    private String orderId;

    public UpdateBillRequest(Context context, String orderId, String token, BillInfo billInfo) {
        super(context,"请求中","请稍后");
        this.token = token;
        this.billInfo = billInfo;
        this.orderId = orderId;
    }

    @Override
    public final String requestGet() {
        return "user/updateorderbill";
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        params.put("token", token);
        // The order id travels under the key "id"; a null orderId becomes the text "null".
        params.put("id", String.valueOf(orderId));
        if (billInfo != null) {
            // billType is converted with String.valueOf, so a billType of 2 is sent as "2".
            params.put("bill_type", String.valueOf(billInfo.billType));
            params.put("bill_content", billInfo.billContent);
        }
        return params;
    }

    @Override
    public final Object parseResponse(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) { // 空
            return null;
        }
        return super.parseResponse(rawResult);
    }
}
