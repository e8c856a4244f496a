/*
 * Builds a list of AddressItem entries and a qtoken from a JSON response object. An absent or
 * empty address array leaves address null, not a zero-length array.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressResult {
	public AddressItem[] address;
	public String qtoken;

	public AddressResult(JSONObject json) {
		qtoken = json.optString("qtoken");
		JSONArray addressJArray = json.optJSONArray("address");
		if (addressJArray != null && addressJArray.length() > 0) {
			address = new AddressItem[addressJArray.length()];
			for (int i = 0; i < address.length; i++) {
				address[i] = new AddressItem(addressJArray.optJSONObject(i));
			}
		}

	}
}
