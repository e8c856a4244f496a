/*
 * Calls "shop/gotoorder" and returns the "data" object of the base-parsed reply, or null.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class GotoOrderRequest extends ApiRequest {
	public GotoOrderRequest(Context context) {
		super(context);
	}

	@Override
	public final String requestGet() {
		return "shop/gotoorder";
	}

	@Override
	public final Object parseResponse(String rawResult) {
		if(TextUtils.isEmpty(rawResult))
			return null;
		JSONObject resultJson = (JSONObject)super.parseResponse(rawResult);
		if (resultJson == null) {
			return null;
		}
		try{
			// getJSONObject throws when "data" is absent or not an object; that exception is
			// caught and the method returns null.
			return resultJson.getJSONObject("data");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return null;
	}
}
