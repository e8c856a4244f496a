/*
 * Parses an envelope response and copies full, minus, pic and mtoken only when errno is 0 and data
 * is a JSON object. Otherwise the ints stay 0 and the strings null.
 */
package com.qihoo.mall.model;

import com.qihoo.mall.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CanShowCpResult extends BaseModel {
	public int full;
	public int minus;
	public String pic;
	public String mtoken;

	public CanShowCpResult(String json) throws JSONException {
		super(json);
		if (data != null && !AppUtils.isNullOrEmpty(data.toString()) && data instanceof JSONObject) {
			JSONObject jaJsonObject = (JSONObject) data;
			switch (errno) {
			case 0:
				full = jaJsonObject.optInt("full");
				minus = jaJsonObject.optInt("minus");
				pic = jaJsonObject.optString("pic");
				mtoken = jaJsonObject.optString("mtoken");
				break;
			default:
				break;
			}
		}

	}

}
