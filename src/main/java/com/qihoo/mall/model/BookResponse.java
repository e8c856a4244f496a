/*
 * Turns a booking-list reply object into one PageInfo and an array of BookItem, each holding text
 * copied from the matching JSON keys. The constructor takes an already parsed object and passes
 * nothing to ApiResponse, so errno stays -1 and errmsg and data stay null. page and books are
 * never null after construction.
 */
package com.qihoo.mall.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品预定响应
 */
public final class BookResponse extends ApiResponse implements Serializable {

    public PageInfo page;
    public BookItem[] books;

    /**
     * With no explicit super call, ApiResponse() runs, so no envelope field is read from json.
     */
    public BookResponse(JSONObject json) {
        // "page" should be a JSON object and "book" a JSON array; if either is missing, it is
        // treated as empty.
        JSONObject pageJson = json.optJSONObject("page");
        page = new PageInfo(pageJson != null ? pageJson : new JSONObject());
        JSONArray arr = json.optJSONArray("book");
        if (arr == null) {
            arr = new JSONArray();
        }
        // Sized from the array, so a missing "book" gives a zero-length array rather than null.
        books = new BookItem[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            books[i] = new BookItem(arr.optJSONObject(i));
        }
    }

    /**
     * 分页信息
     */
    public final class PageInfo implements Serializable {

        public String count;
        public String limit;
        public String page;
        public String pageNum;

        /**
         * Every field stays text and is "" when its key is missing; pageNum is read from "pnum".
         */
        public PageInfo(JSONObject json) {
            count = json.optString("count");
            limit = json.optString("limit");
            page = json.optString("page");
            pageNum = json.optString("pnum");
        }
    }


    /**
     * 预定商品
     */
    public final class BookItem implements Serializable {

        /**
         * Not read from JSON; it starts false and is left for callers to set.
         */
        public boolean selected;
        public String logo;
        public String title;
        public String priceSale;
        public String buyStartTime;
        public String buyEndTime;
        public String yuyueEndTime;
        public String yuyueStartTime;
        public String createTime;
        public String buyStatus;
        public String buyUrl;

        public BookItem(JSONObject json) {
            logo = json.optString("logo");
            title = json.optString("title");
            priceSale = json.optString("price_sale");
            buyStartTime = json.optString("buyStartTime");
            buyEndTime = json.optString("buyEndTime");
            yuyueEndTime = json.optString("yuyueEndTime");
            yuyueStartTime = json.optString("yuyueStartTime");
            // The key in the reply is spelled "creattime".
            createTime = json.optString("creattime");
            buyStatus = json.optString("buyStatus");
            buyUrl = json.optString("buyUrl");
        }

    }


}
