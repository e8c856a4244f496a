/*
 * Requests coupon data from "app/getcp", adding the token and a signature "c" to the parameters,
 * and wraps the raw reply in a CouponBatchResponse.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.CouponBatchResponse;
import com.qihoo360.accounts.common2.Md5Utils;

import java.util.Map;

public final class SignedCpRequest extends ApiRequest {
    private String mToken;

    public SignedCpRequest(Context context, String token) {
        super(context);
        mToken = token;
    }

    @Override
    public final String requestGet() {
        return "app/getcp";
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        // mtoken is added before signing but is not part of the signed string.
        params.put("mtoken", mToken);

        // d, r, mid and qid must already be in the base parameters; any that is missing comes back
        // null and is concatenated as the text "null", which changes the signature.
        String d = params.get("d");
        String r = params.get("r");
        String mid = params.get("mid");
        String qid = params.get("qid");
        String key = "SIGN_KEY_PLACEHOLDER";
        // 签名：密钥与d、r、mid、qid拼接后计算
        String c = Md5Utils.md5Hex(key + d + r + mid + qid);
        params.put("c", c);
        return params;
    }

    @Override
    public final Object parseResponse(String rawResult) {
        String logMessage = "result:" + rawResult;
        CouponBatchResponse response = null;
        // Empty text or a constructor failure leaves response null.
        if(!TextUtils.isEmpty(rawResult)) {
            try {
                response = new CouponBatchResponse(rawResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }
}
