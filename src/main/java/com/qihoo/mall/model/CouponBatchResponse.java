/*
 * Parses a coupon-batch reply: ApiResponse reads the envelope, then the batch title, the create,
 * start and end times and the "full" and "minus" rule texts are copied, but only when data is a
 * JSON object and errno is 0. In every other case those fields keep their defaults, null or 0.
 */
package com.qihoo.mall.model;

import com.qihoo.mall.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券活动详情响应对象
 */
public final class CouponBatchResponse extends ApiResponse {

    public String batchTitle;
    public long createTime;
    public long startTime;
    public long endTime;
    public String fullRule;
    public String minusRule;

    public CouponBatchResponse(String data) throws JSONException {
        super(data);
        if (this.data == null || AppUtils.isNullOrEmpty(this.data.toString())) { //空数据
            return;
        } else if (!(this.data instanceof JSONObject)) { //非JSON对象
            return;
        }
        JSONObject json = (JSONObject) this.data;
        // Only errno 0 fills the fields; any other code leaves them unset even when data is an
        // object.
        switch (errno) {
            case 0: {
                // The times are longs from optLong, 0 when a key is missing or not numeric.
                createTime = json.optLong("create_time");
                startTime = json.optLong("start_time");
                endTime = json.optLong("end_time");
                fullRule = json.optString("full");
                minusRule = json.optString("minus");
                batchTitle = json.optString("batch_title");
                break;
            }
            default:
                break;
        }
    }

}
