/*
 * Reads the three order counters from JSON as strings, so a missing key gives "" rather than 0.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public class OrderNumResult {

	public String count_topay;
	public String count_tosend;
	public String count_toreceive;

	public OrderNumResult(JSONObject jsonObject) {
		// count_topay,count_tosend,count_toreceive
		count_topay = jsonObject.optString("count_topay");
		count_tosend = jsonObject.optString("count_tosend");
		count_toreceive = jsonObject.optString("count_toreceive");

	}

}
