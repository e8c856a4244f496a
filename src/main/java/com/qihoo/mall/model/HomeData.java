/*
 * Splits the home-page reply into five arrays, each from one JSON key: "loop" into LoopBanner,
 * "buy" into ImageLink, "tuijian" and "xinpin" into GoodsItem2, and "tejia" into ImageLink2. Every
 * section is parsed the same way and keeps the array's order. A section whose key is missing, is
 * not an array or is empty leaves its field null rather than zero-length, so each field needs its
 * own null check.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页数据
 */
public final class HomeData {

    public LoopBanner[] loops; // 大图轮播列表
    public ImageLink[] buys;
    /**
     * recommends and newArrivals share the GoodsItem2 type even though they come from different
     * keys.
     */
    public GoodsItem2[] recommends;
    public ImageLink2[] flashSales;
    public GoodsItem2[] newArrivals;

    public HomeData(JSONObject json) {
        JSONArray loop = json.optJSONArray("loop");
        if (loop != null && loop.length() != 0) {
            LoopBanner[] banners = new LoopBanner[loop.length()];
            for (int i = 0; i < loop.length(); i++) {
                // optJSONObject returns null for an element that is not a JSON object, and that
                // null is passed on to the constructor as it is.
                JSONObject j = loop.optJSONObject(i);
                banners[i] = new LoopBanner(j);
            }
            loops = banners;
        }
        JSONArray buy = json.optJSONArray("buy");
        if (buy != null && buy.length() != 0) {
            ImageLink[] buylinks = new ImageLink[buy.length()];
            for (int i = 0; i < buy.length(); i++) {
                JSONObject j = buy.optJSONObject(i);
                buylinks[i] = new ImageLink(j);
            }
            buys = buylinks;
        }
        JSONArray tuijian = json.optJSONArray("tuijian");
        if (tuijian != null && tuijian.length() != 0) {
            GoodsItem2[] recommendItems = new GoodsItem2[tuijian.length()];
            for (int i = 0; i < tuijian.length(); i++) {
                JSONObject j = tuijian.optJSONObject(i);
                recommendItems[i] = new GoodsItem2(j);
            }
            recommends = recommendItems;
        }
        JSONArray tejia = json.optJSONArray("tejia");
        if (tejia != null && tejia.length() != 0) {
            ImageLink2[] tejialinks = new ImageLink2[tejia.length()];
            for (int i = 0; i < tejia.length(); i++) {
                JSONObject j = tejia.optJSONObject(i);
                tejialinks[i] = new ImageLink2(j);
            }
            flashSales = tejialinks;
        }
        JSONArray xinpin = json.optJSONArray("xinpin");
        if (xinpin != null && xinpin.length() != 0) {
            GoodsItem2[] xinpinItems = new GoodsItem2[xinpin.length()];
            for (int i = 0; i < xinpin.length(); i++) {
                JSONObject j = xinpin.optJSONObject(i);
                xinpinItems[i] = new GoodsItem2(j);
            }
            newArrivals = xinpinItems;
        }
    }

}
