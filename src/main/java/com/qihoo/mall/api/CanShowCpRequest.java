/*
 * Queries "app/canshowcp" with only the shared parameters and wraps the raw reply in a
 * DiscountResponse.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.DiscountResponse;

public final class CanShowCpRequest extends ApiRequest {
    
    public CanShowCpRequest(Context context) {
        super(context);
    }

    @Override
    public final Object parseResponse(String content) {
        String result = "result:" + content;

        DiscountResponse response = null;
        // This path bypasses the base errno check, so no toast or logout occurs; an empty body or
        // a parse exception gives null.
        if (!TextUtils.isEmpty(content)) {
            try {
                response = new DiscountResponse(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    @Override
    public final String requestGet() {
        return "app/canshowcp";
    }

}
