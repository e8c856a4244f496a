/*
 * Checks a promotion sale code by sending it as "salecode" to "shop/checksalecode". The reply is
 * ApiRequest's JSON object, or null when the body is empty or errno is not 0.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public final class CheckSaleCodeRequest extends ApiRequest {

    private String saleCode;

    public CheckSaleCodeRequest(Context context, String saleCode) {
        super(context, "", "");
        this.saleCode = saleCode;
    }

    @Override
    public final String requestGet() {
        return "shop/checksalecode";
    }

    @Override
    public final Object parseResponse(String content) {
        return (TextUtils.isEmpty(content)) ? null : super.parseResponse(content);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("salecode", this.saleCode);
        return params;
    }

}
