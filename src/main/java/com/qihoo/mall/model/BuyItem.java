/*
 * Reads one buy entry's image and link from JSON keys that begin with a digit; Java identifiers
 * cannot start with one, so the fields take an m prefix.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public class BuyItem {

	public String m360mx_img;
	public String m360mx_url;

	public BuyItem(JSONObject json) {
		m360mx_img = json.optString("360mx_img");
		m360mx_url = json.optString("360mx_url");

	}
}
