/*
 * Requests the user's coupon list for one page, filtered by an expire value, and turns the
 * response text into a CouponListResponse.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.CouponListResponse;

import java.util.Map;

/**
 * 获取我的优惠券
 */
public final class MyCouponRequest extends ApiRequest {
    private String expire;
    private int page;

    public MyCouponRequest(Context context, String expire, int page) {
        super(context);
        this.expire = expire;
        this.page = page;
    }

    /**
     * Returns null both for empty text and for any exception the CouponListResponse constructor
     * throws, so callers cannot tell the two apart.
     */
    private static CouponListResponse parseCoupon(String response) {
        try {
            if (TextUtils.isEmpty(response)) {
                return null;
            }

            return new CouponListResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public final Object parseResponse(String response) {
        return parseCoupon(response);
    }

    @Override
    public final Map<String, String> getParams() {
        // Adds to the base parameters. page is sent as decimal text, so 3 becomes "3"; expire is
        // stored as given.
        Map<String, String> params = super.getParams();
        params.put("expire", expire);
        params.put("page", page + "");

        return params;
    }

    @Override
    public final String requestGet() {
        return "app/mycoupon";
    }
}
