/*
 * Turns coupon data into DiscountTicketItem entries, either from a bare JSON array or from an
 * envelope string whose data object holds a coupon array. Each ticket carries its sale_json
 * thresholds and, in item_arr, the products it is bound to. The nested types are static, so they
 * can be built without an outer instance.
 */
package com.qihoo.mall.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDiscountTicketResult extends BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public DiscountTicketItem[] coupon;

	/**
	 * Takes the coupon array directly and skips the envelope, so errno stays -1 through the
	 * implicit no-argument super constructor.
	 */
	public MyDiscountTicketResult(JSONArray array) {
		coupon = new DiscountTicketItem[array.length()];
		for (int i = 0; i < array.length(); i++) {
			coupon[i] = new DiscountTicketItem(array.optJSONObject(i));
		}
	}

	public MyDiscountTicketResult(String json) throws JSONException {
		super(json);
		// When data is not a JSON object holding a "coupon" array, coupon is left empty.
		JSONArray couponArray = data instanceof JSONObject ? ((JSONObject) data).optJSONArray("coupon") : null;
		// The length is 0 when couponArray is null, and the loop's null test then ends it at once.
		// For example, data of [] gives an empty coupon array.
		coupon = new DiscountTicketItem[couponArray == null ? 0 : couponArray.length()];
		for (int i = 0; couponArray != null && i < couponArray.length(); i++) {
			coupon[i] = new DiscountTicketItem(couponArray.optJSONObject(i));
		}
	}

	public static class SaleJson implements Serializable {
		private static final long serialVersionUID = 1L;

		public String full;
		public String minus;

		public SaleJson(JSONObject object) {
			full = object.optString("full");
			minus = object.optString("minus");
		}

	}

	public static class DiscountTicketItem implements Serializable {

		private static final long serialVersionUID = 1L;

		// noused：未使用，nostart：未开始，expired：已过期，uesd：已使用
		/**
		 * 可以使用
		 * */
		public static final String STATUS_CAN_USE = "noused";
		/**
		 * 使用时间未开始
		 * */
		public static final String STATUS_NOT_START = "nostart";
		/**
		 * 过期
		 * */
		public static final String STATUS_ALREADY_OVERDUE = "expired";
		/**
		 * 已经使用
		 * */
		public static final String STATUS_ALREADY_USE = "uesd";

		public String id;
		public String code;
		public String type;
		public String create_time;
		public long start_time;
		public long end_time;
		// 状态 noused：未使用，nostart：未开始，expired：已过期，uesd：已使用
		public String status;
		public String batch_title;
		public String type_name;
		public SaleJson sale_json;
		public BindProduct[] item_arr;
		public String soon;
		/**
		 * selected and flag are not read from JSON; both start false.
		 */
		public boolean selected = false;
		public boolean flag;

		/**
		 * Leaves status null, so a ticket built this way matches none of the STATUS_ constants.
		 */
		public DiscountTicketItem() {
			super();
		}

		public DiscountTicketItem(JSONObject json) {
			id = json.optString("id");
			code = json.optString("code");
			type = json.optString("type");
			create_time = json.optString("create_time");
			// start_time and end_time are longs that default to 0, while create_time is kept as
			// text.
			start_time = json.optLong("start_time");
			end_time = json.optLong("end_time");
			status = json.optString("status");
			batch_title = json.optString("batch_title");
			type_name = json.optString("type_name");
			soon = json.optString("soon");
			sale_json = new SaleJson(json.optJSONObject("sale_json"));
			JSONArray item_arr_json = json.optJSONArray("item_arr");
			// item_arr stays null when the key is absent, but an empty array gives a zero-length
			// array.
			if (item_arr_json != null) {
				item_arr = new BindProduct[item_arr_json.length()];
				for (int i = 0; i < item_arr_json.length(); i++) {
					item_arr[i] = new BindProduct(item_arr_json.optJSONObject(i));
				}
			}

		}

	}

	public static class BindProduct implements Serializable {
		private static final long serialVersionUID = 1L;

		public String item_id;
		public String title;

		public BindProduct(JSONObject json) {
			item_id = json.optString("item_id");
			title = json.optString("title");
		}

	}

}
