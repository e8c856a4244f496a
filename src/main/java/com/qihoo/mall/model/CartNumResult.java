/*
 * Reads the cart count from JSON as text, which is an empty string when num is absent.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public class CartNumResult {

	public String num;

	public CartNumResult(JSONObject json) {
		num = json.optString("num");
	}
}
