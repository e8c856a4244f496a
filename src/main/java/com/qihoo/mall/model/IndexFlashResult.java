/*
 * Parses an envelope response whose data is a JSON object. When errno is 0, it reads an img
 * string, a TabItem array from tab and a Middlebt built from the middlebt object. On any other
 * errno, every field stays null.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexFlashResult extends BaseModel {

	public String img;
	public TabItem[] tabItems;
	public Middlebt middlebt;

	public IndexFlashResult(String json) throws JSONException {
		super(json);
		JSONObject jsonObject = (JSONObject) data;
		if (errno == 0) {
			img = jsonObject.optString("img");
			JSONArray tabJsonArray = jsonObject.optJSONArray("tab");
			// An absent or empty tab array leaves tabItems null; otherwise the entries keep the
			// array's order.
			if (tabJsonArray != null && tabJsonArray.length() > 0) {
				tabItems = new TabItem[tabJsonArray.length()];
				for (int i = 0; i < tabJsonArray.length(); i++) {
					tabItems[i] = new TabItem(tabJsonArray.optJSONObject(i));
				}

			}
			JSONObject middlebtJsonObject = jsonObject.optJSONObject("middlebt");
			middlebt = new Middlebt(middlebtJsonObject);

		}
	}

	public class TabItem {

		public String url;
		public String urlsel;

		public TabItem(JSONObject json) {
			url = json.optString("url");
			urlsel = json.optString("urlsel");
		}
	}

	public class Middlebt {
		/**
		 * Stays null when large is absent or empty; otherwise it holds each element converted to
		 * text, in order.
		 */
		public String[] larges;

		public Middlebt(JSONObject json) {
			JSONArray largeJsonArray = json.optJSONArray("large");
			if (largeJsonArray != null && largeJsonArray.length() > 0) {
				larges = new String[largeJsonArray.length()];
				for (int i = 0; i < largeJsonArray.length(); i++) {
					larges[i] = largeJsonArray.optString(i);
				}
			}
		}

	}
}
