/*
 * Copies six string fields of one item from JSON; each is an empty string when its key is absent,
 * so none is null.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public class TuiJianItem {
	public String id;
	public String title;
	public String img_content;
	public String price_sale;
	public String url;
	public String unit;

	public TuiJianItem(JSONObject object) {
		id = object.optString("id");
		title = object.optString("title");
		img_content = object.optString("img_content");
		price_sale = object.optString("price_sale");
		url = object.optString("url");
		unit = object.optString("unit");
	}

}
