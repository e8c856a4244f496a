/*
 * Parses a coupon envelope response and copies its timestamps, full and minus amounts and
 * batch_title only when errno is 0 and data is a JSON object.
 */
package com.qihoo.mall.model;

import com.qihoo.mall.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCpResult extends BaseModel {
	public long create_time;
	public long start_time;
	public long end_time;
	public String full;
	public String minus;
	public String batch_title;

	public GetCpResult(String json) throws JSONException {
		super(json);
		if (data != null && !AppUtils.isNullOrEmpty(data.toString()) && data instanceof JSONObject) {
			JSONObject jaJsonObject = (JSONObject) data;
			switch (errno) {
			case 0:
				// The times are read as longs and default to 0 when absent, while full and minus
				// stay text, unlike the int fields of CanShowCpResult.
				create_time = jaJsonObject.optLong("create_time");
				start_time = jaJsonObject.optLong("start_time");
				end_time = jaJsonObject.optLong("end_time");
				full = jaJsonObject.optString("full");
				minus = jaJsonObject.optString("minus");
				batch_title = jaJsonObject.optString("batch_title");
				break;
			default:
				break;
			}
		}
	}

}
