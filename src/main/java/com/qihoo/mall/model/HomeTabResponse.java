/*
 * Parses the home tab reply: when errno is 0 it treats data as a JSON object and reads an image
 * URL from "img", TabItem entries from "tab" and a MiddleBanner from "middlebt". For any other
 * errno those fields stay null.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页Tab响应
 */
public final class HomeTabResponse extends ApiResponse {

    public String img;
    public TabItem[] tabs;
    public MiddleBanner middleBanner;


    public HomeTabResponse(String data) throws JSONException {
        super(data);
        if (errno == 0) {
            // Null data passes the cast but throws below.
            JSONObject json = (JSONObject) this.data;
            img = json.optString("img");
            JSONArray arr = json.optJSONArray("tab");
            // tabs stays null when "tab" is missing or empty.
            if (arr != null && arr.length() > 0) {
                tabs = new TabItem[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    tabs[i] = new TabItem(arr.optJSONObject(i));
                }
            }
            JSONObject mid = json.optJSONObject("middlebt");
            middleBanner = new MiddleBanner(mid);

        }
    }

    public final class TabItem {
        public String url;
        public String urlSel;

        /**
         * Each tab keeps two URLs, from "url" and "urlsel", each "" when missing.
         */
        public TabItem(JSONObject json) {
            url = json.optString("url");
            urlSel = json.optString("urlsel");
        }
    }

    public final class MiddleBanner {

        public String[] urls;

        public MiddleBanner(JSONObject json) {
            JSONArray arr = json.optJSONArray("large");
            // urls stays null when "large" is missing or empty; optString turns elements that are
            // not strings into their text.
            if (arr != null && arr.length() > 0) {
                urls = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    urls[i] = arr.optString(i);
                }
            }
        }

    }
}
