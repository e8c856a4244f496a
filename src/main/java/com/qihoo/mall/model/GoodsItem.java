/*
 * Holds one product entry copied key by key from JSON. Every field, including ones such as
 * price_sale and store_num that may hold numbers, is kept as text and is "" when its key is
 * missing, so callers convert values themselves.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

/**
 * 商品项
 */
public final class GoodsItem {

    public String unit;
    public String priceSale;
    public String id;
    public String soldOut;
    public String title;
    public String realId;
    public String imgContent;
    public String url;
    public String storeNum;
    public String listTag;

    public GoodsItem(JSONObject json) {
        id = json.optString("id");
        soldOut = json.optString("sold_out");
        title = json.optString("title");
        realId = json.optString("real_id");
        priceSale = json.optString("price_sale");
        imgContent = json.optString("img_content");
        url = json.optString("url");
        unit = json.optString("unit");
        storeNum = json.optString("store_num");
        listTag = json.optString("list_tag");
    }
}
