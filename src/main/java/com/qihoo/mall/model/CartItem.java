/*
 * Holds one ordered item read from JSON: item id, quantity, title and image, with "" or 0 for
 * missing keys.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

/**
 * 订单商品项
 */
public final class CartItem {

    public String itemId; // 商品ID
    public int num; // 商品数量
    public String title; // 商品标题
    public String img; // 商品图片

    public CartItem(JSONObject json) {
        itemId = json.optString("item_id");
        num = json.optInt("num");
        title = json.optString("title");
        img = json.optString("img");
    }

}
