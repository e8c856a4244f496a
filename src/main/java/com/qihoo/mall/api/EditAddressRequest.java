/*
 * Updates an existing address through "user/doEditAddr". It sends the same fields as
 * AddAddressRequest, plus "addr_id" to name the record being changed. The reply is ApiRequest's
 * accepted JSON object, or null when the body is empty or rejected.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.AddressItem;

import java.util.Map;

public final class EditAddressRequest extends ApiRequest {

    private String qToken;
    private AddressItem address;
    private int addressId;

    public EditAddressRequest(Context context, String qToken, AddressItem address, int addressId) {
        super(context, "请求中", "请稍后");

        this.qToken = qToken;
        this.address = address;
        this.addressId = addressId;
    }

    @Override
    public final String requestGet() {
        return "user/doEditAddr";
    }
    
    @Override
    public final Object parseResponse(String content) {
        return (TextUtils.isEmpty(content)) ? null : super.parseResponse(content);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("qtoken", this.qToken);
        // With a null address, only the shared parameters, the token and addr_id reach the server.
        if (this.address != null) {
            params.put("realname", address.name);
            params.put("address", address.address);
            params.put("detail", address.detail);
            // Region codes are sent as numbers in text form, not as names.
            params.put("province", address.provinceCode + "");
            params.put("city", address.cityCode + "");
            params.put("county", address.districtCode + "");
            params.put("mobile", address.mobile);
            params.put("postcode", address.postcode);
        }
        params.put("addr_id", addressId + "");
        return params;
    }
    
}
