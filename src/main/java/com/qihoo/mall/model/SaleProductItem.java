/*
 * Holds an image and link pair read from JSON; a missing key gives an empty string.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public class SaleProductItem {
	public SaleProductItem(JSONObject jsonObject) {
		this.img=jsonObject.optString("img");
		this.url=jsonObject.optString("url");
	}
	public String img;
	public String url;

}
