/*
 * Holds one carousel entry: an image URL from "loop_img_big" and its link from "loop_url".
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

/**
 * 首页轮播图
 */
public final class LoopBanner {

    public String bigImg;
    public String url;

    public LoopBanner(JSONObject json) {
        bigImg = json.optString("loop_img_big");
        url = json.optString("loop_url");
    }


}
