/*
 * Base response envelope that reads errno, errmsg and the raw data value, which subclasses then
 * inspect by type.
 */
package com.qihoo.mall.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel {

	/**
	 * -1 survives only the no-argument constructor; the JSON constructor reads an absent errno as
	 * 0.
	 */
	public int errno = -1;
	public String errmsg;
	public Object data;

	public BaseModel() {

	}

	public BaseModel(String jsonString) throws JSONException {
		this(new JSONObject(jsonString));
	}

	public BaseModel(JSONObject json) {
		errno = json.optInt("errno");
		errmsg = json.optString("errmsg");
		data = json.opt("data");
	}
}
