/*
 * Wraps a JSON array of order history entries, each holding an accept address and an accept time.
 * A null or empty array leaves items null.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrderHistoryResult {

	public MyOrderHistoryItem[] items;

	public MyOrderHistoryResult(JSONArray array) {
		if (array != null && array.length() > 0) {
			items = new MyOrderHistoryItem[array.length()];
			for (int i = 0; i < items.length; i++) {
				items[i] = new MyOrderHistoryItem(array.optJSONObject(i));
			}
		}
	}

	public class MyOrderHistoryItem {

		public String acceptAddress;
		public String acceptTime;

		public MyOrderHistoryItem(JSONObject json) {
			acceptAddress = json.optString("acceptAddress");
			acceptTime = json.optString("acceptTime");
		}

	}
}
