/*
 * Updates the delivery address of an order via "user/updateorderaddr", sending the token, the
 * address id and the fields of an AddressItem, and returns the base parser's result.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.address.AddressRepository;
import com.qihoo.mall.model.AddressItem;

import java.util.Map;

public final class UpdateAddressRequest extends ApiRequest {

	private Context context;
    private String addressId;
    private String token;
    private AddressItem addressItem;
    
	public UpdateAddressRequest(Context context,String addressId, String token, AddressItem addressItem) {
		super(context,"请求中","请稍后");
    	this.context = context;
		this.token = token;
        this.addressItem = addressItem;
        this.addressId = addressId;
	}
	
    @Override
    public final String requestGet() {
        return "user/updateorderaddr";
    }
	
	@Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        params.put("token", token);
        AddressRepository mAddretab = new AddressRepository(context);
        // String.valueOf turns a null addressId into the text "null" rather than failing.
        params.put("id", String.valueOf(addressId));
        // With no AddressItem, only the token and id are sent.
        if (addressItem != null) {
            // Model and request names differ: districtName goes out as "county" and name as
            // "realname".
            params.put("province", addressItem.provinceName);
            params.put("city", addressItem.cityName);
            params.put("county", addressItem.districtName);
            params.put("realname", addressItem.name);
            params.put("address", addressItem.address);
            params.put("mobile", addressItem.mobile);
            params.put("postcode", addressItem.postcode);
        }
        return params;
    }
	
	@Override
    public final Object parseResponse(String rawResult) {
        // Empty text is answered with null without calling the base parser.
        if (TextUtils.isEmpty(rawResult)) { // 空
            return null;
        }
        return super.parseResponse(rawResult);
    }
}
