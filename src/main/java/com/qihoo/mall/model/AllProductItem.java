/*
 * Copies one product entry of a JSON object onto public fields with org.json's opt getters. Absent
 * keys give 0 for category and sold_out and an empty string for each text field, and price_sale
 * stays text rather than a number.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public class AllProductItem {

	public int category;
	public String id;
	public int sold_out;
	public String title;
	public String real_id;
	public String price_sale;
	public String img_content;
	public String url;
	public String unit;
	public long store_num;
	public String list_tag;

	public AllProductItem(JSONObject json) {
		category = json.optInt("category");
		id = json.optString("id");
		sold_out = json.optInt("sold_out");
		title = json.optString("title");
		real_id = json.optString("real_id");
		price_sale = json.optString("price_sale");
		img_content = json.optString("img_content");
		url = json.optString("url");
		unit = json.optString("unit");
		// store_num is read as a long, unlike the int counters, and is 0 when the key is absent.
		store_num = json.optLong("store_num");
		list_tag = json.optString("list_tag");

	}

}
