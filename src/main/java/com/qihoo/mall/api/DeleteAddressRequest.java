/*
 * Deletes a saved address by id through "user/doDelAddr", sending the caller's token and the id on
 * top of the shared parameters. It returns the base class's accepted JSON object, or null.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public final class DeleteAddressRequest extends ApiRequest {

    private String qToken;
    private int addressId;

    public DeleteAddressRequest(Context context, String qToken, int addressId) {
        super(context, "请求中", "请稍后");

        this.qToken = qToken;
        this.addressId = addressId;
    }

    @Override
    public final String requestGet() {
        return "user/doDelAddr";
    }
    
    @Override
    public final Object parseResponse(String content) {
        return (TextUtils.isEmpty(content)) ? null : super.parseResponse(content);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("qtoken", this.qToken);
        // The numeric id is sent as decimal text, so 42 becomes "42".
        params.put("addr_id", this.addressId + "");
        return params;
    }

}
