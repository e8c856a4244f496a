/*
 * Holds one shopping-cart line parsed from a server JSON object, with a selection flag and the
 * starting count kept beside the editable count.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public final class CartItem2 {

    public String itemId;
    public String title;
    public String img;
    public String url;
    public double priceSale;        // 售价
    public int count;
    public int originalCount;  // count 的初始值
    public boolean selected;

    public CartItem2(JSONObject json) {
        itemId     = json.optString("id");
        title      = json.optString("title");
        img        = json.optString("img");
        url        = json.optString("url");
        // A missing or non-numeric price_sale gives NaN rather than 0.
        priceSale  = json.optDouble("price_sale");
        count      = json.optInt("count");
        originalCount = count;
    }
}
