/*
 * Parses an envelope response whose data is a JSON array into ChoiedProduct entries, one per
 * element and in the array's order. choiedProducts is never null once construction finishes.
 */
package com.qihoo.mall.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChoiedListResult  extends BaseModel implements Serializable{

	private static final long serialVersionUID = 1L;
	public GetChoiedListResult.ChoiedProduct[] choiedProducts;

	public GetChoiedListResult(String json) throws JSONException {
		super(json);
		// Uses "data" when it is a JSON array. Any other type, or an absent value,
		// is read as an empty array.
		JSONArray jsonArray = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
		// Sized from the chosen array, so data that is not an array yields a zero-length result.
		// For example, data of {} gives length 0.
		choiedProducts = new GetChoiedListResult.ChoiedProduct[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			choiedProducts[i] = new GetChoiedListResult.ChoiedProduct(jsonArray.optJSONObject(i));
		}
	}

	/**
	 * An inner non-static class, so each entry keeps a reference to the enclosing result; unlike
	 * the outer class, it declares no serialVersionUID.
	 */
	public class ChoiedProduct implements Serializable {
		public String item_id;
		public String title;
		public String price_sale;
		public String img_finish;
		public String color;
		public String color_word;
		public String img_content;

		public ChoiedProduct(JSONObject json) {
			item_id = json.optString("item_id");
			title = json.optString("title");
			price_sale = json.optString("price_sale");
			img_finish = json.optString("img_finish");
			color = json.optString("color");
			color_word = json.optString("color_word");
			img_content = json.optString("img_content");
		}
	}

}
