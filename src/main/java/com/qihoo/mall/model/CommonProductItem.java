/*
 * Holds one product line from a JSON list: its item_id, the quantity num (0 when absent), its
 * title and its image.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public class CommonProductItem {

	public String item_id;
	public int num;
	public String title;
	public String img;

	public CommonProductItem(JSONObject json) {
		item_id = json.optString("item_id");
		num = json.optInt("num");
		title = json.optString("title");
		img = json.optString("img");
	}
}
