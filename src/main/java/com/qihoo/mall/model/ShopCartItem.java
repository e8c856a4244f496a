/*
 * One shopping-cart line parsed from JSON, with current_num starting equal to count and isChecked
 * false.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public class ShopCartItem {
	public String id;
	public String title;
	public String img;
	public String url;
	public double price_sale;
	public int count;
	public ShopCartItem(JSONObject jsonObject) {// id,title,img,url,price_sale,count
		this.id=jsonObject.optString("id");
		this.title=jsonObject.optString("title");
		this.img=jsonObject.optString("img");
		this.url=jsonObject.optString("url");
		// optDouble yields NaN, not 0, when the price is missing or not numeric.
		this.price_sale=jsonObject.optDouble("price_sale");
		this.count=jsonObject.optInt("count");
		this.current_num=count;
	}
	public boolean isChecked;
	public int current_num;

}
