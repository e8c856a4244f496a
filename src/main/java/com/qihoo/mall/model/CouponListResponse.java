/*
 * Models coupon lists and coupon details. The String constructor parses a full reply and reads
 * coupons from the "coupon" array inside data, while the JSONArray constructor takes a bare coupon
 * array and skips the envelope, leaving errno at -1. Each element becomes a CouponDetail, which
 * builds a CouponRule from "sale_json" and CouponItemRef entries from "item_arr". The nested
 * classes are static, so other models such as OrderInfo can build a CouponDetail on its own.
 */
package com.qihoo.mall.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券列表响应
 */
public final class CouponListResponse extends ApiResponse implements Serializable {

    /**
     * Never null after either constructor; it has length zero when no coupons were found.
     */
    public CouponDetail[] coupons;

    public CouponListResponse(String s) throws JSONException {
        super(s);
        // When data is not a JSON object holding a "coupon" array, coupons is left empty.
        JSONArray arr = data instanceof JSONObject ? ((JSONObject) data).optJSONArray("coupon") : null;
        coupons = new CouponDetail[arr == null ? 0 : arr.length()];
        for (int i = 0; arr != null && i < arr.length(); i++) {
            coupons[i] = new CouponDetail(arr.optJSONObject(i));
        }
    }

    /**
     * With no explicit super call, errno stays -1 and errmsg and data stay null; arr must not be
     * null, because arr.length() would throw NullPointerException, while an empty array gives zero
     * coupons.
     */
    public CouponListResponse(JSONArray arr) throws JSONException {
        coupons = new CouponDetail[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            coupons[i] = new CouponDetail(arr.optJSONObject(i));
        }
    }


    /**
     * 优惠券详情
     */
    public final static class CouponDetail implements Serializable {

        public String id;
        public String code;
        public String type;
        public String createTime;
        /**
         * The start and end times are longs, 0 when missing or not numeric, while createTime is
         * kept as text.
         */
        public long startTime;
        public long endTime;
        public String status;
        public CouponRule saleRule;
        public CouponItemRef[] items;

        public String batchTitle;
        public String typeName;
        public String soonText;
        /**
         * checked and available are not read from JSON; both start false for callers to set.
         */
        public boolean checked = false;
        public boolean available;

        public CouponDetail() {
        }

        public CouponDetail(JSONObject json) {
            id = json.optString("id");
            code = json.optString("code");
            type = json.optString("type");
            createTime = json.optString("create_time");
            startTime = json.optLong("start_time");
            endTime = json.optLong("end_time");
            status = json.optString("status");
            batchTitle = json.optString("batch_title");
            typeName = json.optString("type_name");
            soonText = json.optString("soon");
            // saleRule is always built; a missing "sale_json" object gives empty amounts.
            JSONObject sale = json.optJSONObject("sale_json");
            saleRule = new CouponRule(sale != null ? sale : new JSONObject());
            JSONArray refs = json.optJSONArray("item_arr");
            // items stays null when "item_arr" is missing, but an empty array gives a zero-length
            // items array.
            if (refs != null) {
                items = new CouponItemRef[refs.length()];
                for (int i = 0; i < refs.length(); i++) {
                    items[i] = new CouponItemRef(refs.optJSONObject(i));
                }
            }
        }
    }

    /**
     * 优惠券商品
     */
    public final static class CouponItemRef implements Serializable {

        public String itemId;
        public String title;

        public CouponItemRef(JSONObject json) {
            itemId = json.optString("item_id");
            title = json.optString("title");
        }
    }

    /**
     * 优惠券抵用规则
     */
    public final static class CouponRule implements Serializable {

        public String fullAmount;
        public String minusAmount;

        /**
         * The amounts stay text and are "" when a key is missing, as they also are when
         * "sale_json" is missing.
         */
        public CouponRule(JSONObject json) {
            fullAmount = json.optString("full");
            minusAmount = json.optString("minus");
        }
    }
}
