package com.qihoo.mall.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品列表响应
 */
public final class ItemListResponse extends ApiResponse implements Serializable {

    public ItemDetail[] items;

    public ItemListResponse(String data) throws JSONException {
        super(data);
        // data is expected to be a JSON array. Any other value, or a missing "data" as in an
        // error reply, gives an empty item list.
        JSONArray arr = this.data instanceof JSONArray ? (JSONArray) this.data : new JSONArray();
        items = new ItemDetail[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            items[i] = new ItemDetail(arr.optJSONObject(i));
        }
    }


    /**
     * 商品项
     */
    public final class ItemDetail {

        public String title;
        public String itemId;
        public String priceSale;
        public String imgFinish;
        public String imgContent;
        public String color;
        public String colorWord;

        /**
         * A null json, from a non-object array element, throws NullPointerException.
         */
        public ItemDetail(JSONObject json) {
            itemId = json.optString("item_id");
            title = json.optString("title");
            priceSale = json.optString("price_sale");
            imgFinish = json.optString("img_finish");
            color = json.optString("color");
            colorWord = json.optString("color_word");
            imgContent = json.optString("img_content");
        }
    }
}
