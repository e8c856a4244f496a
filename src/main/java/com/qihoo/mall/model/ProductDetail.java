/*
 * Builds a product page model from a raw API reply, using the errno and data inherited from
 * ApiResponse once the parent constructor has run. On errno 0 it reads the product URL, a MainItem
 * with images, prices, Q&A and parameters, and the list of SubItem variants. On errno 13 it keeps
 * only h5Url, and any other errno leaves every field null. The nested item classes are inner
 * classes and are created only during this parsing.
 */
package com.qihoo.mall.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetail extends ApiResponse implements Serializable {

    public String productUrl;
    public SubItem[] subItems;
    public MainItem mainItem;
    public String h5Url;

    public ProductDetail(String result) throws JSONException {
        super(result);
        JSONObject jsonObject = (JSONObject) data;
        if (errno == 0) {
            productUrl = jsonObject.optString("url");
            mainItem   = new MainItem(jsonObject.optJSONObject("main_item"));

            JSONArray subItemJSONArray = jsonObject.optJSONArray("sub_item");
            // subItems keeps the array's length and order, so subItems[i] matches sub_item[i].
            subItems = new SubItem[subItemJSONArray.length()];
            for (int i = 0; i < subItemJSONArray.length(); i++) {
                subItems[i] = new SubItem(subItemJSONArray.optJSONObject(i));
            }
        } else if (errno == 13) {
            // productUrl and h5Url both come from the url key, told apart only by which errno the
            // reply carried.
            h5Url = jsonObject.optString("url");
        }
    }

    public final class MainItem implements Serializable {

        public String  summary;
        public String  content;
        public String  h5Content;
        public String  title;
        public String  serviceItem;
        public String  priceMarket;        // 市场价
        public String  priceSale;          // 售价
        public String[] imgContent;
        public QaItem[] qaItems;
        public Param[] params;
        public int defaultTab;

        public MainItem(JSONObject jsonObject) {
            summary      = jsonObject.optString("summary");
            JSONArray jsonArray = jsonObject.optJSONArray("img_content");
            // imgContent[i] is the i-th img_content entry as a string; optString turns a
            // non-string entry into its text form.
            imgContent = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                imgContent[i] = jsonArray.optString(i);
            }
            priceSale   = jsonObject.optString("price_sale");
            priceMarket = jsonObject.optString("price_market");
            title       = jsonObject.optString("title");
            content     = jsonObject.optString("content");
            h5Content   = jsonObject.optString("h5content");
            serviceItem = jsonObject.optString("service_item");
            // defaultTab falls back to 0 when default_tab is missing or not a number.
            defaultTab  = jsonObject.optInt("default_tab");

            JSONArray qaJSONArray = jsonObject.optJSONArray("qa");
            qaItems = new QaItem[qaJSONArray.length()];
            for (int i = 0; i < qaJSONArray.length(); i++) {
                qaItems[i] = new QaItem(qaJSONArray.optJSONObject(i));
            }

            JSONArray paramJSONArray = jsonObject.optJSONArray("param");
            params = new Param[paramJSONArray.length()];
            for (int i = 0; i < paramJSONArray.length(); i++) {
                params[i] = new Param(paramJSONArray.optJSONObject(i));
            }
        }
    }

    public final class QaItem implements Serializable {

        public String question;
        public String answer;

        public QaItem(JSONObject jsonObject) {
            question = jsonObject.optString("q");
            // Each exact lowercase <br> becomes a newline, so "Yes<br>No" becomes two lines; other
            // tags stay as text.
            answer   = jsonObject.optString("a").replaceAll("<br>", "\n");
        }
    }

    public final class SubItem implements Serializable {

        public String itemId;               // 商品ID
        public String title;
        public String buyable;

        public SubItem(JSONObject jsonObject) {
            // buyable stays the raw server string; no boolean conversion is done.
            buyable = jsonObject.optString("buyable");
            // The title comes from the ctitle key, not title.
            title   = jsonObject.optString("ctitle");
            itemId  = jsonObject.optString("item_id");
        }
    }

    public final class Param implements Serializable {

        public String name;
        public String value;

        public Param(JSONObject jsonObject) {
            name  = jsonObject.optString("n");
            value = jsonObject.optString("v");
        }
    }
}
