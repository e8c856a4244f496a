package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailResult {
	/**
	 * The can_finish_order and can_return_change fields are compared with these; an absent key
	 * gives 0, which counts as no.
	 */
	public static final int CAN_FINISH_ORDER_YES = 1;
	public static final int CAN_RETURN_CHANGE_YES = 1;

	public String tips;
	public String order_id;
	public String id;
	public int order_status;
	public String status_msg;
	public ToDo[] todo;
	public long order_time;
	public String realname;
	public String mobile;
	public String address;
	public String postcode;
	public BillInfo billInfo;
	public String pay_at;
	public String bill_type;
	public String ori_price;
	public String rec_amount;
	public String price_express;
	public MyDiscountTicketResult.DiscountTicketItem coupon;
	public String discount_amount;
	public String token;
	public int can_return_change;
	public int can_finish_order;
	public AddressItem adressItem;
	public String express_company;
	public String express_no;
	public SubItem[] sub_item;
	public int can_modify;

	public OrderDetailResult(JSONObject paramJSONObject) {
		// -- tips,order_id,id,order_status,status_msg,todo,order_time,realname,
		// mobile,address,postcode,pay_at,bill_type,ori_price,rec_amount,price_express,discount_amount,token,can_return_change,can_finish_order

		tips = paramJSONObject.optString("tips");
		order_id = paramJSONObject.optString("order_id");
		id = paramJSONObject.optString("id");
		order_status = paramJSONObject.optInt("order_status");
		status_msg = paramJSONObject.optString("status_msg");
		order_time = paramJSONObject.optLong("order_time");
		realname = paramJSONObject.optString("realname");
		mobile = paramJSONObject.optString("mobile");
		address = paramJSONObject.optString("address");
		postcode = paramJSONObject.optString("postcode");
		pay_at = paramJSONObject.optString("pay_at");
		bill_type = paramJSONObject.optString("bill_type");
		ori_price = paramJSONObject.optString("ori_price");
		rec_amount = paramJSONObject.optString("rec_amount");
		price_express = paramJSONObject.optString("price_express");
		discount_amount = paramJSONObject.optString("discount_amount");
		token = paramJSONObject.optString("token");
		can_return_change = paramJSONObject.optInt("can_return_change");
		can_finish_order = paramJSONObject.optInt("can_finish_order");
		// Must be read before the AddressItem below is built, because canModify is copied from it.
		can_modify = paramJSONObject.optInt("can_modify");

		JSONArray tArray = paramJSONObject.optJSONArray("todo");
		todo = new ToDo[tArray == null ? 0 : tArray.length()];
		for (int i = 0; i < todo.length; i++) {
			JSONObject tJsonObject = tArray.optJSONObject(i);
			ToDo toDo = new ToDo(tJsonObject);
			todo[i] = toDo;
		}

		express_company = paramJSONObject.optString("express_company");
		express_no = paramJSONObject.optString("express_no");

		JSONArray sub_array = paramJSONObject.optJSONArray("sub_item");
		// sub_item stays null when the key is missing or the array is empty; a three-element array
		// becomes a three-slot array filled in order.
		if (sub_array != null && sub_array.length() > 0) {
			sub_item = new SubItem[sub_array.length()];
			for (int i = 0; i < sub_array.length(); i++) {
				JSONObject sub = sub_array.optJSONObject(i);
				SubItem item = new SubItem(sub);
				sub_item[i] = item;
			}
		}

		// Starts from the flat address, realname, mobile and postcode values; the province, city
		// and district names are set only from new_address.
		adressItem=new AddressItem();
		adressItem.address=paramJSONObject.optString("address");
		adressItem.canModify=can_modify;
		adressItem.name=realname;
		adressItem.mobile=mobile;
		adressItem.postcode=postcode;
		try {
			// getJSONObject throws a JSONException when the key is missing or not an object; the
			// catch then keeps the flat address and leaves the province, city and district names
			// unset.
			JSONObject newAddressJson = paramJSONObject.getJSONObject("new_address");
			if (newAddressJson != null) {
				adressItem.provinceName = newAddressJson.optString("province");
				adressItem.cityName = newAddressJson.optString("city");
				adressItem.districtName = newAddressJson.optString("county");
				// When new_address is present, its address replaces the flat one, even when that
				// inner key is missing and optString gives "".
				adressItem.address =newAddressJson.optString("address");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			JSONObject billJSONObject=paramJSONObject.getJSONObject("new_bill");
			if(billJSONObject!=null){
				// Same pattern as new_address: a missing or non-object new_bill, or an exception
				// thrown while constructing BillInfo, is caught and leaves billInfo null.
				billInfo=new BillInfo(billJSONObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			JSONObject discount_info = paramJSONObject.getJSONObject("coupon_info");
			if (discount_info != null) {
				coupon=new MyDiscountTicketResult.DiscountTicketItem(discount_info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public class SubItem {
		public String item_id;
		public String item_count;
		public String item_price;
		public String item_total;
		public String unit;
		public String url;
		public String title;
		public String img;

		public SubItem(JSONObject sub) {
			item_id = sub.optString("item_id");
			item_count = sub.optString("item_count");
			item_price = sub.optString("item_price");
			item_total = sub.optString("item_total");
			unit = sub.optString("unit");
			url = sub.optString("url");
			title = sub.optString("title");
			img = sub.optString("img");

		}

	}

	public class ToDo {
		public int todo;
		public static final int TO_DO_PAY = 1;
		public static final int TO_DO_CANCEL = 2;
		public String msg;
		public int color;

		public ToDo(JSONObject tJsonObject) {
			this.todo = tJsonObject.optInt("todo");
			this.msg = tJsonObject.optString("msg");
			this.color = tJsonObject.optInt("color");
		}

	}

}
