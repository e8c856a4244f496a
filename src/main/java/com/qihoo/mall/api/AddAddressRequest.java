/*
 * Sends a new shipping address to the "user/doAddAddr" endpoint, on top of the shared parameters
 * from ApiRequest. The caller's token and the address fields go in as form parameters. The reply
 * comes back as the base class's accepted JSON object, or null when the body is empty or the base
 * rejects it.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.AddressItem;

import java.util.Map;

public final class AddAddressRequest extends ApiRequest {

    private String qToken;
    private AddressItem address;

    public AddAddressRequest(Context context, String qToken, AddressItem address) {
        super(context, "请求中", "请稍后");

        this.qToken = qToken;
        this.address = address;
    }

    @Override
    public final String requestGet() {
        return "user/doAddAddr";
    }
    
    @Override
    public final Object parseResponse(String content) {
        return (TextUtils.isEmpty(content)) ? null : super.parseResponse(content);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("qtoken", this.qToken);
        if (this.address != null) {
            params.put("realname", address.name);
            params.put("address", address.address);
            params.put("detail", address.detail);
            // Region codes are sent as numbers turned into text, not as names, so provinceCode 11
            // becomes "11"; SaveOrderRequest sends names instead.
            params.put("province", address.provinceCode + "");
            params.put("city", address.cityCode + "");
            params.put("county", address.districtCode + "");
            params.put("mobile", address.mobile);
            params.put("postcode", address.postcode);
        }
        return params;
    }

}
