/*
 * Turns a logistics array into TrackItem entries, each keeping an address from "acceptAddress" and
 * a time from "acceptTime" as text.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 物流信息
 */
public final class TrackInfo {

    public TrackItem[] items;

    public TrackInfo(JSONArray arr) {
        // Takes the array itself rather than an object, and a null or empty array leaves items
        // null.
        if (arr != null && arr.length() > 0) {
            items = new TrackItem[arr.length()];
            for (int i = 0; i < items.length; i++){
                items[i] = new TrackItem(arr.optJSONObject(i));
            }
        }
    }


    /**
     * 物流明细
     */
    public final class TrackItem {

        public String address;
        public String time;

        public TrackItem(JSONObject json) {
            address = json.optString("acceptAddress");
            time = json.optString("acceptTime");
        }
    }

}
