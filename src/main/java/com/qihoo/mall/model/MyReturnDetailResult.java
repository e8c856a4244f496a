/*
 * Reads a return request's details from one JSON object: the returned product lines, the status
 * history, the user address fields and the express company choices. Scalars default to an empty
 * string or 0 when absent. Each of the three arrays stays null when absent or empty and otherwise
 * keeps the source order.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyReturnDetailResult {
	public CommonProductItem[] items;
	public String return_address;
	public String memo;
	public String pre_order_id;
	public long create_time;
	public int type;
	public int status;
	public String status_txt;
	public String next_order_id;
	public StatusList[] statuslist;
	public String return_type;
	public String return_desc;
	public String return_reason;
	public String user_province;
	public String user_city;
	public String user_county;
	public String user_address;
	public String realname;
	public String mobile;
	public String express_company;
	public String express_no;
	public String _HSTR;
	public String id;
	/**
	 * The 0 initializer is overwritten by optInt, which also yields 0 when the key is absent.
	 */
	public int can_modify_express = 0;
	public String[] express_company_list;

	public MyReturnDetailResult(JSONObject json) {
		JSONArray itemsArray = json.optJSONArray("items");
		if (itemsArray != null && itemsArray.length() > 0) {
			items = new CommonProductItem[itemsArray.length()];
			for (int i = 0; i < itemsArray.length(); i++) {
				items[i] = new CommonProductItem(itemsArray.optJSONObject(i));
			}
		}
		return_address = json.optString("return_address");
		memo = json.optString("memo");
		pre_order_id = json.optString("pre_order_id");
		// create_time is the only long field; type and status are ints that default to 0.
		create_time = json.optLong("create_time");
		type = json.optInt("type");
		status = json.optInt("status");
		status_txt = json.optString("status_txt");
		next_order_id = json.optString("next_order_id");
		// Each statuslist entry pairs a time and a msg, both kept as text.
		JSONArray statuslistArray = json.optJSONArray("statuslist");
		if (statuslistArray != null && statuslistArray.length() > 0) {
			statuslist = new StatusList[statuslistArray.length()];
			for (int i = 0; i < statuslistArray.length(); i++) {
				statuslist[i] = new StatusList(statuslistArray.optJSONObject(i));
			}
		}
		return_type = json.optString("return_type");
		return_desc = json.optString("return_desc");
		return_reason = json.optString("return_reason");
		user_province = json.optString("user_province");
		user_city = json.optString("user_city");
		user_county = json.optString("user_county");
		user_address = json.optString("user_address");
		realname = json.optString("realname");
		mobile = json.optString("mobile");
		express_company = json.optString("express_company");
		express_no = json.optString("express_no");
		_HSTR = json.optString("_HSTR");
		id = json.optString("id");
		can_modify_express = json.optInt("can_modify_express");
		JSONArray express_company_listArray = json.optJSONArray("express_company_list");
		if (express_company_listArray != null && express_company_listArray.length() > 0) {
			express_company_list = new String[express_company_listArray.length()];
			for (int i = 0; i < express_company_listArray.length(); i++) {
				// Each company entry is converted to text by optString, in the array's order.
				express_company_list[i] = express_company_listArray.optString(i);
			}
		}

	}

	/**
	 * An inner non-static class, so each entry keeps a reference to the enclosing result.
	 */
	public class StatusList {
		public String time;
		public String msg;

		public StatusList(JSONObject json) {
			time = json.optString("time");
			msg = json.optString("msg");
		}

	}
}
