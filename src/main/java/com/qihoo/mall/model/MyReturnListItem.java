/*
 * Builds one return or exchange record from a JSON object by copying each key with org.json's opt
 * getters, so a missing key yields "" for strings and 0 for numbers instead of throwing. The
 * nested "items" array becomes an array of CommonProductItem, one per element, in the same order.
 * The public constants give meaning to the type and status integers read from the JSON.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyReturnListItem {
	public String id;
	public String qid;
	/**
	 * Compared with TYPE_RETURN (1) or TYPE_CHANGE (2); an absent key leaves 0, which matches
	 * neither.
	 */
	public int type;
	public static final int TYPE_RETURN = 1;
	public static final int TYPE_CHANGE = 2;
	public String pre_order_id;
	public String next_order_id;
	/**
	 * Holds one of the STATUS_ constants 0 through 5; because an absent key also yields 0, a
	 * missing status reads the same as STATUS_TO_HANDLE.
	 */
	public int status;
	public String status_txt;
	/**
	 * These are raw numbers from the JSON with no unit conversion, and each is 0 when its key is
	 * absent.
	 */
	public long create_time;
	public long check_time;
	public long return_time;
	public long finish_time;
	public int return_type;
	public String return_desc;
	public String return_price;
	public String user_address;
	public String user_province;
	public String user_city;
	public String user_county;
	public String postcode;
	public String realname;
	public String mobile;
	public int order_type;
	public String seller_qid;
	public int return_reason;
	/**
	 * Stays null, not an empty array, when "items" is absent, not an array, or has no elements, so
	 * readers must check for null.
	 */
	public CommonProductItem[] items;
	public static final int STATUS_TO_HANDLE = 0;
	public static final int STATUS_TO_SEND = 1;
	public static final int STATUS_RETURNING = 2;
	public static final int STATUS_DISTRIBUTING = 3;
	public static final int STATUS_SENDED = 4;
	public static final int STATUS_COMPLETE = 5;

	public MyReturnListItem(JSONObject jsonObject) {
		// 'id','qid','type','pre_order_id','next_order_id','status','status_txt','create_time','check_time','return_time','finish_time','return_type','return_desc','return_price'
		// ,'user_address','user_province','user_city','user_county','postcode','realname','mobile','order_type','seller_qid','return_reason','items'
		id = jsonObject.optString("id");
		qid = jsonObject.optString("qid");
		type = jsonObject.optInt("type");
		pre_order_id = jsonObject.optString("pre_order_id");
		next_order_id = jsonObject.optString("next_order_id");
		status = jsonObject.optInt("status");
		status_txt = jsonObject.optString("status_txt");
		create_time = jsonObject.optLong("create_time");
		check_time = jsonObject.optLong("check_time");
		return_time = jsonObject.optLong("return_time");
		finish_time = jsonObject.optLong("finish_time");
		return_type = jsonObject.optInt("return_type");
		return_desc = jsonObject.optString("return_desc");
		return_price = jsonObject.optString("return_price");
		user_address = jsonObject.optString("user_address");
		user_province = jsonObject.optString("user_province");
		user_city = jsonObject.optString("user_city");
		user_county = jsonObject.optString("user_county");
		postcode = jsonObject.optString("postcode");
		realname = jsonObject.optString("realname");
		mobile = jsonObject.optString("mobile");
		order_type = jsonObject.optInt("order_type");
		seller_qid = jsonObject.optString("seller_qid");
		return_reason = jsonObject.optInt("return_reason");

		JSONArray items_a = jsonObject.optJSONArray("items");
		if (items_a != null && items_a.length() > 0) {
			items = new CommonProductItem[items_a.length()];
			for (int i = 0; i < items_a.length(); i++) {
				JSONObject item = items_a.optJSONObject(i);
				items[i] = new CommonProductItem(item);
			}
		}

	}

}
