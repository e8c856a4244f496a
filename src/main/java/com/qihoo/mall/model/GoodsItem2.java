/*
 * Maps one goods JSON object to string fields; the image comes from img_content, and the sale
 * price stays a string, unlike CartItem2's numeric price.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public final class GoodsItem2 {

    public String itemId;
    public String title;
    public String img;
    public String priceSale;
    public String url;
    public String unit;

    public GoodsItem2(JSONObject json) {
        itemId    = json.optString("id");
        title     = json.optString("title");
        img       = json.optString("img_content");
        priceSale = json.optString("price_sale"); 
        url       = json.optString("url");
        unit      = json.optString("unit");
    }

}
