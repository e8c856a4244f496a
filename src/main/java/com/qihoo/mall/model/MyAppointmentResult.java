/*
 * Builds an appointment listing from a JSON object that holds page info and a book array, making
 * one Book per element in order. It takes the inner data object directly rather than an envelope.
 * The implicit no-argument super constructor runs instead, so errno stays -1 and errmsg and data
 * stay null.
 */
package com.qihoo.mall.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAppointmentResult extends BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;
	public MyAppointmentResult.PageInfo pageInfo;
	public MyAppointmentResult.Book[] book;

	public MyAppointmentResult(JSONObject data) {
		pageInfo = new MyAppointmentResult.PageInfo(data.optJSONObject("page"));
		JSONArray books = data.optJSONArray("book");
		book = new MyAppointmentResult.Book[books.length()];
		for (int i = 0; i < books.length(); i++) {
			book[i] = new MyAppointmentResult.Book(books.optJSONObject(i));
		}
	}

	/**
	 * All the paging fields are kept as text, each an empty string when absent.
	 */
	public class PageInfo implements Serializable {
		public String count;
		public String limit;
		public String page;
		public String pnum;

		public PageInfo(JSONObject json) {
			count = json.optString("count");
			limit = json.optString("limit");
			page = json.optString("page");
			pnum = json.optString("pnum");
		}
	}

	/**
	 * An inner non-static class, so each Book references the enclosing result; it declares no
	 * serialVersionUID.
	 */
	public class Book implements Serializable {
		public String logo;
		public String title;
		public String price_sale;
		public String buyStartTime;
		public String buyEndTime;
		public String yuyueEndTime;
		public String yuyueStartTime;
		public String creattime;
		public String buyStatus;
		public String buyUrl;
		/**
		 * flag is never set from JSON, so it starts false.
		 */
		public boolean flag;

		public Book(JSONObject json) {
			logo = json.optString("logo");
			title = json.optString("title");
			price_sale = json.optString("price_sale");
			buyStartTime = json.optString("buyStartTime");
			buyEndTime = json.optString("buyEndTime");
			yuyueEndTime = json.optString("yuyueEndTime");
			yuyueStartTime = json.optString("yuyueStartTime");
			creattime = json.optString("creattime");
			buyStatus = json.optString("buyStatus");
			buyUrl = json.optString("buyUrl");
		}
	}
}
