/*
 * Fetches the user's address list from "user/address" and returns an AddressList built from the
 * "data" object of the base-parsed reply, or null. parseResponse hands the text to parseAddress,
 * which returns null on empty text, a null base result, missing "data" or a construction failure.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.AddressList;

import org.json.JSONObject;

public final class AddressRequest extends ApiRequest {
	public AddressRequest(Context context) {
		super(context);
	}

	@Override
	public final String requestGet() {
		return "user/address";
	}
	@Override
	public final Object parseResponse(String rawResult) {
		return parseAddress(rawResult);
	}
	private AddressList parseAddress(String rawResult) {
		if(TextUtils.isEmpty(rawResult))
			return null;
		JSONObject resultJson = (JSONObject)super.parseResponse(rawResult);
		if(resultJson == null)
			return null;
		try{
			// optJSONObject yields null when "data" is absent or not an object, so that case
			// returns null without throwing.
			JSONObject dataJson = resultJson.optJSONObject("data");
			if(dataJson == null)
				return null;
			return new AddressList(dataJson);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
