package com.qihoo.mall.model;

import org.json.JSONObject;

public class OrderItem {
	public static final int CAN_FINISH_ORDER = 1;
	public String id;
	public String order_id;
	public String mainimg;
	public String title;
	public String totalmoney;
	/**
	 * A missing key yields 0, which reads as STATUS_TO_PAY (also 0) rather than as missing.
	 */
	public int order_status;
	public static final int ORDER_STATUS_HAS_PAY = 1;
	public String status_msg;
	/**
	 * Compared with TO_DO_NONE (0) and TO_DO_PAY (1); an absent key means TO_DO_NONE.
	 */
	public int todo;
	public String todo_msg;
	public int can_view_his;
	/**
	 * Each flag is 1 for yes, per the _YES constants; a missing key gives 0, the same as
	 * CAN_RETURN_CHANGE_NO.
	 */
	public int can_finish_order;
	public int can_return_change;
	public static final int CAN_RETURN_CHANGE_YES = 1;
	public static final int CAN_RETURN_CHANGE_NO = 0;
	public String express_no;
	public String express_company;
	/**
	 * Copied as a raw long, and 0 when absent.
	 */
	public long order_time;
	public String token;
	public static final int CAN_VIEW_HIS_YES = 1;

	public static final int TO_DO_NONE = 0;
	public static final int TO_DO_PAY = 1;
	public static final int STATUS_ALL = -1;
	public static final int STATUS_TO_PAY = 0;
	public static final int STATUS_TO_SEND = 1;
	public static final int STATUS_TO_RECEIVE = 3;

	public OrderItem(JSONObject jsonObject) {
		// "id","order_id","mainimg","title","totalmoney","order_status","status_msg","todo","todo_msg",
		// "can_view_his","can_finish_order","can_return_change","express_no","express_company"'
		//order_time,token
		id = jsonObject.optString("id");
		order_id = jsonObject.optString("order_id");
		mainimg = jsonObject.optString("mainimg");
		title = jsonObject.optString("title");
		totalmoney = jsonObject.optString("totalmoney");
		order_status = jsonObject.optInt("order_status");
		status_msg = jsonObject.optString("status_msg");
		todo = jsonObject.optInt("todo");
		todo_msg = jsonObject.optString("todo_msg");
		can_view_his = jsonObject.optInt("can_view_his");
		can_finish_order = jsonObject.optInt("can_finish_order");
		can_return_change = jsonObject.optInt("can_return_change");
		express_no = jsonObject.optString("express_no");
		express_company = jsonObject.optString("express_company");
		order_time=jsonObject.optLong("order_time");
		token=jsonObject.optString("token");

	}
	
	

}
