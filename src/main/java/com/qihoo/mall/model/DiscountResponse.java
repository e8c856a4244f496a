/*
 * Parses a full-reduction reply: after ApiResponse reads the envelope, the threshold, the amount
 * taken off, a picture URL and a token are copied, but only when data is a JSON object and errno
 * is 0.
 */
package com.qihoo.mall.model;

import com.qihoo.mall.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 满减响应
 */
public final class DiscountResponse extends ApiResponse {

    public int fullAmount;
    public int minusAmount;
    public String picUrl;
    public String token;

    public DiscountResponse(String data) throws JSONException {
        super(data);
        if (this.data == null || AppUtils.isNullOrEmpty(this.data.toString())) { //空数据
            return;
        } else if (!(this.data instanceof JSONObject)) { //非JSON对象
            return;
        }
        JSONObject json = (JSONObject) this.data;
        switch (errno) {
            case 0: {
                // optInt converts numeric text, so "100" gives 100, and it gives 0 for a missing
                // or non-numeric value.
                fullAmount = json.optInt("full");
                minusAmount = json.optInt("minus");
                picUrl = json.optString("pic");
                token = json.optString("mtoken");
                break;
            }
            default:
                break;
        }
    }
}
