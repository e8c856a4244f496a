/*
 * Requests payment data for an order and a chosen bank code from "sale/mobilepay", passing two
 * Chinese status texts ("requesting", "please wait") to the base constructor.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MobilePayRequest extends ApiRequest {
	public MobilePayRequest(Context context, String orderId, String bankCode) {
		super(context, "请求中", "请稍后");
		this.orderId = orderId;
		this.bankCode = bankCode;
	}

	@Override
	public final String requestGet() {
		return "sale/mobilepay";
	}

	@Override
	public final Map<String, String> getParams() {
		Map<String, String> params = super.getParams();

		params.put("order_id", orderId);
		params.put("bank_code", bankCode);
		return params;
	}

	/**
	 * Unlike most requests here, the raw text is parsed directly rather than through the base
	 * parser, and only the "paydata" value is returned.
	 */
	@Override
	public final Object parseResponse(String rawResult) {
		if (!TextUtils.isEmpty(rawResult)) {
			JSONObject resultJson = null;
			try {
				resultJson = new JSONObject(rawResult);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			// opt returns whatever JSON type "paydata" holds, or null when it is absent.
			return resultJson.opt("paydata");
		}
		return null;
	}

	private String orderId;
	private String bankCode;
}
