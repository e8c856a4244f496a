/*
 * Requests one page of books from "app/getbook", adding the page number to the base parameters,
 * and returns the "data" object of the base-parsed reply.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

public final class BookListRequest extends ApiRequest{
	private int page;

	public BookListRequest(Context context,int page) {
		super(context);
		this.page = page;
	}
	@Override
	public final String requestGet() {
		return "app/getbook";
	}
	@Override
	public final Object parseResponse(String rawResult) {
		if(TextUtils.isEmpty(rawResult))
			return null;
		JSONObject result = (JSONObject)super.parseResponse(rawResult);
		if (result == null) {
			return null;
		}
		// Null when "data" is missing or is not a JSON object.
		return result.optJSONObject("data");
	}
	@Override
	public final Map<String, String> getParams() {
		Map<String, String> params= super.getParams();
		// The page int is sent as decimal text, e.g. page 3 becomes "3".
		params.put("page", page +"");
		return params;
	}
}
